/*
 * Lists the device contacts with a checkbox per row and lets the user pick some to send. onCreate
 * starts a CursorLoader when READ_CONTACTS is granted, and onLoadFinished puts a one-row "Select
 * all" cursor in front of the result for ContactsAdapter to bind. The adapter keeps the chosen
 * rows in selectedKeys, keyed by cursor position, and each change there also updates the send
 * button and the recorded count. Rows without a photo show a default bitmap from thumbnailCache,
 * which onCreateView fills; rows with a photo decode it on a background task. The send button
 * passes the chosen lookup keys to the outgoing intent.
 */
package com.lorvadex.spaces.sharing;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.android.ssm.UserUriUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.permission.fragment.PermissionManager;
import com.lorvadex.spaces.sharing.contacts.ContactLookUpKey;

import java.io.IOException;
import java.util.ArrayList;

public class ContactsFragment extends BaseSharingFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Other code reads these columns by index, so their order matters: bindView reads 1 (display
     * name) and 5 (photo URI), and setSelected reads 6 (lookup key). The "Select all" row built in
     * onLoadFinished gives one value per column in this same order.
     */
    public static class ContactsQuery {
        public static final String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.CONTACT_PRESENCE,
                ContactsContract.Contacts.CONTACT_STATUS,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Profile.IS_USER_PROFILE,
        };
    }

    /**
     * Default thumbnails. onCreateView decodes each one into thumbnailCache under its index in
     * this array, and getThumbnail picks one by row position modulo their count.
     */
    private final int[] thumbnails = new int[]{
            R.drawable.ic_default_thumbnail,
            R.drawable.ic_default_thumbnail_blue,
            R.drawable.ic_default_thumbnail_teal,
            R.drawable.ic_default_thumbnail_orange,
            R.drawable.ic_default_thumbnail_lightblue,
            R.drawable.ic_default_thumbnail_purple,
            R.drawable.ic_default_thumbnail_green};

    private SparseArray<Bitmap> thumbnailCache = new SparseArray<>(thumbnails.length);

    private ListView contactsListView;
    private ContactsAdapter adapter;

    public String logTag = "ContactsFragment";

    /**
     * Per-row holder kept as the row view's tag. Its position is reset on every bind, so an async
     * thumbnail load can tell whether the view now shows a different row.
     */
    private class ContactViewHolder {
        private final TextView nameView;
        private final RoundedImageView thumbnailView;
        private final CheckBox checkBox;
        private int position;
        private View itemView;

        public ContactViewHolder(View itemView, int position) {
            this.itemView = itemView;
            this.nameView = itemView.findViewById(R.id.contact_name);
            this.thumbnailView = itemView.findViewById(R.id.thumbnail);
            this.checkBox = itemView.findViewById(R.id.contact_selected_check_box);
            this.position = position;
        }

        public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            this.checkBox.setOnCheckedChangeListener(listener);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            this.itemView.setOnClickListener(listener);
        }

        public void toggle() {
            checkBox.toggle();
        }

        public boolean isChecked() {
            return checkBox.isChecked();
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setName(String name) {
            this.nameView.setText(name);
        }

        public void setChecked(boolean checked) {
            this.checkBox.setChecked(checked);
        }

        /**
         * Used for the "Select all" row: shows the select icon uncropped and tinted gray, which
         * undoes the crop and cleared filter that loadThumbnail sets for contact rows.
         */
        public void resetThumbnail() {
            thumbnailView.setShouldCrop(false);
            thumbnailView.setImageDrawable(getActivity().getDrawable(R.drawable.select_icon));
            thumbnailView.setColorFilter(ContextCompat.getColor(getContext(), R.color.light_gray));
        }

        /**
         * Without a photo URI, the default bitmap for this row's position is shown at once.
         * Otherwise the image is decoded off the main thread through the content resolver and set
         * in onPostExecute.
         */
        public void loadThumbnail(Uri thumbnailUri) {
            thumbnailView.setShouldCrop(true);
            thumbnailView.setColorFilter(null);
            if (thumbnailUri == null) {
                Bitmap bitmap = getThumbnail(position);
                thumbnailView.setImageBitmap(bitmap);
                return;
            }

            new AsyncTask() {
                // The row this decode is for; a view recycled meanwhile shows another row.
                private final int loadPosition = position;

                @Override
                protected Object doInBackground(Object[] params) {
                    return decodeBitmap(params);
                }

                @Override
                protected void onPostExecute(Object bitmap) {
                    showBitmap((Bitmap) bitmap);
                }

                // Expects exactly the resolver and the URI passed to execute. A wrong argument
                // count, a null argument or an IOException from MediaStore each yields null, and
                // showBitmap then falls back to the default thumbnail.
                protected Bitmap decodeBitmap(Object... args) {
                    Bitmap bitmap = null;
                    if (args.length != 2) {
                        Exception e =
                                new Exception(
                                        "Must pass in an Object[] with first param of type ContentResolver"
                                                + " and second type as Uri");
                        Log.e(logTag, e.getMessage(), e);
                        return bitmap;
                    }

                    ContentResolver cr = args[0] == null ? null : (ContentResolver) args[0];
                    Uri uri = args[1] == null ? null : (Uri) args[1];
                    if (cr == null || uri == null) {
                        return bitmap;
                    }

                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                // Drops the result when the holder has since been bound to another row, so a late
                // decode cannot put one contact's photo on another contact's row.
                protected void showBitmap(Bitmap bitmap) {
                    if (loadPosition != position) {
                        return;
                    }
                    Bitmap b = bitmap;
                    if (b == null) {
                        b = getThumbnail(position);
                    }
                    thumbnailView.setImageBitmap(b);
                }
            }.execute(getActivity().getContentResolver(), thumbnailUri);
        }
    }

    /**
     * Binds the merged cursor, whose row 0 is "Select all". selectedKeys maps a cursor position to
     * the lookup key read when that row was selected. A position counts as selected exactly when
     * it has an entry, and this includes position 0 for "Select all".
     */
    public class ContactsAdapter extends CursorAdapter {
        private SparseArray<ContactLookUpKey> selectedKeys = new SparseArray<>();

        public ContactsAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.listview_contact, parent, false);
            // The position given here is only a starting value; bindView overwrites it each time
            // the view is reused.
            view.setTag(new ContactViewHolder(view, cursor.getPosition()));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            final String name = cursor.getString(1);
            String uriString = cursor.getString(5);

            final int position = cursor.getPosition();

            ContactViewHolder holder = (ContactViewHolder) view.getTag();

            // Checked state is restored from selectedKeys before the new listeners are set. The
            // listener left from the previous bind ignores this change because isPressed() is
            // false during binding.
            holder.setChecked(isSelected(position));
            holder.setPosition(cursor.getPosition());
            holder.setName(name);

            //Special case for "Select all" item.
            if (position == 0) {
                holder.nameView.setTypeface(null, Typeface.BOLD);
                holder.resetThumbnail();

                // Listeners are replaced on every bind because the view may last have been bound
                // to a different row. The isPressed() guard keeps programmatic setChecked calls
                // from starting a select-all pass.
                holder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (buttonView.isPressed()) {
                            // Brings every row, this one included, to the box's new state by
                            // flipping only the rows that differ. Each flip goes through
                            // setSelected, so the send button and the count stay in step.
                            for (int i = 0; i < getCount(); i++) {
                                boolean itemSelected = isSelected(i);
                                if (isChecked != itemSelected) {
                                    setSelected(i, !itemSelected);
                                }
                            }
                        }
                    }
                });

                holder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the row body toggles the box in code, and the checked listener
                        // ignores that, so the same sync loop runs here using the box's new state.
                        holder.toggle();
                        for (int i = 0; i < getCount(); i++) {
                            boolean itemSelected = isSelected(i);
                            if (holder.isChecked() != itemSelected) {
                                setSelected(i, !itemSelected);
                            }
                        }
                    }
                });
            } else {
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                Uri thumbnailUri = null;
                if (uriString != null) {
                    thumbnailUri = Uri.parse(uriString);
                }
                holder.loadThumbnail(thumbnailUri);

                holder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (buttonView.isPressed()) {
                            // With three contacts, getCount() is 4. If all four entries are set
                            // and one contact is unchecked, the size drops to 3, which is not 4,
                            // so "Select all" is cleared as well, leaving 2. If "Select all" is
                            // clear and a click checks the last unchecked contact, the size
                            // becomes 3, equal to getCount() - 1, so "Select all" is set.
                            setSelected(position, isChecked);
                            //If "Select all" item is checked, but one child becomes unchecked
                            //"Select all" item must be unchecked.
                            if (isSelected(0) && selectedKeys.size() != getCount()) {
                                setSelected(0, false);
                                notifyDataSetChanged();
                            } else if (selectedKeys.size() == getCount() - 1) {
                                setSelected(0, true);
                                notifyDataSetChanged();
                            }

                        }
                    }
                });

                holder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.toggle();
                        // Same bookkeeping as the checked listener above. It runs here because
                        // toggle() after a tap on the row body is not a press on the box.
                        setSelected(position, holder.isChecked());
                        //If "Select all" item is checked, but one child becomes unchecked
                        //"Select all" item must be unchecked.
                        if (isSelected(0) && selectedKeys.size() != getCount()) {
                            setSelected(0, false);
                            notifyDataSetChanged();
                        } else if (selectedKeys.size() == getCount() - 1) {
                            setSelected(0, true);
                            notifyDataSetChanged();
                        }
                    }
                });
            }

        }

        /**
         * Collects the key of every selected position in SparseArray key order, which is ascending
         * cursor position, and skips empty keys. updateCount reports the size of this list.
         */
        public ArrayList<String> getSelectedLookupKeys() {
            ArrayList<String> keys = new ArrayList<>(100);
            for (int i = 0; i < selectedKeys.size(); i++) {
                String key = selectedKeys.get(selectedKeys.keyAt(i)).getKey();
                if (!key.isEmpty()) {
                    keys.add(key);
                }
            }
            return keys;
        }

        private boolean isSelected(int position) {
            return selectedKeys.get(position, null) != null;
        }

        /**
         * Selecting moves the adapter's cursor to the row, reads its lookup key from column 6 and
         * stores it. Deselecting only removes the entry, so removing a position that is not
         * selected changes nothing. In both cases the list is redrawn, the send button is shown
         * only while some entry exists, and the count is recorded again.
         */
        private void setSelected(int which, boolean selected) {
            if (selected) {
                getCursor().moveToPosition(which);
                String lookupKey = getCursor().getString(6);
                selectedKeys.put(which, ContactLookUpKey.create(lookupKey));
                notifyDataSetChanged();
            } else {
                selectedKeys.remove(which);
                notifyDataSetChanged();
            }

            sendButton.setVisibility(selectedKeys.size() == 0 ?
                    View.GONE : View.VISIBLE);
            updateCount();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without READ_CONTACTS no loader is started, and the fragment pops the back stack
        // instead.
        boolean hasContactsPermission = PermissionManager.hasPermission(
                getActivity(), Manifest.permission.READ_CONTACTS);
        if(hasContactsPermission) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Fills the Sparse array used as a cache holding default Bitmap to appear if no picture is given by a contact.
        for (int i = 0; i < thumbnails.length; i++) {
            // Runs on every onCreateView; put replaces the bitmap already stored at the same
            // index, so the cache keeps one entry per drawable.
            Bitmap b = BitmapFactory.decodeResource(getActivity().getResources(), thumbnails[i]);
            thumbnailCache.put(i, b);
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        contactsListView = rootView.findViewById(R.id.listView);
        contactsListView.setEmptyView(rootView.findViewById(R.id.empty_text_frame));
        // When the view is rebuilt after the adapter exists, that adapter is set again, keeping
        // its cursor and selection.
        if (adapter != null) contactsListView.setAdapter(adapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when no lookup key is selected. Otherwise the keys go to the
                // outgoing intent under "extra_contacts_stream" with request code 101.
                ArrayList<String> selectedKeys = getSelectedContacts();
                if (!selectedKeys.isEmpty()) {
                    Intent intent = createOutgoingIntent();
                    intent.putStringArrayListExtra("extra_contacts_stream", selectedKeys);
                    startActivityForResult(intent, 101);
                }
            }
        });

        return rootView;
    }

    /**
     * updateCount reads the id stored here when it records the selection count.
     */
    static public ContactsFragment newInstance(int fragmentID) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putInt("arg_fragment_id", fragmentID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries the default contacts directory, scoped to the current user through UserUriUtils,
        // with no filter and sorted by the primary sort key.
        Uri contactsUri = ContactsContract.Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                        String.valueOf(ContactsContract.Directory.DEFAULT)).build();

        contactsUri = UserUriUtils.addUserToUri(contactsUri,
                UserHandleUtils.getCurrentUserHandle());
        return new CursorLoader(getActivity(), contactsUri, ContactsQuery.PROJECTION, null, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursor != null) {
            // Prepend a "Select all" row to the contacts.
            MatrixCursor mc = new MatrixCursor(cursor.getColumnNames());
            // The row has one value per projection column: _ID "-1", the localized "Select all"
            // label as display name, and empty strings for the rest. So setSelected reads an empty
            // lookup key for this row.
            mc.addRow(new String[]{"-1", (String) getActivity().getApplicationContext().getText(R.string.select_all_item),
                    "", "", "", "", "", ""});
            // Putting the extra row first makes it position 0, which bindView and the adapter's
            // select-all logic treat specially, and it moves every contact down by one.
            MergeCursor mergeCursor = new MergeCursor(new Cursor[]{mc, cursor});
            if (contactsListView != null) {
                // The first load creates the adapter, and later loads swap the new cursor into it.
                // The swap does not clear selectedKeys, which stays keyed by position.
                if (contactsListView.getAdapter() == null) {
                    adapter = new ContactsAdapter(getActivity(), mergeCursor);
                    contactsListView.setAdapter(adapter);
                } else if (adapter != null) {
                    adapter.swapCursor(mergeCursor);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * Returns an empty list until the first load has created the adapter.
     */
    public ArrayList<String> getSelectedContacts() {
        ArrayList<String> list;
        if (adapter != null) {
            list = adapter.getSelectedLookupKeys();
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    @Override
    public void updateCount() {
        recordCount(getArguments().getInt("arg_fragment_id"), getSelectedContacts().size());
    }


    /**
     * Picks a default bitmap by cycling through the cache. With seven drawables, position 9 gives
     * 9 % 7 = 2, the third drawable. Relies on onCreateView having already filled the cache.
     */
    public Bitmap getThumbnail(int position) {
        position = position % this.thumbnailCache.size();
        return thumbnailCache.get(position);
    }
}
