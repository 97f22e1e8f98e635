/*
 * Shows the spaces grid and the shortcuts grid, and turns taps, long presses and space broadcasts
 * into Presenter calls. The adapters are created empty in onCreate and attached in onCreateView.
 * showSpaces then picks a SpaceMetrics for the tile count, sets columns and padding, and swaps the
 * adapter's list. The presenter must be set before onResume, which loads spaces and registers two
 * receivers that onPause unregisters. mainActivity is valid only between onAttach and onDetach,
 * and qrCodeListener must be set before showError runs.
 */
package com.lorvadex.spaces.spaces;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvadex.android.spaceapplibrary.listeners.DebouncedItemClickListener;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.common.ScrollToTopFragment;
import com.lorvadex.spaces.datasource.impl.SpaceItem;
import com.lorvadex.spaces.main.MainHost;
import com.lorvadex.spaces.qrcode.QRCodeContract;
import com.lorvadex.spaces.shortcuts.ConfigureShortcuts;
import com.lorvadex.spaces.shortcuts.ShortcutAdapter;
import com.lorvadex.spaces.shortcuts.ShortcutEntry;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SpacesFragment extends ScrollToTopFragment implements SpacesContract.SpacesView {

    /**
     * Appends an add-space tile with item id -100 after the spaces whenever it holds at most one
     * space, so position equals list index for every real space.
     */
    private SpacesAdapter spacesAdapter;
    private ShortcutAdapter shortcutAdapter;
    MainHost mainActivity;
    /**
     * Must be set through setPresenter before onResume, the click listeners, the receivers or
     * getSpaceMetrics run, since each of them dereferences it.
     */
    private SpacesContract.Presenter presenter;

    /**
     * Read only by showError; it stays null until setQrCodeListener is called.
     */
    private QRCodeContract.Presenter qrCodeListener;

    public static SpacesFragment newInstance() {
        return new SpacesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty lists let onCreateView attach both adapters before any data exists; showSpaces and
        // showShortcuts later replace the contents.
        spacesAdapter = new SpacesAdapter(getActivity(), R.layout.gridview_space_item, new ArrayList<SpaceItem>(0));
        shortcutAdapter = new ShortcutAdapter(getActivity(), R.layout.launch_shortcut_grid_item,
                new ArrayList<ShortcutEntry>(0));
    }

    /**
     * The add-shortcut tile (id 17) ends here and is forwarded to presenter.onCreateSpace.
     */
    public void onAddShortcutClick(View v) {
        presenter.onCreateSpace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spaces, container, false);

        View scrollCandidate = view.findViewById(R.id.space_scroll);
        checkRootView(scrollCandidate);

        GridView spacesGrid = view.findViewById(R.id.spaces_grid);
        spacesGrid.setAdapter(spacesAdapter);

        // Taps go through DebouncedItemClickListener with 1000L; only its onDebouncedItemClick is
        // overridden.
        spacesGrid.setOnItemClickListener(new DebouncedItemClickListener(1000L) {
            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                // -100 is the id of the add-space tile
                if (id == -100L) {
                    presenter.onAddSpace();
                } else {
                    // Safe to index the list directly, because the add tile only ever sits after
                    // the last real space.
                    SpaceItem space = spacesAdapter.getSpace(position);
                    presenter.onSpaceSelected(space.space);
                }
            }
        });

        spacesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long-pressing the add tile starts the same add flow as a tap.
                if (id == -100L) {
                    presenter.onAddSpace();
                } else {
                    SpaceItem space = spacesAdapter.getSpace(position);
                    presenter.onSpaceLongPress(space);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        GridView shortcutGrid = view.findViewById(R.id.shortcut_grid);
        shortcutGrid.setAdapter(shortcutAdapter);

        shortcutGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i,
                                           long l) {
                // 17 is the id of the add-shortcut tile
                if (l != 17L) {
                    // Relies on ShortcutAdapter's getItem to return a ShortcutEntry at this
                    // position.
                    ShortcutEntry entry = (ShortcutEntry) adapterView.getItemAtPosition(i);
                    presenter.onShortcutLongPress(entry);
                }
                return true;
            }
        });

        shortcutGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (l == 17L) {
                    onAddShortcutClick(view);
                } else {
                    ShortcutEntry entry = (ShortcutEntry) adapterView.getItemAtPosition(i);
                    presenter.launchShortcut(entry);
                }
            }
        });

        view.findViewById(R.id.share_spaces_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A result of 0 is ConnectionResult.SUCCESS, meaning Play services are usable; any
                // other result shares spaces_mi_url instead.
                String url = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == 0 ? getResources().getString(R.string.spaces_play_url) : getResources().getString(R.string.spaces_mi_url);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                // Lets the user pick the target app; the chooser title is empty.
                startActivity(Intent.createChooser(sendIntent, ""));
            }
        });
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the fragment resumes, so changes made elsewhere show up.
        presenter.loadSpaces();

        // Any of these five actions triggers spaceStatusReceiver, which refreshes the whole list.
        IntentFilter filter = new IntentFilter("com.lorvadex.android.intent.ACTION_SPACE_AUTHORIZED");
        filter.addAction("com.lorvadex.android.intent.ACTION_SPACE_ERROR");
        filter.addAction("com.lorvadex.android.intent.ACTION_SPACE_REMOVED");
        filter.addAction("com.lorvadex.android.intent.ACTION_SPACE_STOPPED");
        filter.addAction("com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");
        // Paired with the unregister calls in onPause().
        getActivity().registerReceiver(spaceStatusReceiver, filter);
        getActivity().registerReceiver(notificationReceiver, new IntentFilter("com.lorvadex.android.intent.ACTION_SPACE_NOTIFICATION_UPDATE"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Exceptions from unregistering are swallowed, so onPause never fails here.
        try {
            getActivity().unregisterReceiver(spaceStatusReceiver);
            getActivity().unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            // swallow
        }
    }

    @Override
    public void onAttach(Context activity) {
        // The host must be a MainHost, or this cast throws ClassCastException.
        mainActivity = (MainHost)activity;
        // The cast runs before super.onAttach, so a host that is not a MainHost fails before
        // attaching.
        super.onAttach(activity);
    }

    @Override
    public void onDetach(){
        // startSpaceCreation dereferences this field, so it may only be called
        // between onAttach and this point.
        mainActivity = null;
        super.onDetach();
    }

    /**
     * Must be called before onResume, which calls loadSpaces on this field.
     */
    public void setPresenter(SpacesContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showSpaces(List<SpaceItem> spaceItems) {
        // Does nothing while getActivity() returns null; the grid is then left as it was.
        if (getActivity() != null) {
            SpaceMetrics spaceMetrics;
            // The count includes the add tile, which only exists for 0 or 1 spaces: 0 spaces gives
            // 1, 1 gives 2, 3 gives 3. Without unlimited, 1 or 2 picks Dual, 3 picks Triple and 4
            // or more picks Single.
            spaceMetrics = getSpaceMetrics(spaceItems.size() <= 1 ? spaceItems.size() + 1 : spaceItems.size());

            Resources res = getActivity().getResources();
            // Looks the grid up through the activity rather than the fragment's own view.
            GridView spacesGrid = getActivity().findViewById(R.id.spaces_grid);

            // The metrics return resource IDs; getDimension turns them into pixels and the int
            // cast truncates any fraction.
            int edgePadding = (int) res.getDimension(spaceMetrics.edgePadding());
            int bottomPadding = (int) res.getDimension(spaceMetrics.bottomPadding());
            spacesGrid.setNumColumns(res.getInteger(spaceMetrics.columnCount()));
            spacesGrid.setPadding(edgePadding,0,edgePadding,bottomPadding);

            // Sizes are set first because setSpaces notifies the grid, and the rebuilt views read
            // the new icon sizes.
            spacesAdapter.setGridMetrics(spaceMetrics);
            spacesAdapter.setSpaces(spaceItems);

        }
    }

    @Override
    public void setShortcutsVisible(boolean visible) {
        // getView is null before onCreateView and after the view is destroyed; the call is then
        // ignored.
        if (getView() != null) {
            getView().findViewById(R.id.shortcuts).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showShortcuts(List<ShortcutEntry> shortcutEntries) {
        // The list is replaced first and the grid is redrawn after, so it shows the new entries.
        shortcutAdapter.setShortcuts(shortcutEntries);
        shortcutAdapter.notifyDataSetChanged();
    }

    @Override
    public void openConfigureShortcuts() {
        startActivity(new Intent(getActivity(), ConfigureShortcuts.class));
    }



    @Override
    public void showNoSpaces() {
        // Message-only dialog with no buttons; it is dismissed by tapping outside it or pressing
        // back.
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertDialog.setMessage(getString(R.string.no_spaces)).show();
    }

    @Override
    public void confirmRemoveShortcut(final ShortcutEntry shortcutEntry) {
        // Removal happens only on the positive button; cancel just closes the dialog.
        new AlertDialog.Builder(getActivity())
            .setMessage(R.string.confirm_remove_shortcut)
            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    presenter.removeShortcut(shortcutEntry);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show();
    }

    @Override
    public void finishActivity() {
        // The fragment must be attached; with no activity, getActivity returns null.
        getActivity().finish();
    }

    public void setQrCodeListener(QRCodeContract.Presenter listener) {
        qrCodeListener = listener;
    }

    /**
     * Confirm Dialog for deleting Space upon user trigger of a long tap.
     * @param space the Space to be deleted
     */
    @Override
    public void confirmRemoveSpace(final SpaceItem space) {
        // presenter.removeSpace runs only if the user confirms; cancel leaves the space as it is.
        new AlertDialog.Builder(getActivity())
            .setMessage(R.string.confirm_remove_space)
            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    presenter.removeSpace(space);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show();
    }

    /**
     * Config Dialog for managing Space upon user trigger of a long tap.
     * @param space the Space to be managed
     */
    @Override
    public void showSpaceOptions(final SpaceItem space) {
        // Builds the menu from the capabilities in a fixed order (settings, stop, delete) and
        // shows it only when at least one entry applies.
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = View.inflate(getContext(), R.layout.dialog_list, null);
        dialog.setView(view);
        ListView spaceItems = view.findViewById(R.id.list_buttons);

        final SpaceOptionsMenu menu = new SpaceOptionsMenu();

        SpaceCapabilities capabilities = SpacesFactory.createCapabilities(getContext(), space);
        if (capabilities.canConfigure()) {
            menu.addItem(new SpaceOption(getString(R.string.long_tap_dialog_space_settings), new ActionCallback() {
                @Override
                public void execute() {
                    presenter.openSpaceSettings();
                }
            }));
        }
        if (capabilities.canStop()) {
            menu.addItem(new SpaceOption(getString(R.string.long_tap_dialog_stop_space), new ActionCallback() {
                @Override
                public void execute() {
                    presenter.stopSpace(space);
                }
            }));
        }
        if (capabilities.canDelete()) {
            menu.addItem(new SpaceOption(getString(R.string.long_tap_dialog_delete_space), new ActionCallback() {
                @Override
                public void execute() {
                    presenter.onDeleteSpace(space);
                }
            }));
        }

        // getLabels keeps the menu's order, so a list position maps straight to getItem in the
        // click handler.
        spaceItems.setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.centered_text, R.id.textView, menu.getLabels()));
        spaceItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen action runs before the dialog is dismissed.
                menu.getItem(position).run();
                dialog.dismiss();
            }
        });
        // A space with no allowed options gets no dialog at all.
        if (!menu.isEmpty()) {
            dialog.show();
        }
    }

    /**
     * Start an activity that creates a new space.
     */
    @Override
    public void startSpaceCreation(){
        // Valid only between onAttach and onDetach, while mainActivity is set.
        mainActivity.startSpaceCreation();
    }

    /**
     * Ordered list of options; the index of each item matches its row in the dialog list.
     */
    private static class SpaceOptionsMenu {
        List<SpaceOption> items = new ArrayList<>();

        void addItem(SpaceOption item) {
            items.add(item);
        }

        SpaceOption getItem(int position) {
            return items.get(position);
        }

        List<String> getLabels() {
            List<String> labels = new ArrayList<>();
            for (SpaceOption item : items) {
                labels.add(item.label);
            }
            return labels;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    /**
     * Pairs a visible label with the callback that a tap on it runs.
     */
    private static class SpaceOption {
        String label;
        ActionCallback action;

        public SpaceOption(String label, ActionCallback action) {
            this.label = label;
            this.action = action;
        }

        void run() {
            action.execute();
        }
    }

    /**
     * Tiles are counted including the add tile. Unlimited or at most 2 tiles gives
     * DualSpaceMetrics, exactly 3 gives TripleSpaceMetrics, and 4 or more gives
     * SingleSpaceMetrics.
     */
    public SpaceMetrics getSpaceMetrics(int spaceCount){
        return (presenter.isUnlimited() || spaceCount <= 2)
                ? new DualSpaceMetrics()
                : (spaceCount == 3) ? new TripleSpaceMetrics() : new SingleSpaceMetrics();
    }

    /**
     * Handler for space status broadcasts
     */
    private BroadcastReceiver spaceStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is logged and no refresh happens.
            if (intent == null) {
                Timber.w("got null intent");
            } else {
                presenter.refreshSpaces();
            }
        }
    };



    /**
     * Handler for space notification status broadcasts
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The Handler binds to the looper of the thread running onReceive, so the refresh runs
            // there 1500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    presenter.refreshSpaces();
                }
            }, 1500);
        }
    };

    @Override
    public void scrollToTop() {
        // Needs the fragment's view to exist; getView is null before onCreateView.
        animateScrollToTop(getView().findViewById(R.id.space_scroll));
    }

    /**
     * Opens the space URL that the add tile creates, once the QR-code listener's checks pass (each
     * failed check shows its own dialog).
     * @param error the space URL
     */
    @Override
    public void showError(String error){
        // Needs setQrCodeListener to have been called; if the check fails, nothing opens.
        if (qrCodeListener.checkCanCreateSpace()) {
            qrCodeListener.openSpaceUrl(error);
        }
    }
}
