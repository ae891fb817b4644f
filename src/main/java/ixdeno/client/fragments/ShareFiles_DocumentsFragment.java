/*
 * Lists documents found on the device in a checkable ListView for sending. The fragment binds an
 * empty list when its view is inflated. onViewCreated then loads the documents through
 * CommonActivityUtil on the fragment's single-thread executor and rebinds a new adapter in
 * onPostExecute. Row icons are bundled drawables, looked up by a resource name derived from each
 * file path. Checks go into the shared Global selection map and counter, and each toggle is
 * reported to ShareFilesSelectedInfoImpl.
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
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareFiles_DocumentsFragment extends Fragment {

	View rootView;
	ListView lv;
	private List<Child> children;
	/**
	 * Runs this fragment's load tasks one at a time. It is shut down in onDestroy.
	 */
	Executor fragmentExecutor = Executors.newSingleThreadExecutor();	
	
	public ShareFiles_DocumentsFragment() {
			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);			
			children = new ArrayList<Child>();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onDestroy() {
		// Shuts the executor down after the base teardown. The cast relies on the field still
		// holding the executor created at construction.
		super.onDestroy();
		((ExecutorService) fragmentExecutor).shutdown();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		try {						
	        rootView = inflater.inflate(R.layout.sharefiles_sender_documents_tab_view, container, false);	        	                     
	        
	        // Binds the empty list from onCreate until the background load replaces it.
	        this.notifyDataSetChanged();
	        
	        // Set only if inflation did not throw; notifyDataSetChanged handles its own errors.
	        Global.SHAREFILES_DOCUMENTS_FRAGMENT_INITIATED = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return rootView;
    }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			super.onViewCreated(view, savedInstanceState);
			this.checkAndLoadDocumentsAsync();
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void checkAndLoadDocumentsAsync() {
    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {    		
            @Override
            protected void onPreExecute() {
            }
                 
            @Override
            protected Void doInBackground(Void... unused) {
            	try {
        			long startTime = System.currentTimeMillis();
        			
	            	// Replaces the list from the worker thread. If the call throws, the previous
	            	// list is kept and printed errors are the only trace.
	            	children = CommonActivityUtil.SINGLETON.getAllDocumentsFromDevice(getActivity());
	            	
	            	long endTime = System.currentTimeMillis();
	 	    		System.out.println("DocumentsFragment -> getAllDocumentsFromDevice: " +(endTime-startTime) + " ms");	            	
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
                return null;
            }
             
            @Override
            protected void onPostExecute(Void unused) {
              // Rebinds on the main thread once the load has finished.
              notifyDataSetChanged();
            }
    	};
    	
    	task.executeOnExecutor(fragmentExecutor);
    }
	
	/**
	 * Attaches a brand-new adapter over the current list each time it is called. A null rootView
	 * or a missing ListView ends up in the catch, which prints the message.
	 */
	public void notifyDataSetChanged(){
		try {
			long startTime = System.currentTimeMillis();
			
			FileArrayAdapter adp = new FileArrayAdapter(getActivity(), R.layout.sharefiles_sender_documents_tab_childrow_view, children);
			lv = (ListView) rootView.findViewById(R.id.sharefiles_documents_tab_list);
			lv.setAdapter(adp);
			
			long endTime = System.currentTimeMillis();
 	    	System.out.println("DocumentsFragment -> notifyDataSetChanged: " +(endTime-startTime) + " ms");
		} catch (Exception  e) {
			System.out.println("ShareFiles_DocumentsFragment -> notifyFileTabDataSetChanged: " + e.getMessage());			
		}	
	}
	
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
			// One view type per row, so a recycled view only returns to its own position. An empty
			// list reports 1, since a ListView needs at least one type.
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
				if (view == null) {
					LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(textViewResourceId, null);
				}
				final Child child = items.get(position);
				if (child != null) {
					final TextView childname = (TextView) view.findViewById(R.id.sharefiles_documents_childname);
					final TextView row2 = (TextView) view.findViewById(R.id.sharefiles_documents_row2);
					final TextView checkBox = (TextView) view.findViewById(R.id.sharefiles_documents_checkbox);
					final ImageView image = (ImageView) view.findViewById(R.id.sharefiles_documents_image_icon);
					
					// The placeholder row, matched case-insensitively, gets centered text and no
					// checkbox or icon, and skips selection handling.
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
								
					// Uses the resource name "drawable/type_unknown" when the Child has no path.
					// Otherwise the name comes from getURIForFilePath.
					String drawableURIs = "drawable/type_unknown";					
					String filePath = child.getPath();
					if (filePath != null) {						
						drawableURIs = CommonActivityUtil.SINGLETON.getURIForFilePath(filePath);
					}
					Drawable drawable;
					// getIdentifier resolves the name at runtime in this app's package and returns
					// 0 when no such resource exists. That case leaves the icon empty.
					int resId = context.getResources().getIdentifier(drawableURIs, null, context.getPackageName());
					if (resId > 0) {						
						drawable = context.getResources().getDrawable(resId);						
					} else {
						drawable = null;
					}
					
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
					
					// The checkbox reflects whether this path is already in the global map,
					// whichever tab or bind put it there.
					boolean selected = Global.selectedPathsToSendShareFilesAL.containsKey(child.getPath());
					child.setChecked(selected);
					((CheckBox) checkBox).setChecked(selected);
					
					// The listener is replaced on every bind and captures the Child shown at this
					// position.
					checkBox.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View view) {
					    	CheckBox checkBox = (CheckBox) view;
					    	child.setChecked(checkBox.isChecked());
					    	
					        if(checkBox.isChecked()){
					        	// Counts a path only if it is not yet selected. A check on a path
					        	// already in the map leaves the total unchanged: a count of 2 with
					        	// the path present stays 2.
					        	if (!Global.selectedPathsToSendShareFilesAL.containsKey(child.getPath())) {
					        		Global.SELECTED_ITEM_CNT++;
					        	}
					        	// The value is the plain display name, with no extension added.
					        	Global.selectedPathsToSendShareFilesAL.put(child.getPath(), child.getName());   
					        } else {
					        	// The count is floored at zero, so unchecking when it is 0 leaves
					        	// it at 0.
					        	Global.SELECTED_ITEM_CNT = Global.SELECTED_ITEM_CNT == 0 ? 0 : Global.SELECTED_ITEM_CNT - 1;
					        	Global.selectedPathsToSendShareFilesAL.remove(child.getPath());
					        }	
					        
					        // Pushes the updated total to the shared selection listener.
					        ShareFilesSelectedInfoImpl.SINGLETON.updateShareFilesSelectedInfo(Global.SELECTED_ITEM_CNT);
					    }
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
						
			return view;
		}
	}
}
