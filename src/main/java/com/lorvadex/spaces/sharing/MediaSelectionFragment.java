/*
 * Base for fragments that list media rows in a selectable grid and share the selected ones.
 * Subclasses supply the query, the id column and the content URI, and set adapter to a
 * SelectableCursorAdapter in their own view setup. The fragment requests an update when created,
 * on each start and whenever the cursor's content changes, and update() swaps the new cursor into
 * the adapter on the UI thread. Selection is a SparseBooleanArray keyed by cursor position and
 * shared with the adapter; getSelectedUris turns it into content URIs and the count is reported
 * through recordCount. Without read access to external storage the fragment pops the back stack
 * instead of loading anything.
 */
package com.lorvadex.spaces.sharing;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CursorAdapter;

import com.lorvadex.spaces.permission.fragment.PermissionManager;

import java.util.ArrayList;

public abstract class MediaSelectionFragment extends BaseSharingFragment implements
        BaseSharingFragment.UpdateListener {

    abstract public String getIdColumn();

    abstract public Uri getContentUri();

    abstract protected Cursor queryCursor(ContentResolver resolver);

    /**
     * Position to selected flag, shared with the adapter; left null when the storage permission is
     * missing.
     */
    SparseBooleanArray selectedItems;
    SelectableCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the permission no update listener is set, so update() never runs for this
        // fragment.
        if (PermissionManager.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            selectedItems = new SparseBooleanArray();
            setUpdateListener(this);
            requestUpdate();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onStop, which closes the cursor, so a fresh one is requested each time the
        // fragment starts again.
        requestUpdate();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
    }

    public abstract class SelectableCursorAdapter extends CursorAdapter {
        Context context;
        SparseBooleanArray selectedItems;

        public SelectableCursorAdapter(Context context, Cursor c, SparseBooleanArray selectedItems) {
            // The observer flag makes the adapter get onContentChanged when the cursor's data
            // changes, which triggers a new query.
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
            this.context = context;
            this.selectedItems = selectedItems;
        }

        @Override
        protected void onContentChanged() {
            super.onContentChanged();
            requestUpdate();
        }

    }

    @Override
    public void update() {
        // The query runs on the calling thread, and only the cursor change, which closes the
        // previous cursor, is posted to the UI thread, where the adapter must be changed. A null
        // cursor empties the grid and makes getSelectedUris return an empty list. A fragment
        // detached before or during the query has no activity to post to.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Cursor cursor = queryCursor(activity.getContentResolver());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.changeCursor(cursor);
            }
        });
    }

    protected void setItemSelected(int position, boolean selected) {
        // Deselecting stores false rather than removing the key, which is why hasSelection checks
        // values and not just the size.
        selectedItems.put(position, selected);
        sendButton.setVisibility(hasSelection() ? View.VISIBLE : View.GONE);
        recordCount(getArguments().getInt("arg_fragment_id"), getSelectedUris().size());
    }

    protected boolean isItemSelected(int position) {
        return selectedItems.get(position, false);
    }

    private boolean hasSelection() {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.valueAt(i)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<Uri> getSelectedUris() {
        final ArrayList<Uri> uris = new ArrayList<Uri>();

        if (adapter == null || adapter.getCursor() == null) {
            // Return empty list
            return uris;
        }

        Cursor cursor = adapter.getCursor();
        // Rewinds so that moveToNext starts at row 0; this moves the adapter's shared cursor.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            int position = cursor.getPosition();
            if (selectedItems.get(position, false)) {
                int id = cursor.getInt(cursor.getColumnIndex(getIdColumn()));
                // Uri is of the form: content://media/type/id
                uris.add(Uri.withAppendedPath(getContentUri(), "" + id));
            }
        }

        return uris;
    }

    @Override
    public void updateCount() {
        recordCount(getArguments().getInt("arg_fragment_id"), getSelectedUris().size());
    }

    /**
     * With si false, 1536 bytes gives unit 1024, exp 1, prefix "Ki" and "1.5 KiB"; with si true it
     * gives "1.5 kB", and 999 gives "999 B". String.format uses the default locale, so the decimal
     * separator can vary.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
