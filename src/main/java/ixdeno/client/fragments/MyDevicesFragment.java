package ixdeno.client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ixdeno.client.R;
import ixdeno.client.utils.Global;

/**
 * The "My Devices" tab. LaunchActivity binds and fills its views (initMyDevicesView) once
 * Global.MYDEVICES_FRAGMENT_INITIATED says the view exists.
 */
public class MyDevicesFragment extends Fragment {

	public MyDevicesFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to container itself.
		return inflater.inflate(R.layout.fragment_mydevices, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Global.MYDEVICES_FRAGMENT_INITIATED = true;
	}
}
