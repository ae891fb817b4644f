/*
 * An ArrayAdapter that binds file and folder Items to list rows. Each row gets an icon resource
 * chosen from its path, the item name, and either an item count or a relative parent path. It also
 * gets a checkbox that keeps a global selection count and path list in step. Each getView call
 * records position to (item, icon view, name view) in mapItemImage. The scroll callbacks read the
 * visible range from that map and start LoadThumbnailsAsyncTask on a shared pool, which decodes
 * video or image thumbnails off the UI thread, caches them by path and puts them on the row icon.
 */
package ixdeno.client;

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

public class FileArrayAdapter extends ArrayAdapter<Item> implements AbsListView.OnScrollListener{

	/**
	 * Static, so one fair queue of capacity 1000 is shared by every adapter instance; once the 10
	 * core threads are busy, tasks wait here, and threads beyond the core are only added when this
	 * queue is full.
	 */
	static ArrayBlockingQueue<Runnable> tasksQueueLoadImage = new ArrayBlockingQueue<Runnable>(1000, true);

	/**
	 * Extra threads above the core of 10 (up to 20) end at once when idle, since keep-alive is
	 * zero.
	 */
	private static final ExecutorService loadImageExecutor = new ThreadPoolExecutor(10, 20, 0L, TimeUnit.MILLISECONDS, tasksQueueLoadImage);

	private Context c;
	/**
	 * Layout resource inflated for each new row.
	 */
	private int id;
	private List<Item>items;
	/**
	 * Compared with Global.VIEW_TYPE_EXPLORER to pick between showing item counts and showing
	 * parent paths.
	 */
	private int VIEW_TYPE;
	private String currentDirPath;

	/*mapItemImage is used for lazy loading of the images.It is used in onScroll(), onScrollStateChanged method*/
	private Hashtable<Integer,Object[]> mapItemImage = new Hashtable<Integer, Object[]>(); 
	/*mapImagePathBitMap caches the loaded thumbnails by file path*/
	private BitmapCache mapImagePathBitMap = new BitmapCache();
	/**
	 * Visible window saved by onScroll for onScrollStateChanged; with the initial -1 and 0, an
	 * idle event before any scroll runs no loop iterations.
	 */
	private int firstVisibleItem = -1;
	private int visibleItemCount = 0;
	@SuppressWarnings("unused")
	private int totalItemCount = 0;

