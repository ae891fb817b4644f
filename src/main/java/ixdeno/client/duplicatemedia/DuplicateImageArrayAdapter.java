package ixdeno.client.duplicatemedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixdeno.client.R;
import ixdeno.client.log.Log;
import ixdeno.client.utils.BitmapCache;
import ixdeno.client.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One row per group of identical images: a tick box bound to the item's checked status (what the
 * delete button reads), a short summary and a thumbnail of every copy. Thumbnails are decoded off
 * the UI thread and cached by path; rows drawn during a fling get theirs once the list is idle.
 * The placeholder item (no images) shows a plain message without a tick box.
 */
public class DuplicateImageArrayAdapter extends ArrayAdapter<DuplicateImagesItem> implements AbsListView.OnScrollListener {

    private static final int THUMBNAIL_SIZE_DP = 72;
    private static final int THUMBNAIL_MARGIN_DP = 4;

    private static final ExecutorService loadImageExecutor = Executors.newFixedThreadPool(4);

    private Context c;
    private int id;
    private List<DuplicateImagesItem> items;
    private int thumbnailSizePx;
    private int thumbnailMarginPx;

    /** Thumbnails not loaded yet, by row position. */
    private Hashtable<Integer, List<ImageView>> pendingRowImages = new Hashtable<>();
    /** Loaded thumbnails by image path. */
    private BitmapCache mapImagePathBitMap = new BitmapCache();

    private int scrollState = SCROLL_STATE_IDLE;
    private int firstVisibleItem = 0;
    private int visibleItemCount = 0;

    public DuplicateImageArrayAdapter(Context context, int layoutId, List<DuplicateImagesItem> objects) {
        super(context, layoutId, objects);
        c = context;
        id = layoutId;
        items = objects;
        float density = context.getResources().getDisplayMetrics().density;
        thumbnailSizePx = (int) (THUMBNAIL_SIZE_DP * density);
        thumbnailMarginPx = (int) (THUMBNAIL_MARGIN_DP * density);
    }

    @Override
    public DuplicateImagesItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(id, null);
        }

        final DuplicateImagesItem item = items.get(position);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.duplicate_images_checkbox);
        TextView groupInfoView = (TextView) view.findViewById(R.id.duplicate_images_group_info);
        LinearLayout thumbnailsLayout = (LinearLayout) view.findViewById(R.id.duplicate_images_thumbnails);

        thumbnailsLayout.removeAllViews();
        pendingRowImages.remove(position);

        Vector<File> duplicateImages = (item == null) ? null : item.getDuplicateImagesList();
        if (duplicateImages == null || duplicateImages.isEmpty()) {
            checkBox.setOnClickListener(null);
            checkBox.setVisibility(View.GONE);
            groupInfoView.setText("No duplicate images found");
            return view;
        }

        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(item.getCheckedStatus());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setCheckedStatus(((CheckBox) v).isChecked());
            }
        });

        // All copies have the same size; every one but the first is deleted.
        String sizeStr = Util.humanReadableByteCount(duplicateImages.get(0).length(), false);
        groupInfoView.setText(duplicateImages.size() + " identical images (" + sizeStr + " each)");

        List<ImageView> imagesToLoad = new ArrayList<>();
        for (File imageFile : duplicateImages) {
            String path = imageFile.getAbsolutePath();
            ImageView imageView = new ImageView(c);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The tag tells a finished load whether this view still shows the same image.
            imageView.setTag(path);
            Bitmap cached = mapImagePathBitMap.get(path);
            if (cached != null) {
                imageView.setImageBitmap(cached);
            } else {
                imagesToLoad.add(imageView);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailSizePx, thumbnailSizePx);
            params.setMargins(0, 0, thumbnailMarginPx, 0);
            thumbnailsLayout.addView(imageView, params);
        }

        if (!imagesToLoad.isEmpty()) {
            pendingRowImages.put(position, imagesToLoad);
            if (scrollState != SCROLL_STATE_FLING) {
                loadThumbnailsOfRow(position);
            }
        }
        return view;
    }

    private void loadThumbnailsOfRow(int position) {
        List<ImageView> imageViews = pendingRowImages.remove(position);
        if (imageViews == null) {
            return;
        }
        for (ImageView imageView : imageViews) {
            new LoadThumbnailAsyncTask(imageView, (String) imageView.getTag()).executeOnExecutor(loadImageExecutor);
        }
    }

    private class LoadThumbnailAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView imageView;
        private final String path;

        LoadThumbnailAsyncTask(ImageView imageView, String path) {
            this.imageView = imageView;
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = mapImagePathBitMap.get(path);
            if (bitmap == null) {
                bitmap = createImageThumbNail(path);
                if (bitmap != null) {
                    mapImagePathBitMap.put(path, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && path.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Decodes the image scaled down by a power of two to about the thumbnail size. Null when the
     * file cannot be decoded.
     */
    private Bitmap createImageThumbNail(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            float ratio = Math.min((float) options.outWidth / thumbnailSizePx, (float) options.outHeight / thumbnailSizePx);
            int scale = 1;
            while (scale * 2 <= ratio) {
                scale *= 2;
            }
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
            return null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (scrollState == SCROLL_STATE_IDLE) {
            // Rows drawn during a fling get their thumbnails now.
            int lastItem = firstVisibleItem + visibleItemCount;
            for (int i = firstVisibleItem; i < lastItem; i++) {
                loadThumbnailsOfRow(i);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
    }
}
