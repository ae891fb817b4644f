/*
 * Lists the APKs found on the device in a checkable ListView so the user can pick apps to send.
 * When the view is inflated, the fragment first binds the empty list created in onCreate.
 * onViewCreated then starts an AsyncTask on the fragment's own single-thread executor; the task
 * fetches the APK list through CommonActivityUtil and, back on the main thread, binds a fresh
 * adapter to it. Selection is kept in Global.selectedPathsToSendShareFilesAL, keyed by file path,
 * and in Global.SELECTED_ITEM_CNT, not in the fragment. The other share tabs use the same map and
 * counter, and each toggle is reported to ShareFilesSelectedInfoImpl.
 */
package ixdeno.client.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareFiles_AppsFragment extends Fragment {

	private View rootView;
	private ListView lv;
	/**
	 * Starts as an empty list from onCreate and is replaced as a whole by the background load. If
	 * that load throws, the earlier list stays in place and is bound again.
	 */
	private List<Child> children;
	/**
	 * A single-thread executor, so load tasks queued by this fragment run one after another
	 * instead of on the shared AsyncTask pool. onDestroy shuts it down.
	 */
	Executor fragmentExecutor = Executors.newSingleThreadExecutor();
	
	public ShareFiles_AppsFragment(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);	
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_AppsFragment -> onCreate called");
			children = new ArrayList<Child>();
		} catch (Exception e) {
			Log.logException(e);
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_AppsFragment -> onCreate -> Exception: " + e.getMessage());
		}		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		try {
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_AppsFragment -> onCreateView called");
						
	        rootView = inflater.inflate(R.layout.sharefiles_sender_apps_tab_view, container, false);
	              
	        // Binds the still-empty list so the ListView already has an adapter while the APK scan
	        // runs.
	        this.notifyDataSetChanged();
	        
	        // Reached only when inflation succeeds, because notifyDataSetChanged catches its own
	        // exceptions.
	        Global.SHAREFILES_APPS_FRAGMENT_INITIATED = true;
		} catch (Exception e) {
			Log.logException(e);
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_AppsFragment -> onCreateView -> Exception: " + e.getMessage());
		}
        return rootView;
    }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			super.onViewCreated(view, savedInstanceState);
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_AppsFragment -> onViewCreated called");
			this.checkAndLoadAppsAsync();
			
		} catch (Exception e) {
			Log.logException(e);
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_AppsFragment -> onViewCreated -> Exception: " + e.getMessage());
		}		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The field is typed as a plain Executor, so the instanceof check guards the cast.
		// shutdown refuses new tasks but lets a scan that is already running finish.
		if (fragmentExecutor instanceof ExecutorService) {
			((ExecutorService) fragmentExecutor).shutdown();
		}
	}
	
	private void checkAndLoadAppsAsync() {
    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {    		
            @Override
            protected void onPreExecute() {
            }
                 
            @Override
            protected Void doInBackground(Void... unused) {
            	try {
        			long startTime = System.currentTimeMillis();
        			
	            	// Assigns the field from the worker thread. The main thread reads the new list
	            	// only in onPostExecute, after this method has returned.
	            	children = CommonActivityUtil.SINGLETON.getAllApksFromDevice(getActivity());
	            	
	            	long endTime = System.currentTimeMillis();
	 	    		Log.addExtraDebugLogEntryWithSysout("AppsFragment -> getAllApksFromDevice: " +(endTime-startTime) + " ms");	            	
        		} catch (Exception e) {
        			Log.logException(e);
        			Log.addExtraDebugLogEntryWithSysout("ShareFiles_AppsFragment -> checkAndLoadAppsAsync -> Exception: " + e.getMessage());
        		}
                return null;
            }
             
            @Override
            protected void onPostExecute(Void unused) {
              // Runs on the main thread, so it may rebuild the adapter and touch views.
              notifyDataSetChanged();
            }
    	};
    	
    	task.executeOnExecutor(fragmentExecutor);
    }
	
	/**
	 * Builds a new adapter over the current children list instead of notifying an existing one, so
	 * a replaced list object is picked up. If rootView is null because inflation failed, the
	 * exception is caught and logged.
	 */
	public void notifyDataSetChanged(){
		try {			
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_AppsFragment -> notifyDataSetChanged -> children.size(): " + children.size());
			long startTime = System.currentTimeMillis();
			
			FileArrayAdapter adp = new FileArrayAdapter(getActivity(), R.layout.sharefiles_sender_apps_tab_childrow_view, children);
			lv = (ListView) rootView.findViewById(R.id.sharefiles_apps_tab_list);
			lv.setAdapter(adp);
			
			long endTime = System.currentTimeMillis();
 	    	Log.addExtraDebugLogEntryWithSysout("AppsFragment -> notifyFileTabDataSetChanged: " +(endTime-startTime) + " ms");
		} catch (Exception  e) {
			Log.logException(e);
			Log.addExtraDebugLogEntryWithSysout("ShareFiles_AppsFragment -> notifyFileTabDataSetChanged -> Exception: " + e.getMessage());
		}	
	}
	
	/**
	 * Renders each Child as a row and keeps the row checkbox in step with the global selection
	 * map.
	 */
	private class FileArrayAdapter extends ArrayAdapter<Child> {
		 
		private Context context;
		private int textViewResourceId;
		private List<Child> items;
		 
		FileArrayAdapter(Context context, int textViewResourceId, List<Child> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.textViewResourceId = textViewResourceId;
			this.items = objects;
		}
		 
		@Override
		public Child getItem(int i) {
			return items.get(i);
		}
		 
		@Override
		public int getViewTypeCount() {			
			// Gives every row its own view type, so together with getItemViewType the ListView
			// recycles a row view only into the same position. For example, five APKs give five
			// types and row 3 is type 3. An empty list returns 1 because a ListView needs at least
			// one type.
			return items.size() > 0 ? getCount() : 1;
		}		    
		 
		@Override
		public int getItemViewType(int position) {		    
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View view = convertView;
			try {
				// Inflates a new row only when no recycled view is handed in. The null parent
				// means the row is not attached during inflation.
				if (view == null) {
					LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(textViewResourceId, null);
				}
				final Child child = items.get(position);
				if (child != null) {
					TextView childname = (TextView) view.findViewById(R.id.sharefiles_apps_childname);
					final TextView row2 = (TextView) view.findViewById(R.id.sharefiles_apps_row2);
					final TextView checkBox = (TextView) view.findViewById(R.id.sharefiles_apps_checkbox);
					final ImageView image = (ImageView) view.findViewById(R.id.sharefiles_apps_image_icon);
					
					// A Child named "No files found", in any letter case, is a placeholder row.
					// Its text is centered with 40 px of top padding, the checkbox and icon are
					// hidden, and the method returns before any selection logic runs.
					if (child.getName().equalsIgnoreCase("No files found")) {
						if (childname != null) {
							childname.setPadding(0, 40, 0, 0);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							childname.setLayoutParams(params);
							childname.setGravity(Gravity.CENTER);
						}					
						checkBox.setClickable(false);
						checkBox.setVisibility(View.GONE);
						image.setVisibility(View.GONE);
						return view;
					}
								
					Drawable drawable = null;
					// The icon comes from the Child itself. A null icon clears the ImageView so no
					// earlier image stays on the row.
					drawable = child.getApkIcon();
					
					if (drawable != null) {						
						image.setImageDrawable(drawable);
					} else {
						image.setImageDrawable(null);
					}
								
					if (childname != null) {
						childname.setText(child.getName());
					}
					
					if (childname != null) {
						String formattedDate = CommonActivityUtil.SINGLETON.getSpecifiedDateFormatFromMillis(child.getLastModified(), Global.DATE_DISPLAY_FORMAT);
						row2.setText(child.getFileSize() + " " +formattedDate);
					}
					
					// Checked state comes from the global map keyed by path, not from the Child,
					// so a row shows selections made before the adapter was rebuilt.
					boolean selected = Global.selectedPathsToSendShareFilesAL.containsKey(child.getPath());
					child.setChecked(selected);
					((CheckBox) checkBox).setChecked(selected);
					
					// Each bind sets a new listener that captures this row's Child, replacing any
					// listener from an earlier bind of the same view.
					checkBox.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View view) {
					    	CheckBox checkBox = (CheckBox) view;
					    	child.setChecked(checkBox.isChecked());					        
					        if(checkBox.isChecked()){
					        	Global.SELECTED_ITEM_CNT++;
					        	// The map value is the display name with ".apk" appended, keyed by
					        	// the APK path.
					        	Global.selectedPathsToSendShareFilesAL.put(child.getPath(), child.getName()+".apk");   
					        } else {
					        	// The decrement never goes below zero: a count of 3 becomes 2, and
					        	// a count of 0 stays 0.
					        	Global.SELECTED_ITEM_CNT = Global.SELECTED_ITEM_CNT == 0 ? 0 : Global.SELECTED_ITEM_CNT - 1;
					        	Global.selectedPathsToSendShareFilesAL.remove(child.getPath());
					        }	
					        
					        // Reports the new total so the shared selection summary updates after
					        // every toggle.
					        ShareFilesSelectedInfoImpl.SINGLETON.updateShareFilesSelectedInfo(Global.SELECTED_ITEM_CNT);
					    }
					});					
				}
			} catch (Exception e) {
				Log.logException(e);
				Log.addExtraDebugLogEntryWithSysout("ShareFiles_AppsFragment -> getView() -> Exception: " + e.getMessage());
			}
						
			return view;
		}
	}
}
