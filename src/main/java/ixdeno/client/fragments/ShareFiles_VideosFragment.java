/*
 * Lists the device's videos in a ListView, lets the user tick rows into a global selection map,
 * and loads video thumbnails on a worker pool. onCreateView inflates the layout and binds the list
 * that onCreate started empty. onViewCreated then starts a background load on a single-thread
 * executor, and the load's onPostExecute rebuilds the adapter. getView records each position's
 * item, icon view and name view in mapItemImage, and the scroll callbacks read that map to queue
 * thumbnail tasks that share bitmaps through mapImagePathBitMap. onDestroy stops both executors.
 */
package ixdeno.client.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ixdeno.client.R;
import ixdeno.client.breezit.listeners.ShareFilesSelectedInfoImpl;
import ixdeno.client.breezit.model.Child;
import ixdeno.client.log.Log;
import ixdeno.client.utils.BitmapCache;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShareFiles_VideosFragment extends Fragment
{
	/**
	 * Replaced as a whole by the background load. Each adapter wraps whichever list is current
	 * when notifyDataSetChanged runs.
	 */
	private List<Child>children;
	private View rootView;
	private ListView lv;
	
	/**
	 * One thread runs the video-list loads in order, so a second load waits for the first. The
	 * field is typed as Executor, so onDestroy checks and casts before shutting it down.
	 */
	Executor fragmentExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Fair queue of at most 1000 waiting thumbnail tasks. The pool grows past 10 threads toward 20
	 * only once this queue is full. Past that, a submission is rejected with
	 * RejectedExecutionException, which the scroll handlers' catch blocks absorb.
	 */
	ArrayBlockingQueue<Runnable> tasksQueueLoadImage = new ArrayBlockingQueue<Runnable>(1000, true);
	private final ExecutorService loadImageExecutor = new ThreadPoolExecutor(10, 20, 0L, TimeUnit.MILLISECONDS, tasksQueueLoadImage);

	/**
	 * Maps a list position to {Child, ImageView, TextView} from that row's last bind. Entries are
	 * overwritten on rebind and never removed. Hashtable synchronises each call.
	 */
	private Hashtable<Integer, Object[]> mapItemImage = new Hashtable<Integer, Object[]>();
	/**
	 * Bitmaps are shared by path across pool threads, and LruCache synchronises each call. Only
	 * non-null bitmaps are stored, so a failed thumbnail is tried again on the next load.
	 */
	private BitmapCache mapImagePathBitMap = new BitmapCache();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_VideosFragment -> onCreate called");
			// Starting with an empty list lets onCreateView bind an adapter before the videos have
			// loaded.
			children = new ArrayList<Child>();
		}
		catch(Exception e)
		{
			Log.logException(e);
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_VideosFragment -> onCreate -> Exception: " + e.getMessage());
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(fragmentExecutor instanceof ExecutorService)
			((ExecutorService)fragmentExecutor).shutdownNow();
		// shutdownNow interrupts running thumbnail tasks and drops queued ones. Any later
		// executeOnExecutor on this pool is rejected.
		loadImageExecutor.shutdownNow();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_VideosFragment -> onCreateView called");
			rootView = inflater.inflate(R.layout.sharefiles_sender_videos_tab_view, container, false);
			// Binds the still-empty list so the ListView has an adapter while the load runs.
			notifyDataSetChanged();
			Global.SHAREFILES_VIDEOS_FRAGMENT_INITIATED = true;
		}
		catch(Exception e)
		{
        	Log.logException(e);
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_VideosFragment -> onCreateView -> Exception: " + e.getMessage());
		}

		// Null if inflation threw, since the exception is only logged.
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		try
		{
			super.onViewCreated(view, savedInstanceState);
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_VideosFragment -> onViewCreated called");
			// Started here rather than in onCreate because onPostExecute needs rootView to find
			// the ListView.
			checkAndLoadVideosAsync();
		}
		catch(Exception e)
		{
        	Log.logException(e);
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_VideosFragment -> onViewCreated -> Exception: " + e.getMessage());
		}
	}

	private void checkAndLoadVideosAsync()
	{
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {}

			@Override
			protected Void doInBackground(Void... params)
			{
		    	try
		    	{
		    		long st = System.currentTimeMillis();
		    		// On an exception, children keeps its previous list and the rebuild shows that
		    		// instead.
		    		children = CommonActivityUtil.SINGLETON.getAllVideosFromDevice(getActivity());
		    		Log.addExtraDebugLogEntryWithSysout("VideosFragment -> getAllApksFromDevice: " + (System.currentTimeMillis() - st) + " ms");
		    	}
		    	catch(Exception e)
		    	{
		        	Log.logException(e);
		    		Log.addExtraDebugLogEntryWithSysout("ShareFiles_VideosFragment -> checkAndLoadVideosAsync -> Exception: " + e.getMessage());
		    	}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread, so rebuilding the adapter here is allowed.
				notifyDataSetChanged();
			}
		}.executeOnExecutor(fragmentExecutor);

   		return;
	}	
	
	/**
	 * Builds a new adapter on each call instead of notifying the old one. It also makes that
	 * adapter the scroll listener, so thumbnail loading follows the latest list. If rootView is
	 * still null, the resulting exception is only logged.
	 */
	public void notifyDataSetChanged()
	{
    	try
    	{
    		Log.addExtraDebugLogEntryWithSysout("ShareFiles_VideosFragment -> notifyDataSetChanged -> children.size(): " + children.size());
    		long st = System.currentTimeMillis();
	   	    FileArrayAdapter adapter = new FileArrayAdapter(ShareFiles_VideosFragment.this.getActivity(), R.layout.sharefiles_sender_videos_tab_childrow_view, children);
	   	    lv = (ListView)rootView.findViewById(R.id.sharefiles_videos_tab_list);
	   	    lv.setAdapter(adapter);
	   	    lv.setOnScrollListener(adapter);
    		Log.addExtraDebugLogEntryWithSysout("VideosFragment -> notifyFileTabDataSetChanged: " + (System.currentTimeMillis() - st) + " ms");		    	
    	}    	    	
    	catch(Exception e)
    	{
        	Log.logException(e);
    		Log.addExtraDebugLogEntryWithSysout("ShareFiles_VideosFragment -> notifyFileTabDataSetChanged -> Exception: " + e.getMessage());
    	}
       	
   		return;
	}

	/**
	 * One row per Child. It also implements the scroll listener to track the visible range used
	 * for thumbnail loading.
	 */
	private class FileArrayAdapter extends ArrayAdapter<Child>
	implements OnScrollListener
	{
		private Context context;
		private int textViewResourceId;
				
		private List<Child> items;
        /**
         * Stays -1 until the first onScroll; with a visible count of 0 the idle loop then runs
         * zero times.
         */
        int firstVisibleItem = -1, visibleItemCount = 0, totalItemCount = 0;

		FileArrayAdapter(Context context, int textViewResourceId, List<Child> objects)
		{
			super(context, textViewResourceId, objects);
			this.context = context;
			this.textViewResourceId = textViewResourceId;		
			this.items = objects;
		}

		@Override
		public Child getItem(int i)
		{
			 return items.get(i);
		}
		
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = null;
			try
			{
				if (convertView == null)
			    {
			        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        view = vi.inflate(textViewResourceId, null);
				}
				else
					view = convertView;
			    
			    final Child item = items.get(position);
			    if (item != null)
			    {
			    	TextView itemName = (TextView) view.findViewById(R.id.sharefiles_videos_childname);
			        TextView itemSize = (TextView) view.findViewById(R.id.sharefiles_videos_row2);			        
			        // Declared as TextView but cast to CheckBox below, so the layout must supply a
			        // CheckBox here.
			        TextView cb =(TextView) view.findViewById(R.id.sharefiles_videos_checkbox);
			        ImageView imageIconView = (ImageView)view.findViewById(R.id.sharefiles_videos_image_icon);

			        // The placeholder row centres its name with top padding and hides the checkbox
			        // and icon. It returns before mapItemImage is updated, so no thumbnail is ever
			        // requested for it.
			        if(item.getName().equalsIgnoreCase("No files found"))
			        {
			        	if(itemName != null)
			        	{
				        	itemName.setPadding(0, 40, 0, 0);
				        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				        	itemName.setLayoutParams(lp);
				        	itemName.setGravity(Gravity.CENTER);
			        	}
			        	cb.setClickable(false);
			        	cb.setVisibility(View.GONE);
			        	imageIconView.setVisibility(View.GONE);
			        	return view;
			        }
			        else
			        {
						// The generic video icon is set first, which also clears a reused row's
						// old thumbnail, until the loaded bitmap replaces it.
						int resourceID = context.getResources().getIdentifier("drawable/"+"type_video", null, context.getPackageName());
						if(resourceID <= 0)
							imageIconView.setImageDrawable(null);
						else
							imageIconView.setImageDrawable(context.getResources().getDrawable(resourceID));			        	
			        }
			        
					Object[]itemViews = new Object[3];
					itemViews[0] = item;
					itemViews[1] = imageIconView;
					itemViews[2] = itemName;
					
					// The scroll handlers look up rows here by position to start thumbnail tasks.
					mapItemImage.put(position, itemViews);

					if(itemName != null)
						itemName.setText(item.getName());

					if(itemName != null)
					{		
				        String dateTime = CommonActivityUtil.SINGLETON.getSpecifiedDateFormatFromMillis(item.getLastModified(), Global.DATE_DISPLAY_FORMAT);
				        // Size and formatted last-modified date share one line, separated by a
				        // space.
				        itemSize.setText(item.getFileSize() + " " + dateTime);
					}
			        // Checked state comes from the global map keyed by path, so it survives row
			        // reuse and adapter rebuilds.
			        boolean selected = Global.selectedPathsToSendShareFilesAL.containsKey(item.getPath());
			        item.setChecked(selected);
			        ((CheckBox) cb).setChecked(selected);
			        // Set again on every bind so the listener refers to this position's item, not
			        // one from an earlier bind.
			        cb.setOnClickListener(new View.OnClickListener() {  
			            public void onClick(View v)
			            {  
			                CheckBox cb = (CheckBox) v;  
			                item.setChecked(cb.isChecked());
			                if(cb.isChecked())
			                {
			                	Global.SELECTED_ITEM_CNT++;
			                	Global.selectedPathsToSendShareFilesAL.put(item.getPath(), item.getName());
			                }
			                else
			                {
			                	// Clamps at zero: with a count of 0, an uncheck leaves it at 0
			                	// instead of -1.
			                	Global.SELECTED_ITEM_CNT = (Global.SELECTED_ITEM_CNT == 0)? 0 : Global.SELECTED_ITEM_CNT-1;
			                	Global.selectedPathsToSendShareFilesAL.remove(item.getPath());
			                }
			                
			                // Pushes the new count to the selection display after every toggle.
			                ShareFilesSelectedInfoImpl.SINGLETON.updateShareFilesSelectedInfo(Global.SELECTED_ITEM_CNT);
			            }  
			        });
			    }
			    
		        return view;
			}
	    	catch(Exception e)
	    	{
	        	Log.logException(e);
	    		Log.addExtraDebugLogEntryWithSysout("ShareFiles_VideosFragment -> getView() -> Exception: " + e.getMessage());
	    		return view;
	    	}
		}
		
	    @Override  
	    public int getViewTypeCount()
	    {
			// Gives each position its own view type, since getItemViewType returns the position,
			// so ListView never hands one row's view to another position. With 25 items there are
			// 25 types and position 7 has type 7. An empty list still reports 1, because the count
			// must be at least one.
			return (items.size() > 0)? getCount() : 1;
	    }

		private void loadThumbnailsAsyncTask_ThreadPoolExecutor(Child item, ImageView imageDir, TextView itemNameView)
		{
			LoadThumbnailsAsyncTask task = new LoadThumbnailsAsyncTask(item, imageDir, itemNameView);
			StartAsyncTaskInParallel(task);
		}

		private Bitmap checkAndCreateVideoThumbnail(String videoPath) {
			Bitmap bm = null;
			try {
				// Yields null when no frame can be read; thrown exceptions are printed and also
				// give null.
				bm = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return bm;
		}

		private class LoadThumbnailsAsyncTask extends AsyncTask<Void, Void, Bitmap>
		{
			Child item;
			ImageView imageDirOrFile;
			TextView itemNameView;

			LoadThumbnailsAsyncTask(Child item, ImageView imageDirOrFile, TextView itemNameView)
			{
				this.item = item;
				this.imageDirOrFile = imageDirOrFile;
				this.itemNameView = itemNameView;
			}

			@Override
			protected Bitmap doInBackground(Void... params)
			{
				try
				{
					String path = item.getPath();
					if(path == null)
						return null;
					File tempPath = new File(path);
					if(!tempPath.exists() || tempPath.length()<=0)
						return null;
					if(tempPath.isFile() && (path.toLowerCase().endsWith(".mp4") || path.toLowerCase().endsWith(".3gp") || path.toLowerCase().endsWith(".avi") || path.toLowerCase().endsWith(".flv") || path.toLowerCase().endsWith(".wmv") || path.toLowerCase().endsWith(".mkv")))
					{
						/*
						 * Check whether or not the image is already existing in the mapImagePathBitMap,
						 * then re-use the existing bitmap instead of creating it again...
						 */
						if(mapImagePathBitMap.containsKey(path))
							return mapImagePathBitMap.get(path);
						else
						{
							Bitmap bm = null;
							try
							{
								bm = checkAndCreateVideoThumbnail(path);
								if(bm != null)
									mapImagePathBitMap.put(path, bm);
							}
							catch(Exception e)
							{
								bm = null;
							}

							// A null result is not cached, so the next scroll tries this file
							// again.
							return bm;
						}
					}
					else
						return null;						
				}
				catch(Exception e)
				{
					System.out.println("ShareFiles_VideosFragment -> LoadThumbnailsAsyncTask: " + e.getMessage());
				}

				return null;	
			}

			@Override
			protected void onPreExecute() {}

			@Override
			protected void onPostExecute(Bitmap bm) {
				if(bm!=null)
					imageDirOrFile.setImageBitmap(bm);

				return;
			}
		}
		
		private void StartAsyncTaskInParallel(LoadThumbnailsAsyncTask task)
		{
			// From API 11 on, tasks go to the shared pool so many thumbnails decode at once; older
			// versions use AsyncTask's default execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(loadImageExecutor);
			else
				task.execute();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			try
			{
				this.firstVisibleItem = firstVisibleItem;
		        this.visibleItemCount = visibleItemCount;
		        this.totalItemCount = totalItemCount;
		        if(firstVisibleItem != 0)
		        	return;

				final int len = firstVisibleItem + visibleItemCount;
				for (int j = firstVisibleItem; j < len; j++)
				{
					Object[]itemViews = mapItemImage.get(j);
					if(itemViews != null && itemViews.length >= 2 && itemViews[0] != null && itemViews[1] != null)
						loadThumbnailsAsyncTask_ThreadPoolExecutor((Child)itemViews[0], (ImageView)itemViews[1], (TextView)itemViews[2]);			
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fling and touch scrolling queue nothing, so no tasks pile up while the list moves.
			if (scrollState == OnScrollListener.SCROLL_STATE_FLING)
			{
			}
			else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			{
			}
			else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
			{
				try
				{
					// Uses the range from the last onScroll. With first 40 and count 6, positions
					// 40 to 45 are queued, each only if getView has recorded it.
					final int len = firstVisibleItem + visibleItemCount;
					for (int j = firstVisibleItem; j < len; j++)
					{
						Object[]itemViews = mapItemImage.get(j);
						if(itemViews != null && itemViews.length >= 2 && itemViews[0] != null && itemViews[1] != null)
							loadThumbnailsAsyncTask_ThreadPoolExecutor((Child)itemViews[0], (ImageView)itemViews[1], (TextView)itemViews[2]);			
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
		    }
		}

		@Override
		public int getItemViewType(int position) {
		    // Paired with getViewTypeCount, so a position is its own type and row views are not
		    // shared between positions.
		    return position;
		}
	}
}
