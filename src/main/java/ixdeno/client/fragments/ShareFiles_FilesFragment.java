/*
 * Shows the Files tab of the share screen: it only inflates its layout and records in Global that
 * the tab's view exists, with no list or selection logic of its own.
 */
package ixdeno.client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ixdeno.client.R;
import ixdeno.client.utils.Global;

public class ShareFiles_FilesFragment extends Fragment {
	
	private View rootView;
		
	public ShareFiles_FilesFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			  	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		try {						
	        rootView = inflater.inflate(R.layout.sharefiles_sender_files_tab_view, container, false);	        	                     
	        
	        // Set only when inflation did not throw.
	        Global.SHAREFILES_FILES_FRAGMENT_INITIATED = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return rootView;
    }
}
