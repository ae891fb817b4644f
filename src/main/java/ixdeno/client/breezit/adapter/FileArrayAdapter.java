/*
 * Binds file and folder entries to list rows and loads image or video thumbnails in the
 * background. getView fills each row's icon, name, item count or parent path and checkbox, ties
 * the checkbox to the global selection map and counter, and stores the row's Item, icon view and
 * name view in mapItemImage under its position. The scroll callbacks read those entries for the
 * visible positions and start a LoadThumbnailsAsyncTask for each on the shared load executor. Each
 * task decodes a downscaled bitmap for known video and image extensions, caches it by path in
 * mapImagePathBitMap, and sets it on the icon view back on the UI thread.
 */
package ixdeno.client.breezit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ixdeno.client.Item;
import ixdeno.client.R;
import ixdeno.client.breezit.listeners.ShareFilesSelectedInfoImpl;
import ixdeno.client.log.Log;
import ixdeno.client.utils.BitmapCache;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileArrayAdapter extends ArrayAdapter<Item> implements AbsListView.OnScrollListener {

    private Context context;
    private int id;
    private List<Item> items;
    private int VIEW_TYPE;

    /**
     * Shared by every adapter instance: a fair queue of at most 1000 pending thumbnail tasks
     * behind loadImageExecutor.
     */
    static ArrayBlockingQueue<Runnable> tasksQueueLoadImage = new ArrayBlockingQueue<Runnable>(1000, true);
    /**
     * Keeps 10 threads and adds up to 20 only once the bounded queue is full; extra threads end as
     * soon as they are idle, and with 20 busy threads and 1000 queued tasks the default policy
     * rejects a further task with RejectedExecutionException.
     */
    private static final ExecutorService loadImageExecutor = new ThreadPoolExecutor(10, 20, 0, TimeUnit.MILLISECONDS, tasksQueueLoadImage);
    /**
     * Per-instance queue of up to 20000 tasks for createImageExecutor, which has the same 10 to 20
     * thread sizing.
     */
    ArrayBlockingQueue<Runnable> tasksQueueCreateImage = new ArrayBlockingQueue<Runnable>(20000, true);
    public final ExecutorService createImageExecutor = new ThreadPoolExecutor(10, 20, 0, TimeUnit.MILLISECONDS, tasksQueueCreateImage);
    /**
     * Maps a position to {Item, icon ImageView, name TextView}; getView writes it and the scroll
     * callbacks read it. A later getView for the same position replaces the entry, and entries are
     * never removed.
     */
    private Hashtable<Integer, Object[]> mapItemImage = new Hashtable<>();
    /**
     * Decoded thumbnails keyed by file path. LruCache is synchronized, since pool threads write to it.
     */
    private BitmapCache mapImagePathBitMap = new BitmapCache();
    /**
     * Scroll window as last reported by onScroll; with the start values -1 and 0, an idle event
     * before any scroll loads nothing.
     */
    int firstVisibleItem = -1;
    int visibleItemCount = 0;
    int totalItemCount = 0;

    private String currentDirPath;

    public FileArrayAdapter(Context context, int textViewResourceId, List<Item> objects, int VIEW_TYPE, String currentDirPath) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.id = textViewResourceId;
        this.items = objects;
        this.VIEW_TYPE = VIEW_TYPE;
        // currentDirPath is the prefix removed from parent paths when rows are not in explorer
        // view.
        this.currentDirPath = currentDirPath;
    }

    public Item getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates only when no reused view is offered; because each position has its own view
        // type, a reused view always comes from the same position.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(id, null);
        }

        final Item item = items.get(position);
        if (item != null) {
            final TextView parentPathToDisplayView = (TextView) v.findViewById(R.id.parentPathToDisplay);
            final TextView itemNameView = (TextView) v.findViewById(R.id.fileFolderName);
            final TextView noOfItemsView = (TextView) v.findViewById(R.id.noOfItems);
            final TextView lastModifiedView = (TextView) v.findViewById(R.id.lastModifiedDate);
            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            final ImageView imageDirOrFile = (ImageView) v.findViewById(R.id.image_icon);

            // Fallback icon name used when the item has no path; getIdentifier returns 0 for any
            // name it cannot resolve, which clears the icon.
            String resourceName = "drawable/type_unknown";

            String iconFilePath = item.getPath();
            if (iconFilePath != null) {
                resourceName = CommonActivityUtil.SINGLETON.getURIForFilePath(iconFilePath);
            }
            int resourceId = context.getResources().getIdentifier(resourceName, null, context.getPackageName());
            if (resourceId <= 0) {
                imageDirOrFile.setImageDrawable(null);
            } else {
                imageDirOrFile.setImageDrawable(context.getResources().getDrawable(resourceId));
            }
            // Recorded so the scroll callbacks can start a thumbnail load for this row later;
            // getView itself starts none.
            Object[] objects1 = {item, imageDirOrFile, itemNameView};

            mapItemImage.put(position, objects1);
            // Placeholder row: its text is centred across the row, and the checkbox and icon are
            // hidden so it cannot be selected.
            if (item.getName().equalsIgnoreCase("No files found")) {
                if (itemNameView != null) {
                    itemNameView.setPadding(0, 40, 0, 0);
                    itemNameView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    itemNameView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
                checkBox.setClickable(false);
                checkBox.setVisibility(View.GONE);
                imageDirOrFile.setVisibility(View.GONE);
            }

            // Explorer view shows the item count or file size; any other view type shows the
            // parent path instead and hides the count.
            if (VIEW_TYPE == Global.VIEW_TYPE_EXPLORER) {
                parentPathToDisplayView.setVisibility(View.GONE);
                if (noOfItemsView != null) {
                    noOfItemsView.setText(item.getNoOfItemsOrFileSizeStr());
                }
            } else {
                if (iconFilePath != null) {
                    // The current directory prefix is
                    // stripped from the parent, so "/sdcard/DCIM/Camera" with "/sdcard" becomes
                    // "/DCIM/Camera".
                    String parentPathToDisplay = new File(iconFilePath).getParent();
                    if (parentPathToDisplay.startsWith(currentDirPath)) {
                        parentPathToDisplay = parentPathToDisplay.substring(currentDirPath.length());
                    }
                    parentPathToDisplay = Util.userUnderstandablePath(parentPathToDisplay);

                    if (parentPathToDisplayView != null) {
                        parentPathToDisplayView.setText(parentPathToDisplay);
                    }
                }
                noOfItemsView.setVisibility(View.GONE);
            }
            if (itemNameView != null) {
                itemNameView.setText(item.getName());
            }

            lastModifiedView.setVisibility(View.GONE);

            // Checked state is read from the global map keyed by path, not from the Item's own
            // flag.
            checkBox.setChecked(Global.selectedPathsToSendShareFilesAL.containsKey(item.getPath()));
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onClick fires after the toggle, so isChecked is the new state. Checking adds
                    // the path and raises the counter; unchecking removes the path and lowers the
                    // counter, but never below 0, so 0 stays 0.
                    CheckBox checkBox = (CheckBox) v;
                    item.setChecked(checkBox.isChecked());
                    if (checkBox.isChecked()) {
                        Global.SELECTED_ITEM_CNT++;
                        Global.selectedPathsToSendShareFilesAL.put(item.getPath(), item.getName());
                    } else {
                        Global.SELECTED_ITEM_CNT = Global.SELECTED_ITEM_CNT == 0 ? 0 : --Global.SELECTED_ITEM_CNT;
                        Global.selectedPathsToSendShareFilesAL.remove(item.getPath());
                    }
                    // After every click the new count goes to the footer through the shared
                    // listener.
                    ShareFilesSelectedInfoImpl.SINGLETON.updateShareFilesSelectedInfo(Global.SELECTED_ITEM_CNT);
                }
            });
        }
        return v;
    }

    @Override
    public int getViewTypeCount() {
        // Gives each position its own view type, e.g. 25 items give 25 types and row 7 has type 7;
        // an empty list still reports 1, because a list view needs at least one type.
        int itemCnt = items.size();
        return itemCnt > 0 ? getCount() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    private void loadThumbnailsAsyncTask_ThreadPoolExecutor(Item item, ImageView image, TextView itemNameView) {
        StartAsyncTaskInParallel(new LoadThumbnailsAsyncTask(item, image, itemNameView));
    }

    private Bitmap createImageThumbNail(String imageFilePath) {
        try {
            final File file = new File(imageFilePath);

            // Two passes: the first decodes only the bounds into options, so no pixels are
            // allocated, and the second decodes at the chosen sample size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            final int REQUIRED_WIDTH = 400;
            final int REQUIRED_HEIGHT = 300;

            final float widthRatio = (float) options.outWidth / REQUIRED_WIDTH;
            final float heightRatio = (float) options.outHeight / REQUIRED_HEIGHT;

            // Doubles until the sample size reaches the smaller ratio. A 4000x3000 photo gives
            // ratios 10 and 10, so 16 and about 250x187; a 3000x4000 one gives 7.5 and 13.3, so 8
            // and 375x500. If the bounds cannot be read, outWidth is -1, the ratio is negative and
            // the size stays 1.
            int inSampleSize = 1;
            final float ratio = Math.min(widthRatio, heightRatio);

            while (inSampleSize < ratio) {
                inSampleSize *= 2;
            }

            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            return b;
        } catch (Exception e) {
            // Any exception is logged and turned into null, which leaves the row's existing icon
            // in place.
            Log.logExceptionWithSysout(e);
            return null;
        }
    }

    private void StartAsyncTaskInParallel(LoadThumbnailsAsyncTask asyncTask) {
        // From API 11 the tasks run on loadImageExecutor, so several thumbnails decode at once;
        // older versions use AsyncTask's own execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(loadImageExecutor);
        else
            asyncTask.execute();
    }

    private class LoadThumbnailsAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        Item item;
        ImageView imageDirOrFile;
        TextView itemNameView;

        LoadThumbnailsAsyncTask(Item item, ImageView imageDirOrFile, TextView itemNameView) {
            this.item = item;
            this.imageDirOrFile = imageDirOrFile;
            this.itemNameView = itemNameView;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Void... unused) {

            String imageFilePath = item.getPath();
            if (imageFilePath == null) {
                return null;
            }
            final File file = new File(imageFilePath);
            // Missing files, zero-length files, directories and unknown extensions all fall
            // through to null.
            if (file.exists() && file.length() > 0) {
                // Extensions are matched on the lower-cased path, so ".MP4" counts as video too.
                if (file.isFile() && (imageFilePath.toLowerCase().endsWith(".mp4") || imageFilePath.toLowerCase().endsWith(".3gp")
                        || imageFilePath.toLowerCase().endsWith(".avi") || imageFilePath.toLowerCase().endsWith(".flv")
                        || imageFilePath.toLowerCase().endsWith(".wmv") || imageFilePath.toLowerCase().endsWith(".mkv"))
                        ) {
                    Bitmap thumb = null;
                    // Bitmaps already cached are reused by path, so going back over a row does not
                    // decode it again.
                    if (mapImagePathBitMap.containsKey(imageFilePath)) {
                        thumb = mapImagePathBitMap.get(imageFilePath);
                    } else {
                        try {
                            // The platform builds the video frame at MINI_KIND size; a null result
                            // is not cached, so the next load tries again.
                            thumb = ThumbnailUtils.createVideoThumbnail(imageFilePath,
                                    MediaStore.Images.Thumbnails.MINI_KIND);
                            if (thumb != null) {
                                mapImagePathBitMap.put(imageFilePath, thumb);
                            }
                        } catch (Exception ex) {
                            return null;
                        }
                    }
                    return thumb;
                } else if (file.isFile() && (imageFilePath.toLowerCase().endsWith(".bmp") || imageFilePath.toLowerCase().endsWith(".jpg") || imageFilePath.toLowerCase().endsWith(".jpeg") || imageFilePath.toLowerCase().endsWith(".gif") || imageFilePath.toLowerCase().endsWith(".png"))) {
                    Bitmap originalBmp = null;
                    if (mapImagePathBitMap.containsKey(imageFilePath)) {
                        originalBmp = mapImagePathBitMap.get(imageFilePath);
                    } else {
                        // Still images go through the subsampling decoder, and only non-null
                        // results are cached.
                        originalBmp = createImageThumbNail(imageFilePath);

                        if (originalBmp != null) {
                            mapImagePathBitMap.put(imageFilePath, originalBmp);
                        }
                    }

                    return originalBmp;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // Runs on the UI thread; a null result keeps the resource icon set in getView.
            if (bmp != null) {
                imageDirOrFile.setImageBitmap(bmp);
            }
        }

    }

    @Override
    public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
        // Thumbnails load from this callback only while the first visible row is position 0;
        // everywhere else, loading waits for the scroll to go idle.
        if (firstVisibleItem == 0) {
            int lastVisibleItem = firstVisibleItem + visibleItemCount;
            for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
                // Each array stored by getView holds three entries, so index 2 exists for every
                // entry these checks accept.
                Object[] objects = mapItemImage.get(i);
                if (objects != null && objects.length >= 2) {
                    ImageView imageView = null;
                    if (objects[0] != null && objects[1] != null) {
                        Item item = (Item) objects[0];
                        imageView = (ImageView) objects[1];
                        TextView itemNameView = (TextView) objects[2];
                        // A task starts for each visible row on every call; once a bitmap is
                        // cached, repeat calls take it from the cache instead of decoding again.
                        loadThumbnailsAsyncTask_ThreadPoolExecutor(item, imageView, itemNameView);
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // Fling and touch scrolling start nothing, so no decoding is queued while the list
            // moves.
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // On idle, rows from the window last stored by onScroll are loaded, e.g. first 12
                // and count 8 give positions 12 to 19.
                int lastVisibleItem = firstVisibleItem + visibleItemCount;
                for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
                    Object[] objects = mapItemImage.get(i);
                    if (objects != null && objects.length >= 2) {
                        ImageView imageView = null;
                        if (objects[0] != null && objects[1] != null) {
                            Item item = (Item) objects[0];
                            imageView = (ImageView) objects[1];
                            TextView itemNameView = (TextView) objects[2];
                            loadThumbnailsAsyncTask_ThreadPoolExecutor(item, imageView, itemNameView);
                        }
                    }
                }

                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }

    }
}