	FileArrayAdapter(Context context, int textViewResourceId,
			List<Item> objects,int viewType,String currentDirPath) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
		this.VIEW_TYPE = viewType;
		this.currentDirPath = currentDirPath;
	}
	/**
	 * Reads the backing list directly, so an out-of-range index throws IndexOutOfBoundsException.
	 */
	public Item getItem(int i)
	{
		return items.get(i);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(id, null);
		}
		final Item item = items.get(position);
		if (item != null) {

			TextView parentPathView = (TextView) view.findViewById(R.id.parentPathToDisplay);//local view
			TextView fileFolderNameView = (TextView) view.findViewById(R.id.fileFolderName);//local view
			TextView noOfItemsView = (TextView) view.findViewById(R.id.noOfItems);//local view
			TextView lastModifiedDateView = (TextView) view.findViewById(R.id.lastModifiedDate);//local view
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
			ImageView imageIcon = (ImageView)view.findViewById(R.id.image_icon);//local view

			final String path = item.getPath();
			String imageTypeForThePath = "drawable/type_unknown";
			if(path!=null){
				imageTypeForThePath = CommonActivityUtil.SINGLETON.getURIForFilePath(path);
			}
			// getIdentifier returns 0 when no drawable matches, which clears the icon instead of
			// showing a wrong one.
			int imageResource = c.getResources().getIdentifier(imageTypeForThePath, null, c.getPackageName());
			if (imageResource <=0) {
				imageIcon.setImageDrawable(null);
			} else {
				imageIcon.setImageDrawable(c.getResources().getDrawable(imageResource));
			}
			Object[] obj = new Object[]{item,imageIcon,fileFolderNameView};
			// Rebinding a position replaces its entry, so the scroll callbacks always see the
			// views last bound there.
			mapItemImage.put(position, obj);//always insert-key=>position


			// Placeholder row for an empty folder: the name is centred with top padding and the
			// checkbox and icon are hidden.
			if (item.getName().equalsIgnoreCase("No files found")) {//If current folder is empty remove file icon and dir icon
				if(fileFolderNameView != null){
					fileFolderNameView.setPadding(0, 40, 0, 0);
					fileFolderNameView.setLayoutParams (new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					fileFolderNameView.setGravity(Gravity.CENTER);
				}
				checkBox.setClickable(false);
				checkBox.setVisibility(View.GONE);
				imageIcon.setVisibility(View.GONE);	
			}

			if(VIEW_TYPE == Global.VIEW_TYPE_EXPLORER){
				parentPathView.setVisibility(View.GONE); 
				if(noOfItemsView != null){
					noOfItemsView.setText(item.getNoOfItemsOrFileSizeStr());
				}
			}
			else {
				// Example: path "/sdcard/Music/a/b.mp3" with currentDirPath "/sdcard/Music" gives
				// parent "/sdcard/Music/a", and stripping leaves "/a" before
				// Util.userUnderstandablePath formats it.
				if (path != null) {
					final String parentPath = new File(path).getParent();
					// strip the current directory literally, not as a regular expression
					String parentPathToDisplay = parentPath.replace(currentDirPath, "");
					parentPathToDisplay = Util.userUnderstandablePath(parentPathToDisplay);
					if(parentPathView != null){
						parentPathView.setText(parentPathToDisplay);
					}

				}
				noOfItemsView.setVisibility(View.GONE);
			}

			if(fileFolderNameView != null){
				fileFolderNameView.setText(item.getName());
			}

			lastModifiedDateView.setVisibility(View.GONE);

			// Set again on every bind so the listener refers to this position's item; unchecking
			// never lowers the global count below zero.
			checkBox.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v ;
					item.setChecked(cb.isChecked());
					if(cb.isChecked()){
						Global.SELECTED_ITEM_CNT = Global.SELECTED_ITEM_CNT+1;
						Global.selectedPathsToSendAL.add(item.getPath()); 
					}
					else{
						Global.SELECTED_ITEM_CNT = (Global.SELECTED_ITEM_CNT==0) ? 0 : Global.SELECTED_ITEM_CNT-1;
						Global.selectedPathsToSendAL.remove(item.getPath()); 
					}
					ShareFilesSelectedInfoImpl.SINGLETON.updateShareFilesSelectedInfo(Global.SELECTED_ITEM_CNT);
				}	
			});
		}

		return view;
	}

	/**
	 * Along with getItemViewType returning the position, every row is its own view type, so a
	 * recycled convertView only comes back to the position it was built for; an empty list still
	 * reports 1 because ListView needs at least one type.
	 */
	@Override
	public int getViewTypeCount() {
		if (items.size() > 0) {
			return getCount();
		}
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}
	/**
	 * Runs on the pool; holds the row's item and views so the finished bitmap goes to the icon
	 * captured at launch.
	 */
	private class LoadThumbnailsAsyncTask extends AsyncTask<Void, Void, Bitmap>{

		Item item;ImageView imageDirOrFile;TextView itemNameView;
		LoadThumbnailsAsyncTask(Item item,ImageView imageDirOrFile,TextView itemNameView){
			this.item = item; this.imageDirOrFile = imageDirOrFile; this.itemNameView = itemNameView;
		}
		@Override
		protected Bitmap doInBackground(Void... params) {
			String path = item.getPath();
			if(path == null) return null;
			File fileOrDirectory = new File(path);
			// Missing or zero-length files get no thumbnail, and the isFile checks below also rule
			// out directories.
			if(fileOrDirectory.exists() && fileOrDirectory.length()>0){
				// Video extensions are matched case-insensitively; a cached bitmap skips the
				// decode, and a null thumbnail is returned without being cached.
				if(fileOrDirectory.isFile() && (path.toLowerCase().endsWith(".mp4")||path.toLowerCase().endsWith(".3gp")||path.toLowerCase().endsWith(".avi")||path.toLowerCase().endsWith(".flv")||path.toLowerCase().endsWith(".wmv")||path.toLowerCase().endsWith(".mkv"))){
					Bitmap bm;
					if(mapImagePathBitMap.containsKey(path)){
						bm = mapImagePathBitMap.get(path);
					}
					else{
						try{
							bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
							if(bm != null){//if video is in corrupted state then thumbnail will be null
								mapImagePathBitMap.put(path, bm);
							}
						}catch (Exception e) {
							return null;
						}
					}
					return bm;
				}
				if(fileOrDirectory.isFile() && (path.toLowerCase().endsWith(".bmp")||path.toLowerCase().endsWith(".jpg")||path.toLowerCase().endsWith(".jpeg")||path.toLowerCase().endsWith(".gif")||path.toLowerCase().endsWith(".png"))){
					Bitmap bm;
					if(mapImagePathBitMap.containsKey(path)){
						bm = mapImagePathBitMap.get(path);
					}
					else{
						bm = createImageThumbNail(path);
						if(bm != null){
							mapImagePathBitMap.put(path, bm);
						}
					}
					return bm;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitMap){
			if(bitMap != null){
				imageDirOrFile.setImageBitmap(bitMap);
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}

	private void loadThumbnailsAsyncTask_ThreadPoolExecutor(Item item,ImageView imageDirOrFile,TextView itemNameView){
		loadImageAsync(new LoadThumbnailsAsyncTask(item, imageDirOrFile,itemNameView));
	}
	/**
	 * Two-pass decode: bounds first, then a sampled decode. Example: 1600x1200 gives scale
	 * min(4,4)=4, inSampleSize 4, output 400x300. 1200x900 gives 3, rounded up to 4, output
	 * 300x225. Images under 400x300 keep inSampleSize 1.
	 */
	private Bitmap createImageThumbNail(String path) {
		try{
			File file = new File(path);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), o);
			float width_tmp = o.outWidth, height_tmp = o.outHeight;
			float scale=Math.min(width_tmp/400,height_tmp/300);
			
			// smallest power of two not below the scale
			int scaleToUse = 1;
			while (scaleToUse < scale) {
				scaleToUse *= 2;
			}
			o.inSampleSize = scaleToUse;
			o.inJustDecodeBounds=false;
			return BitmapFactory.decodeFile(file.getAbsolutePath(), o);
		}
		catch(Exception e){
			Log.logExceptionWithSysout(e);
			return null;
		}
	}
	/**
	 * From Honeycomb on, the shared pool runs the tasks; older versions use AsyncTask's own
	 * execute.
	 */
	private void loadImageAsync(LoadThumbnailsAsyncTask task){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(loadImageExecutor);
        else
            task.execute();
    }
	/**
	 * Thumbnails are started here only while the list is at the top, which covers the first screen
	 * shown; elsewhere loading waits for the idle state.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount; 
		if(firstVisibleItem == 0){
			int lastItem = firstVisibleItem + visibleItemCount;
			// Entries come from getView and always hold three elements, so index 2 is present.
			for(int i = firstVisibleItem; i < lastItem; i++) {
				Object[] itemImage = mapItemImage.get((Integer)i);
				if(itemImage!=null){
					if(itemImage.length >= 2 ){
						if(itemImage[0] != null && itemImage[1]!=null){
							loadThumbnailsAsyncTask_ThreadPoolExecutor((Item)itemImage[0], (ImageView)itemImage[1],(TextView)itemImage[2]);
						}	
					}
				}
			}
		} 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling and flinging start nothing; only the idle state loads the window saved
		// by the last onScroll.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
		}else if (scrollState == SCROLL_STATE_FLING) {
		}
		else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			int lastItem = firstVisibleItem + visibleItemCount;
			for( int i = firstVisibleItem; i < lastItem; i++){
				Object[] itemImage = mapItemImage.get(i);
				if(itemImage!=null){
					if(itemImage.length >= 2 ){
						if(itemImage[0] != null && itemImage[1]!=null){
							loadThumbnailsAsyncTask_ThreadPoolExecutor((Item)itemImage[0], (ImageView)itemImage[1],(TextView)itemImage[2]);
						}	
					}
				}
			}
		}

	}
}
