/*
 * Lists transfer-history rows and fills in their thumbnails in the background. getView binds each
 * row's text and a type icon, and stores the row's item, image view and name view by position in
 * mapItemImage. The two scroll callbacks read that map for the visible range and start one
 * LoadThumbnailsAsyncTask per row. Each task decodes a video or image thumbnail on the shared
 * static pool, reuses mapImagePathBitMap for paths already decoded, and sets the bitmap on the UI
 * thread. The idle handler depends on the visible window that onScroll saves.
 */
package ixdeno.client.breezit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ixdeno.client.R;
import ixdeno.client.breezit.model.TransferHistoryChild;
import ixdeno.client.log.Log;
import ixdeno.client.utils.BitmapCache;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.Global;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShareFilesTransferHistoryAdapter extends ArrayAdapter<TransferHistoryChild> implements OnScrollListener {

	/**
	 * Fair bounded queue of 1000 tasks shared by every adapter instance. The pool below grows past
	 * its 10 core threads toward 20 only once this queue is full. Under the default policy, a task
	 * offered while the queue and all 20 threads are taken is rejected with an exception.
	 */
	static ArrayBlockingQueue<Runnable> tasksQueueLoadImage = new ArrayBlockingQueue<Runnable> ( 1000, true );
	private static final ExecutorService loadImageExecutor =new ThreadPoolExecutor( 10, 20, 0, TimeUnit.MILLISECONDS, tasksQueueLoadImage);

    /**
     * Maps a row position to {item, thumbnail ImageView, name TextView}. getView writes it and the
     * scroll callbacks read it; an entry is overwritten when its position is bound again and is
     * never removed.
     */
    private Hashtable<Integer, Object[]> mapItemImage = new Hashtable<Integer, Object[]>();

    /**
     * Thumbnail cache keyed by file path; the least recently used bitmaps go when it is full.
     * Worker threads read and write it.
     */
    private BitmapCache mapImagePathBitMap = new BitmapCache();

    /**
     * Visible window from the latest onScroll. The starting -1 and 0 make the idle handler's loop
     * run zero times before any scroll event has arrived.
     */
    int firstVisibleItem=-1;
    int visibleItemCount=0;
    int totalItemCount=0;

    private Context context;
    private List<TransferHistoryChild> items;
    private int textViewResourceId;

    public ShareFilesTransferHistoryAdapter(Context context, int textViewResourceId, List<TransferHistoryChild> items){
    	super(context, textViewResourceId, items);
        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.items = items;
	}

    @Override
    public int getViewTypeCount(){
		// Gives one view type per row (see getItemViewType), with a floor of 1 so an empty list
		// still has a type; e.g. 7 items give 7 types.
		return (items.size()>0 ? getCount() : 1);
    }

    @Override
    public TransferHistoryChild getItem(int i){
    	return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
    	// Each position has its own view type, so a recycled convertView was last bound to this
    	// same position and only the first bind inflates.
    	if (convertView == null){
    		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(textViewResourceId, null);
        }
    	TransferHistoryChild item=items.get(position);
        if (item!= null){
        	TextView txt_transfer_status = (TextView) convertView.findViewById(R.id.sharefiles_transfer_history_transfer_status);
        	TextView txt_item_name = (TextView) convertView.findViewById(R.id.sharefiles_transfer_history_childname);
        	TextView txtDateTimeSizeSeparatedByTab = (TextView) convertView.findViewById(R.id.sharefiles_transfer_history_child_row2);
        	ImageView thumb_image=(ImageView)convertView.findViewById(R.id.sharefiles_transfer_history_image_icon);
            String path=item.getFilePath();
            String name=item.getName();
            String size=item.getSize();
            long lastModifiedTimestamp=item.getLastModified();
            if(path!=null && name!=null){
            	String searchString = CommonActivityUtil.SINGLETON.getURIForFilePath(path);
                // getIdentifier returns 0 when no resource matches the name built from the path;
                // the icon is then cleared rather than left stale.
                int resourceId = context.getResources().getIdentifier(searchString, null, context.getPackageName());
                if(resourceId<=0){
                	thumb_image.setImageDrawable(null);
                }else{
                	thumb_image.setImageDrawable(context.getResources().getDrawable(resourceId));
                }
                Object[] objAry=new Object[]{item, thumb_image, txt_item_name};
                mapItemImage.put(position, objAry);

                if(txt_transfer_status!=null){
                	txt_transfer_status.setText(item.getTransferStatus());
                }

                if(txt_item_name!=null){
                	txt_item_name.setText(name);
                }

                if(txtDateTimeSizeSeparatedByTab!=null){
	            	txtDateTimeSizeSeparatedByTab.setText(
	            			  size+" "+CommonActivityUtil.SINGLETON
	            			  	.getSpecifiedDateFormatFromMillis(lastModifiedTimestamp, Global.TRANSFER_HISTORY_DATE_DISPLAY_FORMAT)
	            	);
                }

            }
        }
        return convertView;
    }

    @Override
	public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	this.firstVisibleItem=firstVisibleItem;
    	this.visibleItemCount=visibleItemCount;
    	this.totalItemCount=totalItemCount;
    	// At the top of the list, thumbnails for the visible rows are requested on every scroll
    	// callback, so the first screen fills in without waiting for an idle state. Repeated
    	// requests for a path reuse the cache once a decode has stored it.
    	if(firstVisibleItem==0){
	    	int last = firstVisibleItem+visibleItemCount;
	    	for(int i=firstVisibleItem; i<last; i++){
	    		Object[] objAry=mapItemImage.get(i);
	    		if(objAry!=null && objAry.length>=2 && objAry[0]!=null && objAry[1]!=null){
		    		TransferHistoryChild item = (TransferHistoryChild)objAry[0];
		    		ImageView thumbnailImageView = (ImageView)objAry[1];
		    		TextView txt_item_name = (TextView)objAry[2];
		    		loadThumbnailsAsyncTask_ThreadPoolExecutor(item, thumbnailImageView, txt_item_name);
		    	}
	    	}
    	}
    }
    @Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
        // Thumbnails are only loaded once scrolling has stopped
        if(scrollState==OnScrollListener.SCROLL_STATE_IDLE){
        	// Uses the window saved by the last onScroll. E.g. first 5 and count 8 request rows 5
        	// to 12, skipping any position getView has not recorded.
        	int last = this.firstVisibleItem + this.visibleItemCount;
	    	for(int i=this.firstVisibleItem; i<last; i++){
	    		Object[] objAry=mapItemImage.get(i);
	    		if(objAry!=null && objAry.length>=2 && objAry[0]!=null && objAry[1]!=null){
		    		TransferHistoryChild item = (TransferHistoryChild)objAry[0];
		    		ImageView thumbnailImageView = (ImageView)objAry[1];
		    		TextView txt_item_name = (TextView)objAry[2];
		    		loadThumbnailsAsyncTask_ThreadPoolExecutor(item, thumbnailImageView, txt_item_name);
		    	}
	    	}
        }
    }

    @Override
	public int getItemViewType(int position) {
		// Returning the position gives every row a distinct type, which matches getViewTypeCount
		// and keeps views from being recycled across positions.
		return position;
	}

    /**
     * Decodes one row's thumbnail off the UI thread and, in onPostExecute, sets it only when
     * non-null, so a failed decode leaves the type icon in place.
     */
    private class LoadThumbnailsAsyncTask extends AsyncTask<Void, Void, Bitmap>{
    	TransferHistoryChild item;
    	ImageView imageDirOrFile;
    	LoadThumbnailsAsyncTask(final TransferHistoryChild item, final ImageView imageDirOrFile, TextView txt_item_name){
    		this.item=item;
    		this.imageDirOrFile=imageDirOrFile;
    	}
    	@Override
		protected void onPreExecute(){
    	}
        @Override
        protected Bitmap doInBackground(Void... params) {
        	final String path= item.getFilePath();
        	if(path==null){
        		return null;
        	}
        	final File f=new File(path);
        	// A missing or empty file yields null and no thumbnail.
        	if(f.exists()==false || f.length()<=0){
    			return null;
    		}
        	// Video extensions are matched case-insensitively and get a platform-generated
        	// MINI_KIND frame. A failure there is swallowed and gives null, which is not cached,
        	// so a later pass tries again.
        	if(f.isFile() && (path.toLowerCase().endsWith(".mp4")
            		|| path.toLowerCase().endsWith(".3gp")
            		|| path.toLowerCase().endsWith(".avi")
            		|| path.toLowerCase().endsWith(".flv")
            		|| path.toLowerCase().endsWith(".wmv")
            		|| path.toLowerCase().endsWith(".mkv")
    				)
        	){
                Bitmap b1=null;
                String key=path;
                if(mapImagePathBitMap.containsKey(key)){
                	b1=mapImagePathBitMap.get(key);
                }
                else{
                	try{
                		b1=ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                		if(b1!=null){
                			mapImagePathBitMap.put(key, b1);
                		}
                	}catch(Exception ex){
                		b1=null;
                	}
                }
                return b1;
        	}
        	else if(f.isFile() && ( path.toLowerCase().endsWith(".bmp")
            		|| path.toLowerCase().endsWith(".jpg")
            		|| path.toLowerCase().endsWith(".jpeg")
            		|| path.toLowerCase().endsWith(".gif")
            		|| path.toLowerCase().endsWith(".png")
    				)
        	){
        		// Image extensions are decoded with downsampling by createImageThumbNail and
        		// cached by path only when decoding succeeds; other types and directories get
        		// null.
        		Bitmap b1=null;
                String key=path;
                if(mapImagePathBitMap.containsKey(key)){
                	b1=mapImagePathBitMap.get(key);
                }
                else{
                	b1=createImageThumbNail(path);
            		if(b1!=null){
            			mapImagePathBitMap.put(key, b1);
            		}
                }
                return b1;

        	}
        	else{
        		return null;
        	}
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	if(bitmap!=null){
        		imageDirOrFile.setImageBitmap(bitmap);
        	}
        }
    }

    private void loadThumbnailsAsyncTask_ThreadPoolExecutor(final TransferHistoryChild item, final ImageView imageDirOrFile, TextView txt_item_name) {
    	LoadThumbnailsAsyncTask loadImageAsyncTask=new LoadThumbnailsAsyncTask(item, imageDirOrFile, txt_item_name);
    	StartAsyncTaskInParallel(loadImageAsyncTask);
    }

    /**
     * Reads only the image bounds first, then decodes with inSampleSize set to the smallest power
     * of two not below the smaller of the width/400 and height/300 ratios. E.g. 4000x3000 gives
     * ratios 10 and 10, power goes 1, 2, 4, 8, 16, and the decode is about 250x187. 800x600 gives
     * 2 and a 400x300 decode, and an image within 400x300 keeps power 1.
     */
    private Bitmap createImageThumbNail(String path){
		try{
			final File file=new File(path);
	    	BitmapFactory.Options o=new BitmapFactory.Options();
	    	o.inJustDecodeBounds=true;
	    	BitmapFactory.decodeFile(file.getAbsolutePath(), o);
	    	final int REQUIRED_WIDTH=400;
	    	final int REQUIRED_HEIGHT=300;
	    	float wscale=(float)o.outWidth/REQUIRED_WIDTH;
	    	float hscale=(float)o.outHeight/REQUIRED_HEIGHT;
	    	float scale=Math.min(wscale, hscale);
	    	int power=1;
	    	while(power<scale)
	    		power*=2;
	    	o.inSampleSize=power;
	    	o.inJustDecodeBounds=false;

	    	return BitmapFactory.decodeFile(file.getAbsolutePath(), o);
		}
		catch(Exception e){
			// Any failure is logged and gives null, which the caller does not cache.
			Log.logExceptionWithSysout(e);
			return null;
		}
    }

    /**
     * From Honeycomb on, tasks run on the shared static pool so several thumbnails decode at once;
     * earlier versions use plain execute.
     */
    private void StartAsyncTaskInParallel(LoadThumbnailsAsyncTask task) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	task.executeOnExecutor(loadImageExecutor, new Void[0]);
        }
        else{
        	task.execute(new Void[0]);
        }
    }

}
