/*
 * Binds device entries to rows that show an icon chosen by drawable name, the device name with its
 * connection type, and a checkbox. Each row view is tagged with its device, and ticking the
 * checkbox writes the checked state back into that device.
 */
package ixdeno.client.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ixdeno.client.R;

import java.util.List;

public class DeviceArrayAdapter extends ArrayAdapter<DevicesItem>{

	private Context context;
	private int id;
	private List<DevicesItem> items;
	
	public DeviceArrayAdapter(Context context, int textViewResourceId,
			List<DevicesItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		id = textViewResourceId;
		items = objects;
	}
	
	public DevicesItem getItem(int i)
	{
		return items.get(i);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

		View listItemView = convertView;
		// Reuses a recycled view only if its tag is this very device instance; any other view is
		// discarded and a fresh one inflated, so rows never share views between devices.
		if (listItemView == null || listItemView.getTag() != items.get(position)) {
			LayoutInflater vi  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listItemView = vi.inflate(id, null);
		}

		final DevicesItem device = items.get(position);
		listItemView.setTag(device);
		if (device != null) {
			TextView deviceName = (TextView) listItemView.findViewById(R.id.deviceName);
			CheckBox deviceCheckBox = (CheckBox) listItemView.findViewById(R.id.device_checkbox);
			ImageView ivExtension = (ImageView) listItemView.findViewById(R.id.image_icon);
			
			String uri =  "drawable/" + device.getImage();
			// Resolves the device's image name to a drawable id; 0 for an unknown name clears the
			// icon.
			int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
			
			if(imageResource <= 0)
				ivExtension.setImageDrawable(null);
			else
				ivExtension.setImageDrawable(context.getResources().getDrawable(imageResource));

			if(deviceName != null)
			{
				// Shown as the name plus the connection type in parentheses, e.g. "Laptop (WiFi)".
				deviceName.setText(device.getDeviceName() + " ("+ device.getConnectionType()+")");
			}
			if(deviceCheckBox != null)
			{
				deviceCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox chkBox = (CheckBox)v;
						device.setCheckedStatus(chkBox.isChecked());
					}
				});
			}
		}
		return listItemView;
	}
	
	@Override
	public int getViewTypeCount() {
		// A single view type; getView only reuses a row view that was bound to the same device.
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
}
