/*
 * Lists audio files found on the device in a checkable ListView for sending. The fragment binds an
 * empty list when its view is inflated. onViewCreated then loads the audio list through
 * CommonActivityUtil on the fragment's single-thread executor and rebinds a new adapter in
 * onPostExecute. Each row shows the track's album art when its content URI can be opened, or
 * otherwise the bundled music drawable. Checks are stored in the shared Global selection map and
 * counter, and each toggle is reported to ShareFilesSelectedInfoImpl.
 */
package ixdeno.client.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareFiles_MusicFragment extends Fragment {

	View rootView;
	ListView lv;
	/**
	 * Empty after onCreate. The background load assigns a new list, which onPostExecute then
	 * binds.
	 */
	private List<Child> children;
	/**
	 * A single worker, so this fragment's load tasks never run at the same time.
	 */
	Executor fragmentExecutor = Executors.newSingleThreadExecutor();	
	
	public ShareFiles_MusicFragment() {	
		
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
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		try {						
	        rootView = inflater.inflate(R.layout.sharefiles_sender_music_tab_view, container, false);	        	                     
	        
	        // Gives the ListView an adapter over the empty list before the audio scan completes.
	        this.notifyDataSetChanged();
	        
	        // Skipped only if inflation throws, because the bind step catches its own errors.
	        Global.SHAREFILES_MUSIC_FRAGMENT_INITIATED = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return rootView;
    }
	
	/**
	 * Shuts the executor down before the base teardown, so no later load task can be queued during
	 * destruction.
	 */
	@Override
	public void onDestroy() {
		((ExecutorService) fragmentExecutor).shutdown();
		super.onDestroy();
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			super.onViewCreated(view, savedInstanceState);
			this.checkAndLoadMusicAsync();
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void checkAndLoadMusicAsync() {
    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {    		
            @Override
            protected void onPreExecute() {
            }
                 
            @Override
            protected Void doInBackground(Void... unused) {
            	try {
        			long startTime = System.currentTimeMillis();
        			
	            	// Runs off the main thread. The list it returns is read only on the main
	            	// thread, in onPostExecute.
	            	children = CommonActivityUtil.SINGLETON.getAllAudioFromDevice(getActivity());
	            	
	            	long endTime = System.currentTimeMillis();
	 	    		System.out.println("MusicFragment -> getAllAudioFromDevice: " +(endTime-startTime) + " ms");	            	
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
                return null;
            }
             
            @Override
            protected void onPostExecute(Void unused) {
              // Back on the main thread, the loaded list is bound through a new adapter.
              notifyDataSetChanged();
            }
    	};
    	
    	task.executeOnExecutor(fragmentExecutor);
    }
	
	/**
	 * Creates a fresh adapter rather than notifying the old one, so the newly assigned list object
	 * is shown. Failures are printed, not rethrown.
	 */
	public void notifyDataSetChanged(){
		try {
			long startTime = System.currentTimeMillis();
			
			FileArrayAdapter adp = new FileArrayAdapter(getActivity(), R.layout.sharefiles_sender_music_tab_childrow_view, children);
			lv = (ListView) rootView.findViewById(R.id.sharefiles_music_tab_list);
			lv.setAdapter(adp);
			
			long endTime = System.currentTimeMillis();
 	    	System.out.println("MusicFragment -> notifyDataSetChanged: " +(endTime-startTime) + " ms");
		} catch (Exception  e) {
			System.out.println("ShareFiles_MusicFragment -> notifyFileTabDataSetChanged: " + e.getMessage());			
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
			// Each row gets a separate view type, equal to its position, so recycled rows stay
			// with their own position. An empty list still reports 1 type.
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
					final TextView childname = (TextView) view.findViewById(R.id.sharefiles_music_childname);
					final TextView row2 = (TextView) view.findViewById(R.id.sharefiles_music_row2);
					final TextView checkBox = (TextView) view.findViewById(R.id.sharefiles_music_checkbox);
					final ImageView image = (ImageView) view.findViewById(R.id.sharefiles_music_image_icon);
					
					// The "No files found" placeholder, in any letter case, gets centered text
					// with 40 px top padding and no checkbox or icon, and returns early.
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
								
					// Album art is decoded from the Child's content URI through the
					// ContentResolver. If the URI is null or cannot be opened, the
					// drawable/type_music resource is used instead.
					Uri albumArtURI = child.getAlbumArtURI();
					Drawable drawable = null;
					
					if (albumArtURI != null) {
						try {
							InputStream inputStream =  context.getContentResolver().openInputStream(albumArtURI);
							// The finally block closes the stream whether or not decoding worked.
							// An IOException from close is ignored.
							try {
								drawable = Drawable.createFromStream(inputStream, albumArtURI.toString());
							} finally {
								try {
									inputStream.close();
								} catch (IOException ignored) {
								}
							}
						} catch (FileNotFoundException fne) {
							// Only FileNotFoundException leads to this fallback. getIdentifier
							// returns 0 when the named resource is absent, which leaves the icon
							// null.
							int resId = context.getResources().getIdentifier("drawable/type_music", null, context.getPackageName());
							if (resId > 0) {						
								drawable = context.getResources().getDrawable(resId);						
							} else {
								drawable = null;
							}
						}
					} else {				
						int resId = context.getResources().getIdentifier("drawable/type_music", null, context.getPackageName());
							if (resId > 0) {						
								drawable = context.getResources().getDrawable(resId);						
							} else {
								drawable = null;
							}
					}					
					
					// A null drawable clears the image, so no earlier artwork remains on the row.
					image.setImageDrawable(drawable);	
								
					if (childname != null) {
						childname.setText(child.getName());
					}
					
					if (childname != null) {
						String formattedDate = CommonActivityUtil.SINGLETON.getSpecifiedDateFormatFromMillis(child.getLastModified(), Global.DATE_DISPLAY_FORMAT);
						row2.setText(child.getFileSize() + " " +formattedDate);
					}
					
					
					// The checkbox state is read from the global map by path, so it matches
					// selections kept across adapter rebuilds.
					boolean selected = Global.selectedPathsToSendShareFilesAL.containsKey(child.getPath());
					child.setChecked(selected);
					((CheckBox) checkBox).setChecked(selected);
					
					// A new listener is set on every bind and captures the Child for this
					// position.
					checkBox.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View view) {
					    	CheckBox checkBox = (CheckBox) view;
					    	child.setChecked(checkBox.isChecked());
					        
					        if(checkBox.isChecked()){				        	
					        	Global.SELECTED_ITEM_CNT++;
					        	// Stores the path with its plain display name. The counter rises
					        	// on each check.
					        	Global.selectedPathsToSendShareFilesAL.put(child.getPath(), child.getName());   
					        } else {
					        	// The decrement stops at zero: 1 becomes 0, and 0 stays 0.
					        	Global.SELECTED_ITEM_CNT = Global.SELECTED_ITEM_CNT == 0 ? 0 : Global.SELECTED_ITEM_CNT - 1;
					        	Global.selectedPathsToSendShareFilesAL.remove(child.getPath());
					        }					
					        
					        // Sends the new total to the shared selection listener after every
					        // toggle.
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
