/*
 * Browses external storage as a directory tree and lets the user tick files to send. When
 * READ_EXTERNAL_STORAGE is granted, onCreate sets up the adapter and a directory stack rooted at
 * external storage; otherwise it pops the back stack. FileAdapter lists currentDirectory afresh on
 * each call. A tap on a directory pushes that directory and the current scroll position, and
 * handleBack pops both. Ticked files collect in selectedFiles, which drives the send button, the
 * recorded count and the content URIs handed to the outgoing intent.
 */
package com.lorvadex.spaces.sharing;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.navigation.BackHandler;
import com.lorvadex.spaces.permission.fragment.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

public class FileBrowserFragment extends BaseSharingFragment implements BackHandler {

    private FileAdapter adapter;
    private ListView listView;
    private File currentDirectory;
    /**
     * The bottom entry is the storage root and the top is always currentDirectory. Each descent
     * pushes one entry here and one on scrollPositionStack, and handleBack pops one of each, so
     * scrollPositionStack stays one entry shorter.
     */
    private Stack<File> directoryStack;
    private Stack<Integer> scrollPositionStack;
    /**
     * The selection persists across directory changes. Membership uses File.equals, which compares
     * paths.
     */
    private ArrayList<File> selectedFiles = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean hasExternalStoragePermission = PermissionManager.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if(hasExternalStoragePermission) {
            adapter = new FileAdapter();
            currentDirectory = Environment.getExternalStorageDirectory();
            directoryStack = new Stack<>();
            directoryStack.add(currentDirectory);
            scrollPositionStack = new Stack<>();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    void updateCount() {
        recordCount(getArguments().getInt("arg_fragment_id"), selectedFiles.size());
    }

    public ArrayList<Uri> getSelectedUris() {
        // Produces one content URI per selected file, in the order the files were ticked.
        ArrayList<Uri> list = new ArrayList<>();
        for (File file : selectedFiles) {
            /*Intents carry uris, not files,
            so a provider is needed to bridge between file and file uri*/
            list.add(FileProvider.getUriForFile(getActivity().getApplicationContext(), "com.lorvadex.spaces.fileprovider", file));
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        listView = v.findViewById(R.id.listView);
        listView.setEmptyView(v.findViewById(R.id.empty_text_frame));
        listView.setHeaderDividersEnabled(false);

        // The adapter is null when permission was missing in onCreate, and in that case the list
        // gets no adapter.
        if (adapter != null) listView.setAdapter(adapter);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Uri> fileUris = getSelectedUris();
                // Sends only when something is ticked, passing the URI list under
                // "extra_file_stream" with request code 101.
                if (!fileUris.isEmpty()) {
                    Intent intent = createOutgoingIntent();
                    intent.putExtra("extra_file_stream", fileUris);
                    startActivityForResult(intent, 101);
                }
            }
        });

