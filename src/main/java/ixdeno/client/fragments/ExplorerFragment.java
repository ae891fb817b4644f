package ixdeno.client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ixdeno.client.R;
import ixdeno.client.utils.Global;

/**
 * The "File Manager" tab. LaunchActivity binds and fills its views (initExplorerView) once
 * Global.EXPLORER_FRAGMENT_INITIATED says the view exists.
 */
public class ExplorerFragment extends Fragment {

	public ExplorerFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to container itself.
		return inflater.inflate(R.layout.fragment_explorer, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Global.EXPLORER_FRAGMENT_INITIATED = true;
	}
}
