/*
 * Shows the device's images from the media store in a grid where a tap toggles selection, and the
 * send button passes the selected image URIs to an outgoing intent. Selection, the adapter and
 * cursor loading come from MediaSelectionFragment; this class supplies the images query and the
 * grid cells. Each cell's thumbnail is taken from an in-memory LRU cache keyed by the image id as
 * a string. On a miss, a placeholder ThumbnailDrawable is shown and a ThumbnailTask loads the
 * thumbnail in the background. The drawable holds a weak reference to its task, so a rebound cell
 * can cancel stale work and a finished task only draws into a view that still shows its
 * placeholder.
 */
package com.lorvadex.spaces.sharing;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorvadex.spaces.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImagePickerFragment extends MediaSelectionFragment {
    private static final String TAG = ImagePickerFragment.class.getSimpleName();

    /**
     * Decoded in onCreateView and shared by every ThumbnailDrawable as the image shown until a
     * thumbnail arrives.
     */
    private Bitmap placeholderBitmap;
    private GridView gridView;
    /**
     * Thumbnails keyed by String.valueOf(image id), with sizes counted in kilobytes; created in
     * onCreate, so it exists before any view is bound.
     */
    private LruCache<String, Bitmap> memoryCache;

    public static ImagePickerFragment newInstance(int gridId) {
        ImagePickerFragment fragment = new ImagePickerFragment();

        Bundle args = new Bundle();
        // The base class reads this id back in setItemSelected and updateCount to report the
        // selection count for this grid.
        args.putInt("arg_fragment_id", gridId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the cache limit and sizeOf use kilobytes: a 256 MB heap gives 262144 KB here and a
        // 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                // A 512x384 ARGB_8888 bitmap is 786432 bytes and counts as 768; integer division
                // makes a bitmap under 1 KB count as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // The placeholder is decoded again each time the view is created, before any adapter
        // exists that could bind a cell.
        placeholderBitmap =
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_toolbar);

        View view = inflater.inflate(R.layout.fragment_photo, container, false);

        sendButton = view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty selection, or an adapter with no cursor, yields an empty list and
                // nothing is sent.
                ArrayList<Uri> uris = getSelectedUris();
                if (!uris.isEmpty()) {
                    Intent intent = createOutgoingIntent();
                    intent.putExtra("extra_image_stream", uris);
                    startActivityForResult(intent, 101);
                }
            }
        });

        gridView = view.findViewById(R.id.gridView);
        gridView.setEmptyView(view.findViewById(R.id.empty_text_frame));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // setItemSelected stores the flag, updates the send button and the recorded count;
                // notifyDataSetChanged then rebinds the cells so overlays match the new state.
                setItemSelected(position, !selectedItems.get(position, false));
                adapter.notifyDataSetChanged();
            }
        });

        // The adapter starts with no cursor and receives it later through update() in the base
        // class; it shares the fragment's selectedItems array, so a toggle is seen in bindView.
        adapter = new ImageAdapter(getActivity(), selectedItems);
        gridView.setAdapter(adapter);

        return view;
    }

    @Override
    protected Cursor queryCursor(ContentResolver resolver) {
        // Only the id is fetched, because both the thumbnail and the shared URI are derived from
        // it; rows whose size is zero or null are left out.
        String[] projection = { MediaStore.Images.Media._ID };
        String selection =  MediaStore.Images.Media.SIZE + " > 0";

        return resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, null, null);
    }

    @Override
    public String getIdColumn() {
        return MediaStore.Images.Media._ID;
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public class ImageAdapter extends MediaSelectionFragment.SelectableCursorAdapter {

        /**
         * Holder for the list items.
         */
        private class ViewHolder{
            ImageView imageView;
            ImageView overlayView;
        }

        public ImageAdapter(Context context, SparseBooleanArray selectedItems) {
            super(context, null, selectedItems);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflating with a null parent drops the root's layout params from the XML, so fixed
            // pixel params are set just below.
            View view = getActivity().getLayoutInflater().inflate(R.layout.listview_image, null);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            ViewHolder holder = new ViewHolder();
            holder.imageView = view.findViewById(R.id.imageView);
            holder.overlayView = view.findViewById(R.id.overlayImageView);
            view.setLayoutParams(new AbsListView.LayoutParams(330, 390));
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Selection is keyed by cursor position, not by image id, so if the query results
            // change, selections stay with positions.
            int position = cursor.getPosition();
            ViewHolder holder = (ViewHolder) view.getTag();
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            bindThumbnail(id, holder.imageView);

            // Both branches set the overlay and the filter, because a recycled cell may still
            // carry the state of the row it showed before.
            if(selectedItems.get(position, false)) {
                holder.overlayView.setVisibility(View.VISIBLE);
                holder.imageView.setColorFilter(new PorterDuffColorFilter(
                        0xFFFAC798, PorterDuff.Mode.OVERLAY));
            }
            else {
                holder.overlayView.setVisibility(View.INVISIBLE);
                holder.imageView.setColorFilter(new ColorFilter());
            }
        }

        public void bindThumbnail(int imageId, ImageView imageView) {
            // The key must match the one doInBackground caches under, or cached thumbnails are
            // never found.
            String key = String.valueOf(imageId);
            Bitmap bitmap = getBitmapFromMemoryCache(key);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (cancelPotentialWork(imageId, imageView)) {
                // Links view to task: the task holds the view weakly, and the placeholder set on
                // the view holds the task weakly.
                final ThumbnailTask task = new ThumbnailTask(imageView, getActivity());
                final ThumbnailDrawable thumbnailDrawable = new ThumbnailDrawable(
                        ImagePickerFragment.this.getResources(), placeholderBitmap, task);
                imageView.setImageDrawable(thumbnailDrawable);
                task.execute(imageId);
            }
        }
    }

    private class ThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private Context context;
        /**
         * Set only once doInBackground runs, so it stays 0 while the task is queued;
         * cancelPotentialWork cancels such a task rather than trust it.
         */
        private int imageId;

        ThumbnailTask(ImageView imageView, Context context) {
            imageViewReference = new WeakReference<>(imageView);
            this.context = context;
        }

        protected Bitmap doInBackground(Integer... imageIds) {
            imageId = imageIds[0];
            Bitmap thumbnail = getThumbnail(imageIds[0]);
            // The thumbnail is cached even if the task has been cancelled or its view rebound; a
            // null result is logged and skipped there.
            addBitmapToMemoryCache(String.valueOf(imageIds[0]), thumbnail);
            return thumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task drops its result here.
            if (isCancelled()) {
                bitmap = null;
            }

            // The bitmap is set only if the view still shows this task's placeholder. If the view
            // was rebound to another id or collected, getThumbnailTask returns a different task
            // or null and the result is dropped. The bitmap stays in the cache either way.
            if (bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final ThumbnailTask bitmapTask = ImagePickerFragment.getThumbnailTask(imageView);
                if (this == bitmapTask) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        /**
         * Loads the platform's MINI_KIND thumbnail for the id; a null result is skipped by the
         * cache and by onPostExecute.
         */
        private Bitmap getThumbnail(int imageId) {
            return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                    imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
    }

    // cache
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // LruCache rejects null keys and values with a NullPointerException, so they are logged
        // and dropped instead.
        if(key == null || bitmap == null) {
            Log.wtf(TAG, "addBitmapToMemoryCache - Trying to insert null bitmap or use a null key");
            return;
        }
        // The first bitmap stored for a key is kept; the get also marks an existing entry as
        // recently used.
        if (getBitmapFromMemoryCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        return memoryCache.get(key);
    }

    // placeholder image
    private static class ThumbnailDrawable extends BitmapDrawable {
        private final WeakReference<ThumbnailTask> taskReference;

        public ThumbnailDrawable(Resources res, Bitmap bitmap, ThumbnailTask task) {
            super(res, bitmap);
            // Weak, so a placeholder still on screen does not keep a finished or cancelled task
            // alive.
            taskReference = new WeakReference(task);
        }

        public ThumbnailTask getTask() {
            return taskReference.get();
        }
    }

    /**
     * Returns true when a new load should start for this view. If the running task is for the same
     * id it is left alone and false is returned. A task for another id, or one whose image id is
     * still 0, is cancelled first.
     */
    public static boolean cancelPotentialWork(int imageId, ImageView imageView) {
        final ThumbnailTask bitmapTask = getThumbnailTask(imageView);

        if (bitmapTask != null) {
            final int taskImageId = bitmapTask.imageId;
            if (taskImageId == 0 || taskImageId != imageId) {
                // Passing true lets the platform interrupt the background thread; the cancelled
                // task's result never reaches its view.
                bitmapTask.cancel(true);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null for a null view, for any drawable other than a placeholder (for example a
     * thumbnail already set), or when the task has been collected.
     */
    private static ThumbnailTask getThumbnailTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ThumbnailDrawable) {
                final ThumbnailDrawable thumbnailDrawable = (ThumbnailDrawable) drawable;
                return thumbnailDrawable.getTask();
            }
        }
        return null;
    }
}