        // Refreshes the rows after a view rebuild so they show currentDirectory, which may be
        // deeper than the root.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        return v;
    }

    static public FileBrowserFragment newInstance(int fragmentID) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putInt("arg_fragment_id", fragmentID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Consumes Back only while the fragment is visible and below the root. For example, after
     * opening root, then DCIM, then Camera, directoryStack is [root, DCIM, Camera] and
     * scrollPositionStack holds two positions. Back pops Camera and the second position, shows
     * DCIM and scrolls to where DCIM was left. At the root this returns false, so the caller
     * handles Back.
     */
    @Override
    public boolean handleBack() {
        if (isVisible()) {
            if (directoryStack.size() > 1) {
                directoryStack.pop();
                currentDirectory = directoryStack.peek();
                adapter.notifyDataSetChanged();
                listView.setSelection(scrollPositionStack.pop());
                return true;
            }
        }
        return false;
    }

    private class FileAdapter extends BaseAdapter {

        protected class FileViewHolder {
            ImageView icon;
            TextView nameView;
            CheckBox checkBox;
        }

        /**
         * listFiles is read again on every call, so the count follows the directory's current
         * contents. A directory that cannot be listed shows no files.
         */
        @Override
        public int getCount() {
            File[] files = currentDirectory.listFiles();
            // +1 so the end of the list doesn't get cut off by the button bar.
            return (files == null ? 0 : files.length) + 1;
        }

        @Override
        public Object getItem(int position) {
            // Lists the directory again on each call, so indexes follow whatever order listFiles
            // returns at that moment. getView never calls this for the trailing spacer row.
            return currentDirectory.listFiles()[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FileViewHolder holder;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listview_file_fragment,null);
                holder = new FileViewHolder();
                holder.icon = convertView.findViewById(R.id.fileIcon);
                holder.nameView = convertView.findViewById(R.id.fileName);
                holder.checkBox = convertView.findViewById(R.id.fileCheckbox);
                convertView.setTag(holder);
            } else {
                holder = (FileViewHolder) convertView.getTag();
            }

            // If this is the last item in the list:
            // +1 so the end of the list doesn't get cut off by the button bar.
            if (position == getCount()-1) {
                // hide the view
                convertView.setVisibility(View.INVISIBLE);
            } else {
                // Visibility is reset because a recycled view may last have been the hidden spacer
                // row.
                convertView.setVisibility(View.VISIBLE);
                String fileExtension;

                final File file = (File)getItem(position);
                String filePath = Uri.fromFile(file).toString();
                fileExtension = getFileExtension(filePath);

                // The type comes from the platform map first, then from the resource table. An
                // entry that gets no type from either source is shown with the directory icon and
                // no checkbox, but a tap on it only opens it when it really is a directory.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

                if (mimeType == null) {
                    mimeType = findMimeTypeInArray(fileExtension);
                }

                if (mimeType == null) {
                    // We'll assume it's a directory
                    mimeType = DocumentsContract.Document.MIME_TYPE_DIR;
                    holder.checkBox.setVisibility(View.GONE);
                    // A tap toggles the hidden box, which must not reach a recycled row's file.
                    holder.checkBox.setOnCheckedChangeListener(null);
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // Drop the listener of a recycled row before restoring the checked state.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    // The box shows whether this file is already in selectedFiles, so ticks
                    // survive scrolling and directory changes.
                    holder.checkBox.setChecked(selectedFiles.contains(getItem(position)));
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The box is set from selectedFiles while no listener is attached, so
                            // this listener runs only on real changes. Adding on check and
                            // removing on uncheck therefore keeps one entry per file.
                            if (buttonView.isChecked()) {
                                selectedFiles.add(file);
                            } else {
                                selectedFiles.remove(file);
                            }

                            sendButton.setVisibility(selectedFiles.isEmpty() ? View.GONE : View.VISIBLE);

                            FileBrowserFragment.this.updateCount();
                        }
                    });
                }
                holder.nameView.setText(file.getName());
                holder.icon.setImageDrawable(MimeIcons.getIcon(getActivity().getApplicationContext(), mimeType));

                final FileViewHolder clickHolder = holder;
                // A directory tap replaces currentDirectory, pushes it and the first visible
                // position for handleBack, then redraws. A file tap toggles its box, which fires
                // the listener above.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (file.isDirectory()) {
                            currentDirectory = new File(file.getPath());
                            directoryStack.add(currentDirectory);
                            scrollPositionStack.add(listView.getFirstVisiblePosition());
                            notifyDataSetChanged();
                        } else {
                            clickHolder.checkBox.toggle();
                        }
                    }
                });
            }

            return convertView;
        }

        /**
         * Each resource entry has the form "extension:otherExtension". The first entry whose left
         * side equals fileExtension supplies the MIME type the platform map gives for its right
         * side; for example, an entry "foo:txt" gives a.foo the type listed for txt. Returns null
         * when no entry matches or the right side has no type.
         */
        String findMimeTypeInArray(String fileExtension) {

            String mimeType = null;

            String[] extensionTypeArray = getResources().getStringArray(R.array.undefined_file_type);

            if (extensionTypeArray != null) {

                for (String s : extensionTypeArray) {

                    String[] parts = s.split(":");
                    String typeExtension = parts[0];
                    if (typeExtension.equals(fileExtension)) {
                        String fileType = parts[1];

                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
                        break;
                    }
                }
            }

            return mimeType;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    // Extension of the last path segment, ignoring any fragment or query part.
    public static String getFileExtension(String url) {
        if (!TextUtils.isEmpty(url)) {
            int hashIndex = url.lastIndexOf('#');
            if (hashIndex > 0) {
                url = url.substring(0, hashIndex);
            }
            int questionIndex = url.lastIndexOf('?');
            if (questionIndex > 0) {
                url = url.substring(0, questionIndex);
            }
            int slashIndex = url.lastIndexOf('/');

            if (slashIndex >= 0) {
                url = url.substring(1 + slashIndex);
            }
            if (!url.isEmpty()) {
                int dotIndex = url.lastIndexOf('.');
                if (dotIndex >= 0) {
                    return url.substring(1 + dotIndex);
                }
            }
        }
        return "";
    }
}
