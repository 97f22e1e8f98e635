/*
 * Base fragment for one sharing page that runs update and load commands on its own background
 * thread, sums per-page selection counts into one snackbar, and builds the intent that hands a
 * selection to the outgoing share screen. onCreate starts the command thread and its handler, and
 * requestUpdate and requestLoad then post commands 0 and 1, which the handler passes to whichever
 * listener a subclass set. Subclasses report their count through recordCount under their page id.
 * A finished share (request 101, result 102) is reported to the attached SharingHost, and the
 * fragment is popped.
 */
package com.lorvadex.spaces.sharing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvadex.spaces.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSharingFragment extends Fragment {

    private Snackbar snackbar;
    protected FloatingActionButton sendButton;
    /**
     * Selected-item count per page id; recordCount replaces a page's entry and then sums all
     * entries.
     */
    private SparseIntArray itemCounts;

    /**
     * Null until onCreate runs, so a command sent earlier is dropped by sendCommand with a
     * warning.
     */
    private Handler commandHandler;
    private HandlerThread commandThread = new HandlerThread("Sharing bg Command Thread");
    /**
     * The attached activity, cast in onAttach and cleared in onDetach, so it is null while the
     * fragment is detached.
     */
    private SharingHost listener;
    private UpdateListener updateListener = null;
    private LoadListener loadListener = null;

    protected interface LoadListener {
        void load();
    }

    /**
     * Subclasses compute their page's count and pass it to recordCount.
     */
    abstract void updateCount();

    protected interface UpdateListener {
        void update();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemCounts = new SparseIntArray();

        // Started once per instance, and quit in onDestroy. Thread.start throws if it is called a
        // second time.
        commandThread.start();

        // Bound to the command thread's looper, so the listeners run off the UI thread, one
        // command at a time, in queue order.
        commandHandler = new Handler(commandThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0: {
                        if (updateListener != null) {
                            updateListener.update();
                        }
                        break;
                    }
                    case 1: {
                        if (loadListener != null) {
                            loadListener.load();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        sendButton = rootView.findViewById(R.id.send_button);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The snackbar belongs to the view that goes; the next view makes its own.
        snackbar = null;
    }

    @Override
    public void onDestroy() {
        // Commands still queued are dropped; one that is running ends first.
        commandThread.quit();
        super.onDestroy();
    }

    protected void setUpdateListener(UpdateListener listener) {
        this.updateListener = listener;
    }

    protected void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    /**
     * A command of the same kind already waiting in the queue absorbs the new one, so three
     * requestLoad calls before the first is handled give one load. A command that is already
     * running is no longer queued, so one more can wait behind it.
     */
    private void sendCommand(int cmd) {
        if (commandHandler == null) {
            Log.w("BaseSharingFragment", "Trying to send cmd " + cmd + " to null handler. " +
                "Ignoring command.");
            return;
        }
        if (!commandHandler.hasMessages(cmd)) {
            commandHandler.sendEmptyMessage(cmd);
        }
    }

    public void requestUpdate() {
        sendCommand(0);
    }

    public void requestLoad() {
        sendCommand(1);
    }

    /**
     * Replacing by page id keeps repeat reports from adding up: pages 0→3 and 1→2 give 5, and
     * reporting page 0 again as 1 gives 3.
     */
    public void recordCount(int pageId, int count) {
        int total = 0;
        itemCounts.put(pageId, count);
        for (int i = 0; i < itemCounts.size(); i++) {
            int key = itemCounts.keyAt(i);
            total += itemCounts.get(key);
        }
        showSnackbar(total);

    }

    protected void showSnackbar(int total) {
        if (getView() != null) {
            // Created on first use against the root view, again for each new view. It is
            // indefinite, so it stays visible until a total of 0 dismisses it.
            if (snackbar == null) {
                snackbar = Snackbar.make(getView(), "", Snackbar.LENGTH_INDEFINITE);
            }
            if (total > 0) {
                // The total picks the plural form and also fills the format argument.
                snackbar.setText(getResources().getQuantityString(R.plurals.shared_item, total, total));
                snackbar.show();
            } else {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Targets the named outgoing dialog component; if no activity resolves for it, the intent is
     * rebuilt around the fallback action and the component is dropped. Every stream extra gets the
     * same empty list, so callers overwrite the one they fill.
     */
    protected Intent createOutgoingIntent() {
        Intent send = new Intent();
        send.setComponent(new ComponentName("com.lorvadex.android.sharing",
                "com.lorvadex.android.sharing.outgoing.OutgoingDialog"));
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(send, 0);
        if (found.isEmpty()) {
            send = new Intent("com.lorvadex.android.settings.outgoing.CMP_SHARING_OUTGOING_ACTIVITY");
        }
        ArrayList<String> list = new ArrayList<>();
        send.putExtra("extra_image_stream", list);
        send.putExtra("extra_audio_stream", list);
        send.putExtra("extra_video_stream", list);
        send.putExtra("extra_file_stream", list);
        send.putStringArrayListExtra("extra_apps_stream", list);
        send.putStringArrayListExtra("extra_contacts_stream", list);
        return send;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 101 with result 102 counts as a completed share, and the host is told
        // and the page popped only while a host is attached.
        if (requestCode == 101 && resultCode == 102) {
            if (listener != null) {
                listener.onShareCompleted();
                getFragmentManager().popBackStack();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        // The activity must implement SharingHost, or this cast throws ClassCastException.
        listener = (SharingHost) context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

}
