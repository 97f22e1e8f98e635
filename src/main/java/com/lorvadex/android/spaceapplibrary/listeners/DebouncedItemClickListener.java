package com.lorvadex.android.spaceapplibrary.listeners;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Implements a time based debounce for click events on list or grid
 * item based on the unique view or item
 */
public abstract class DebouncedItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * The minimum interval between two handled clicks on the same view.
     */
    private final long intervalMillis;

    /**
     * Maps the clicked view and the last time stamp. Weak based map
     * to auto delete view on reclaming of memory.
     */
    private Map<View, Long> lastClickTimes;

    /**
     * Creates new Instance of {@link DebouncedItemClickListener}.
     *
     * @param minimumIntervalMillis interval in milliseconds, during which second click event should be suppressed
     */
    public DebouncedItemClickListener(long minimumIntervalMillis) {
        // The interval bound is inclusive. A value of 0 drops only clicks that land in the same
        // millisecond as the previous one on that view.
        this.intervalMillis = minimumIntervalMillis;
        // Timestamps are keyed by the View object, not by position or id. A recycled row view
        // reused for another item shares its timestamp.
        lastClickTimes = new WeakHashMap<>();
    }

    /**
     * Gets called when intercepting the click event and avoids multi
     * click on the same item. The {@code onDebouncedItemClick} is
     * called only if the {@code intervalMillis} allows it.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Long previousClickTimestamp = lastClickTimes.get(view);
        // uptimeMillis is monotonic, so wall-clock changes cannot stretch or shrink the gap.
        long currentTimestamp = SystemClock.uptimeMillis();

        // The time is stored before the check, so a suppressed click also restarts the window.
        // With an interval of 500, clicks at 0, 400 and 800 ms run the callback only once.
        lastClickTimes.put(view, currentTimestamp);

        // A view with no entry yet always passes.
        if (previousClickTimestamp != null
                && currentTimestamp - previousClickTimestamp <= intervalMillis) {
            // Prevent the item click callback by returning here.
            return;
        }
        onDebouncedItemClick(parent, view, position, id);
    }

    /**
     * Gets called after the item click is allowed to pass
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    public abstract void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id);
}
