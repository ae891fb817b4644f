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
import ixdeno.client.preview.MimeTypes;
import ixdeno.client.utils.Util;

import java.util.List;

/**
 * Keeps the list passed in, not a copy. The same list backs the ArrayAdapter.
 */
public class DeviceExplorerArrayAdapter extends ArrayAdapter<DeviceExplorerItem> {

	  private Context context;
	  private int id;
	  private List<DeviceExplorerItem> items ;

	  public DeviceExplorerArrayAdapter(Context context, int textViewResourceId,
	      List<DeviceExplorerItem> objects) {
	    super(context, textViewResourceId, objects);
	    this.context = context;
	    this.id = textViewResourceId;
	    this.items = objects;
	  }
	  @Override
	  public DeviceExplorerItem getItem(int i)
	  {
	   return items.get(i);
	  }

	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
		  View view = convertView;
		  try{
		  if(view == null){
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so layout params on the row's root are not applied.
				view = vi.inflate(id, null);
			  }
		  final DeviceExplorerItem item = items.get(position);
		  if (item != null) {
			
			  TextView textViewFileName = (TextView) view.findViewById(R.id.fileFolderName);
			  CheckBox deviceExplorerCheckBox = (CheckBox) view.findViewById(R.id.device_explorer_checkbox);
			  ImageView image = (ImageView) view.findViewById(R.id.image_icon);
			
			  String uriM = "drawable/type_unknown";
			  String uncPath = item.getUncPath();
			  String realPath = item.getRealPath();
			  // Drives get the drive icon only when the OS name contains "windows", otherwise the
			  // directory icon. Files are chosen by extension, and folders always get the
			  // directory icon.
			  if(item.isDrive()) {
				 if(item.getOS().toLowerCase().contains("windows")) {
					 uriM = "drawable/drive_icon";
				 }else { // for other OS we can put directory icon
					 uriM = "drawable/directory_icon";
				 }
			  }else if(item.isFile()){ // for file we can select icon from collection of images
				  if(realPath != null)
					  uriM = getURIForFileName(realPath);
			  }else {
				  uriM = "drawable/directory_icon";
			  }
			  int imageResourceM = context.getResources().getIdentifier(uriM, null, context.getPackageName());
			  // getIdentifier returns 0 when no drawable has that name.
			  if(imageResourceM <= 0) // could not find a image resource then set image view empty
				  image.setImageDrawable(null);
			  else
				  image.setImageDrawable(context.getResources().getDrawable(imageResourceM));
			  
			  if (textViewFileName != null)
				  textViewFileName.setText(uncPath);
			  
			  if(deviceExplorerCheckBox != null) {
				  // Set on every bind, so a recycled checkbox writes to the item now shown, not
				  // the earlier one.
				  deviceExplorerCheckBox.setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View selectedView){
						CheckBox chk = (CheckBox) selectedView;
						item.setCheckedStatus(chk.isChecked());
					  } 
				  });
			 }
		  }
	  }catch(Exception e){
		e.printStackTrace();
	  }
	  return view;
	  }	
	 
	  /**
	   * Falls back to type_unknown when there is no extension, the extension is unknown, or the
	   * lookup throws.
	   */
	  private String getURIForFileName(String File) {
		  String URI_M = "drawable/type_unknown";
		  // add icon
			  try
	          {
	           String ext = Util.getFileExtension(File);
	           
	           if(ext.trim().length()>0){
	        	   String iconRes = MimeTypes.getIconForExt(ext.toLowerCase());
	                if (iconRes != null)
	                {
	                	URI_M = "drawable/"+iconRes;
	                }
	           }
	          }catch(Exception ex) {
	        	  
	          }
			  
			  return URI_M;
	}  
	  
	  /**
	   * Each row is its own view type, so a recycled view is only handed back for the same
	   * position. An empty list still reports the minimum of 1.
	   */
	  @Override
	  public int getViewTypeCount() {
	    return items.size() > 0 ? getCount() : 1;
	  }

	  @Override
	  public int getItemViewType(int position) {
	    return position;
	  }

	} //End of DeviceExplorerArrayAdapter
