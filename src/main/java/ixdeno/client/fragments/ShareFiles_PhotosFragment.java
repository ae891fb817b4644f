/*
 * Shows the device's photos as an expandable list and lets the user tick files to send. When the
 * view is first created, a task on photosFragmentExecutor reads camera images grouped by year. Its
 * onPostExecute rebuilds the list and then starts a second task that appends one more group
 * holding all other images. Every rebuild creates a new ExpandableListAdapter over copies of the
 * shared group lists and shuts down the old adapter's thumbnail pool. The adapter keeps one group
 * expanded at a time and records each bound row in mapItemImage. Its scroll callbacks find those
 * rows again and decode thumbnails on a pool, caching them by path in mapImagePathBitMap.
 */
package ixdeno.client.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ixdeno.client.R;
import ixdeno.client.breezit.listeners.ShareFilesSelectedInfoImpl;
import ixdeno.client.breezit.model.Child;
import ixdeno.client.log.Log;
import ixdeno.client.preview.MimeTypes;
import ixdeno.client.utils.BitmapCache;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShareFiles_PhotosFragment extends Fragment {

    ExpandableListView expandableListView;
    /**
     * Group labels. Index i here names the group whose children sit at index i of
     * childrenForAllParents, so both lists must always be appended together.
     */
    private ArrayList<String> groups;
    private List<List<Child>> childrenForAllParents;
    /**
     * Maps a row key to {Child, ImageView, TextView}. The key is expandedGroup * groupKeyStride +
     * childPosition, so group 2, child 5 gives 200005. Entries are overwritten as rows are rebound
     * and are never removed.
     */
    private Hashtable<Integer, Object[]> mapItemImage = new Hashtable<>();
    /**
     * Thumbnail cache keyed by file path. It is written from several pool threads, and LruCache
     * synchronizes each call.
     */
    private BitmapCache mapImagePathBitMap = new BitmapCache();
    View rootView;
    /**
     * Two threads, but the two loads never overlap: the second is started only from the first
     * one's onPostExecute. So year groups always come first and the other-images group last.
     */
    Executor photosFragmentExecutor = Executors.newFixedThreadPool(2);
    /**
     * -1 means no group has been expanded yet. The adapter reads this value both to collapse the
     * previous group and to build mapItemImage keys, so it must name the one expanded group.
     */
    int lastExpandedGroupPosition = -1;
    /**
     * Keys stay distinct between groups only while a child position is below 100000.
     */
    int groupKeyStride = 100000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Created once per fragment instance. The background loads append to these same lists;
            // each adapter gets its own copy of them.
            groups = new ArrayList<>();
            childrenForAllParents = new ArrayList<>();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.sharefiles_sender_photos_tab_view, container, false);

            // On a fresh fragment the lists are still empty, so this sets an empty adapter. When
            // only the view is recreated, the lists are already filled and are shown again without
            // reloading.
            notifyDataSetChanged();

            // Process-wide flag that this tab has built its view.
            Global.SHAREFILES_PHOTOS_FRAGMENT_INITIATED = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * This event is triggered soon after onCreateView().
     * Any view setup should occur here. E.g., view lookups and attaching view listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // Skipping the load when groups already exist keeps a recreated view from appending
            // every group a second time.
            if (groups.isEmpty())
                checkAndLoadCameraImagesAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void checkAndLoadCameraImagesAsync() {
        new AsyncTask<Void, Void, Void>() {
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {

                    long startTime = System.currentTimeMillis();
                    // Group order follows this map's iteration order.
                    Map<String, List<Child>> cameraImages = CommonActivityUtil.SINGLETON.getCameraImagesFromDeviceByYear(getContext());
                    long endTime = System.currentTimeMillis();
                    long difference = endTime - startTime;
                    System.out.println("PhotosFragment -> getCameraImagesFromDeviceByYear: " + difference);

                    // Each year is appended to both lists in the same step, so their indexes stay
                    // aligned.
                    for (Map.Entry<String, List<Child>> entry : cameraImages.entrySet()) {
                        String year = entry.getKey();
                        List<Child> photoChildren = entry.getValue();

                        childrenForAllParents.add(photoChildren);
                        groups.add(year);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Void unused) {
                // onPostExecute runs on the main thread, so the adapter is swapped there. The
                // chained load sees the year groups already in place.
                ShareFiles_PhotosFragment.this.notifyDataSetChanged();
                checkAndLoadAllOtherImagesAsync();
            }

        }.executeOnExecutor(photosFragmentExecutor);
    }

    private void checkAndLoadAllOtherImagesAsync() {
        new AsyncTask<Void, Void, Void>() {
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    long startTime = System.currentTimeMillis();
                    List<Child> allOtherImages = CommonActivityUtil.SINGLETON.getOtherImagesFromDevice(getContext());
                    long endTime = System.currentTimeMillis();
                    long difference = endTime - startTime;
                    System.out.println("PhotosFragment -> getOtherImagesFromDevice: " + difference + " ms");

                    childrenForAllParents.add(allOtherImages);
                    // The label carries the count, so 42 other images give the group "Images
                    // (42)".
                    groups.add("Images (" + allOtherImages.size() + ")");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Void unused) {
                ShareFiles_PhotosFragment.this.notifyDataSetChanged();
            }

        }.executeOnExecutor(photosFragmentExecutor);
    }

    /**
     * Replaces the adapter with a new one over copies of the lists instead of notifying the
     * existing one, so a background load appending to the lists doesn't change what a shown
     * adapter holds. If rootView is not set yet, the failure is caught and only printed.
     */
    public void notifyDataSetChanged() {
        try {
            long startTime = System.currentTimeMillis();
            // Only the outer lists are copied. The inner child lists and Child objects are shared,
            // so a tick made in one adapter is seen by the next.
            ExpandableListAdapter expandableListAdapter = new ExpandableListAdapter(new ArrayList<>(groups), new ArrayList<>(childrenForAllParents));
            // Shuts down the pool of the adapter about to be replaced. Queued thumbnail tasks
            // still run, but no new ones are accepted.
            shutdownImageLoader();
            expandableListView = rootView.findViewById(R.id.sharefiles_photos_tab_list);
            expandableListView.setAdapter(expandableListAdapter);
            // The adapter doubles as the scroll listener, because thumbnail loading is driven by
            // scroll events.
            expandableListView.setOnScrollListener(expandableListAdapter);
            expandableListView.setGroupIndicator(null);
            long endTime = System.currentTimeMillis();
            long difference = endTime - startTime;
            System.out.println("PhotosFragment -> notifyFileTabDataSetChanged: " + difference + " ms");
        }
        catch (Exception e) {
            System.out.println("ShareFiles_PhotosFragment -> notifyFileTabDataSetChanged: " + e.getMessage());
        }
    }

    private void shutdownImageLoader() {
        // instanceof is also false when no adapter is set yet, so the first rebuild shuts nothing
        // down.
        if (expandableListView != null && expandableListView.getExpandableListAdapter() instanceof ExpandableListAdapter)
            ((ExpandableListAdapter) expandableListView.getExpandableListAdapter()).loadImageExecutor.shutdown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both the old adapter's thumbnail pool and the pool running the two group loads.
        shutdownImageLoader();
        ((ExecutorService) photosFragmentExecutor).shutdown();
    }

    /**
     * Unticks every photo. A rebuilt adapter ticks the boxes from the Child objects' own flags.
     */
    public void clearChecked() {
        // Only the Child flags change. Global.SELECTED_ITEM_CNT and
        // Global.selectedPathsToSendShareFilesAL are left as they are.
        for (List<Child> children : childrenForAllParents)
            for (Child child : children)
                child.setChecked(false);
    }

    /**
     * Serves the copied groups to the list. It owns its own thumbnail pool, which is shut down
     * when a newer adapter replaces it.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter implements AbsListView.OnScrollListener{

        ArrayBlockingQueue<Runnable> tasksQueueLoadImage = new ArrayBlockingQueue<>(1000, true);
        /**
         * By ThreadPoolExecutor rules, threads beyond the 10 core ones start only once the
         * 1000-slot queue is full. When 20 threads are busy and the queue is full, execute throws,
         * and the scroll handlers' try blocks catch it.
         */
        private final ExecutorService loadImageExecutor = new ThreadPoolExecutor(10, 20, 0, TimeUnit.MILLISECONDS, tasksQueueLoadImage);
        private ArrayList<String> groups;
        private final LayoutInflater layoutInflater;
        private List<List<Child>> childrenForAllParents;
        /**
         * onScroll stores the last visible range here so onScrollStateChanged can reuse it when
         * scrolling stops.
         */
        int firstVisibleItem = -1,visibleItemCount=0,totalItemCount=0;

        ExpandableListAdapter(ArrayList<String> groups, List<List<Child>> childrenForAllParents) {
            this.groups = groups;
            this.childrenForAllParents = childrenForAllParents;
            layoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            // Collapsing the previous group keeps a single group open, which is what the
            // row-to-key mapping in getGroupChildPositionOnScroll assumes.
            if(groupPosition != lastExpandedGroupPosition){
                expandableListView.collapseGroup(lastExpandedGroupPosition);
            }

            super.onGroupExpanded(groupPosition);
            lastExpandedGroupPosition = groupPosition;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int i) {
            // Reports no children for a group index past the end of the child lists.
            if(childrenForAllParents.size() <= i)
                return 0;

            return childrenForAllParents.get(i).size();
        }

        @Override
        public Object getGroup(int i) {
            return groups.get(i);
        }

        @Override
        public Object getChild(int i, int i1) {
            return childrenForAllParents.get(i).get(i1);
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public long getChildId(int i, int i1) {
            // Child ids are only positions within a group, so the same id repeats in every group.
            return i1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            try {
                ViewHolder viewHolder = null;
                // Rows are recycled. A new row inflates its views once and keeps them in a
                // ViewHolder tag.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.sharefiles_sender_photos_tab_childrow_view, parent, false);

                    viewHolder = new ViewHolder();
                    viewHolder.childName = (TextView) convertView.findViewById(R.id.sharefiles_photos_childname);
                    viewHolder.childRow2 = (TextView) convertView.findViewById(R.id.sharefiles_photos_row2);
                    viewHolder.childCheckbox = (CheckBox) convertView.findViewById(R.id.sharefiles_photos_checkbox);
                    viewHolder.childImageFile = (ImageView) convertView.findViewById(R.id.sharefiles_photos_image_icon);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                    // Clears the recycled row's old thumbnail so it doesn't briefly show another
                    // file's image.
                    viewHolder.childImageFile.setImageBitmap(null);
                }

                final Child child = (Child) getChild(groupPosition,childPosition);
                // Marks which Child this ImageView now shows. A thumbnail task checks this tag
                // before setting its bitmap.
                viewHolder.childImageFile.setTag(child);

                if (child != null) {
                    //set child info here
                    viewHolder.childName.setText(child.getName());
                    String modifiedReadableTime = CommonActivityUtil.SINGLETON.getSpecifiedDateFormatFromMillis(child.getFirstCreated(), Global.DATE_DISPLAY_FORMAT);
                    viewHolder.childRow2.setText(child.getFileSize() + " " + modifiedReadableTime);
                    viewHolder.childCheckbox.setChecked(child.isChecked());
                    // Replaced on every bind, because a recycled checkbox must update the Child of
                    // its current row.
                    viewHolder.childCheckbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CheckBox cb = (CheckBox)view;
                            child.setChecked(cb.isChecked());
                            if(cb.isChecked()){
                                // Ticking adds path to name in the global map. Unticking removes
                                // the path and lowers the count, but never below zero.
                                Global.SELECTED_ITEM_CNT++;
                                Global.selectedPathsToSendShareFilesAL.put(child.getPath(), child.getName());
                            }
                            else {
                                Global.SELECTED_ITEM_CNT = Global.SELECTED_ITEM_CNT == 0 ? 0 : Global.SELECTED_ITEM_CNT - 1;
                                Global.selectedPathsToSendShareFilesAL.remove(child.getPath());
                            }

                            // Pushes the new count to the selected-info listener after either
                            // branch.
                            ShareFilesSelectedInfoImpl.SINGLETON.updateShareFilesSelectedInfo(Global.SELECTED_ITEM_CNT);
                        }
                    });

                    // Names a drawable from the file's extension, and looks it up by name in this
                    // app's package.
                    String uri = child.getPath() != null ? getURIForFilePath(child.getPath()) : "drawable/type_unknown";
                    int imageResource = getContext().getResources().getIdentifier(uri, null, getContext().getPackageName());


                    // getIdentifier returns 0 when no such drawable exists, and then the icon is
                    // cleared.
                    if(imageResource <= 0){
                        viewHolder.childImageFile.setImageDrawable(null);
                    }
                    else {
                        Drawable res = getContext().getResources().getDrawable(imageResource);
                        viewHolder.childImageFile.setImageDrawable(res);
                    }

                    // keyed by expanded group and child position so scroll handlers can find the views to load thumbnails into
                    Object[] objects = {child, viewHolder.childImageFile, viewHolder.childName};
                    // The key uses lastExpandedGroupPosition, which is the shown group while one
                    // group is expanded. For example, group 1, child 3 gives 100003.
                    mapItemImage.put((lastExpandedGroupPosition*groupKeyStride)+ childPosition, objects);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public View getGroupView(int i, boolean b, View convertView, ViewGroup viewGroup) {
            try {
                ViewHolder viewHolder = null;
                if (convertView == null) {

                    convertView = layoutInflater.inflate(R.layout.sharefiles_sender_photos_tab_grouprow_view, viewGroup, false);

                    viewHolder = new ViewHolder();

                    viewHolder.parentName = (TextView) convertView.findViewById(R.id.sharefiles_photos_list_header);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Group labels come straight from groups, e.g. a year or the "Images (n)" label.
                final String parentName = getGroup(i).toString();

                viewHolder.parentName.setText(parentName);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }

        /**
         * Builds one thumbnail task for a row and starts it on this adapter's pool.
         */
        private void loadThumbnailsAsyncTask_ThreadPoolExecutor(Child child, ImageView ivChildImageFile, TextView tvChildName){
            LoadThumbnailsAsyncTask loadThumbnailsAsyncTask = new LoadThumbnailsAsyncTask(child, ivChildImageFile, tvChildName);
            StartAsyncTaskInParallel(loadThumbnailsAsyncTask);
        }

        /**
         * Reads only the image bounds first, so the full-size bitmap is never decoded here.
         */
        private Bitmap createImageThumbNail(String path) {
            try {
                Bitmap bm = null;

                File file = new File(path);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                // pick a power-of-two sample size so the decoded image is roughly 400x300
                float ratio = Math.min((float) options.outWidth / 400, (float) options.outHeight / 300);
                int samplesize = 1;
                while (samplesize < ratio) {
                    samplesize *= 2;
                }

                options.inSampleSize = samplesize;
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                return bm;
            }
            catch (Exception e) {
                Log.logExceptionWithSysout(e);
            }

            return null;
        }

        private class ViewHolder {
            TextView parentName;
            TextView childName;
            TextView childRow2;
            CheckBox childCheckbox;
            ImageView childImageFile;
        }

        /**
         * Decodes one row's thumbnail off the main thread and sets it only if the row still shows
         * the same Child.
         */
        private class LoadThumbnailsAsyncTask extends AsyncTask<Void, Void, Bitmap> {

            Child child;
            ImageView childImageView;
            TextView childNameView;

            LoadThumbnailsAsyncTask(Child child, ImageView childImageFile, TextView tvChildName){
                this.child = child;
                this.childImageView = childImageFile;
                this.childNameView = tvChildName;
            }

            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    String path = child.getPath();
                    if(path == null) return null;

                    File f = new File(path);
                    // A missing or empty file yields no thumbnail, and the row keeps its type
                    // icon.
                    if (!f.exists() || f.length() <= 0) {
                        return null;
                    }
                    else if (f.isFile() && (path.toLowerCase().endsWith(".mp4") ||
                            path.toLowerCase().endsWith(".3gp") ||
                            path.toLowerCase().endsWith(".avi") ||
                            path.toLowerCase().endsWith(".flv") ||
                            path.toLowerCase().endsWith(".wmv") ||
                            path.toLowerCase().endsWith(".mkv"))) {

                        // Cached bitmaps, keyed by path, are returned without decoding again.
                        if (mapImagePathBitMap.containsKey(path)) {
                            return mapImagePathBitMap.get(path);
                        }

                        try {
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, 1);
                            if (bitmap != null) {
                                mapImagePathBitMap.put(path, bitmap);
                            }
                            return bitmap;
                        } catch (Exception e) {
                        }
                    }
                    else if(f.isFile() && (path.toLowerCase().endsWith(".bmp") ||
                            path.toLowerCase().endsWith(".jpg") ||
                            path.toLowerCase().endsWith(".jpeg") ||
                            path.toLowerCase().endsWith(".gif") ||
                            path.toLowerCase().endsWith(".png"))) {

                        Bitmap bitmap = null;
                        if (mapImagePathBitMap.containsKey(path)) {
                            bitmap = mapImagePathBitMap.get(path);
                        }
                        else {
                            bitmap = createImageThumbNail(path);
                            if (bitmap != null) {
                                mapImagePathBitMap.put(path, bitmap);
                            }
                        }

                        return bitmap;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Bitmap mBitmap) {
                // Comparing the tag by reference drops results for rows that were recycled to
                // another Child meanwhile.
                if (mBitmap != null && childImageView.getTag() == child) {
                    childImageView.setImageBitmap(mBitmap);
                }
            }
        }

        private void StartAsyncTaskInParallel(LoadThumbnailsAsyncTask task) {
            // Older platforms fall back to AsyncTask's default execute instead of this adapter's
            // pool.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(loadImageExecutor);
            else
                task.execute();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
            try {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;

                // While moving, thumbnails load only when row 0 is visible. Other positions wait
                // until scrolling goes idle.
                if(firstVisibleItem == 0 ){
                    for (int i = firstVisibleItem; i < firstVisibleItem+visibleItemCount; i++) {
                        int imageViewKey = getGroupChildPositionOnScroll(i);
                        Object[] objects = mapItemImage.get(imageViewKey);
                        if(objects != null && objects.length >= 2 && objects[0] != null && objects[1] != null){
                            // Each entry holds the Child, its ImageView and its name TextView, in
                            // that order, as stored by getChildView.
                            loadThumbnailsAsyncTask_ThreadPoolExecutor((Child)objects[0], (ImageView)objects[1], (TextView) objects[2]);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                try {
                    // On idle, starts a task for every row of the last reported visible range.
                    // Rows with no stored entry are skipped.
                    for (int i = firstVisibleItem; i < this.firstVisibleItem+visibleItemCount; i++) {
                        int imageViewKey = getGroupChildPositionOnScroll(i);
                        Object[] objects = mapItemImage.get(imageViewKey);
                        if(objects != null && objects.length >= 2 && objects[0] != null && objects[1] != null){
                            loadThumbnailsAsyncTask_ThreadPoolExecutor((Child)objects[0], (ImageView)objects[1], (TextView) objects[2]);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Turns a visible list row into a mapItemImage key. With only group g expanded, rows 0..g
         * are the group headers, so child = i - g - 1. For example, g = 2 and row 5 give 2 *
         * 100000 + 2 = 200002. Every group is mapped the same way.
         */
        private int getGroupChildPositionOnScroll(int i){
            int groupNo = lastExpandedGroupPosition;
            int childNo=0;
            // Every case, including the default, applies the same formula.
            switch (groupNo){
                case 0:
                    childNo = (groupNo * groupKeyStride) + (i - groupNo - 1);
                    break;
                case 1:
                    childNo = (groupNo *groupKeyStride) + (i - groupNo - 1);
                    break;
                case 2:
                    childNo = (groupNo *groupKeyStride) + (i - groupNo - 1);
                    break;
                case 3:
                default:
                    childNo = (groupNo *groupKeyStride) + (i - groupNo - 1);
                    break;
            }
            return childNo;
        }

        /**
         * Returns a resource name of the form "drawable/<name>". A missing file gives type_unknown
         * and a directory gives directory_icon. A file gets the icon for its lowercased extension,
         * or type_unknown when there is no extension or no icon.
         */
        private String getURIForFilePath(String filePath) {

            String uri = "drawable/type_unknown";
            try {
                File file = new File(filePath);

                if (!file.exists()) return "drawable/type_unknown";

                if (file.isFile()) {
                    String fileExtention  = Util.getFileExtension(file);
                    if (fileExtention.trim().length() > 0) {
                        fileExtention = fileExtention.toLowerCase();
                        String ext = MimeTypes.getIconForExt(fileExtention);
                        if(ext != null)
                            uri = "drawable/" + ext;
                    }
                }
                else {
                    uri = "drawable/directory_icon";
                }
            }
            catch (Exception e) {
            }
            return uri;
        }
    }

}
