/*
 * Binds a list of ContactsItem entries to inflated row views showing name, number, e-mail, a
 * checkbox and a fixed contact icon. The list handed to the constructor is kept and read directly
 * by getItem and getView, so changes to it show up once the adapter is notified. Ticking a row's
 * checkbox writes the checked state straight back into that row's item. A row whose name is "No
 * files found" is laid out as a centred message, with the checkbox and icon hidden.
 */
package ixdeno.client.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ixdeno.client.R;
import ixdeno.client.preview.MimeTypes;
import ixdeno.client.utils.Util;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContactsArrayAdapter extends ArrayAdapter<ContactsItem>{

	private Context c;
	/**
	 * Layout resource inflated for each new row; it must contain the contactview_cb and
	 * contactview_icon views, since getView uses both without null checks.
	 */
	private int id;
	/**
	 * Same list that was passed to the superclass; getItem and getView index into it directly.
	 */
	private List<ContactsItem> items;

	ArrayBlockingQueue<Runnable> tasksQueueLoadImage = new ArrayBlockingQueue<Runnable>(1000, true);
	public final ExecutorService loadImageExecutor = new ThreadPoolExecutor(10, 20, 0, TimeUnit.MILLISECONDS, tasksQueueLoadImage);  

	ArrayBlockingQueue<Runnable> tasksQueueCreateImage = new ArrayBlockingQueue<Runnable>(20000, true);
	public final ExecutorService createImageExecutor = new ThreadPoolExecutor(10, 20, 0, TimeUnit.MILLISECONDS, tasksQueueCreateImage);

	private Hashtable<Integer, Object[]> mapItemImage = new Hashtable<Integer, Object[]>();
	private Hashtable<String, Bitmap> mapImagePathBitMap = new Hashtable<String, Bitmap>();


	public ContactsArrayAdapter(Context context, int textViewResourceId, List<ContactsItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
	}

	public ContactsItem getItem(int i)
	{
		return items.get(i);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// Inflates with no parent, so the layout root's own layout parameters are not applied by
		// the list.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}

		final ContactsItem item = items.get(position);
		if (item != null) {
			TextView contactName = (TextView) v.findViewById(R.id.contactview_name);
			TextView contactNumber = (TextView) v.findViewById(R.id.contactview_number);
			TextView contactEmail = (TextView) v.findViewById(R.id.contactview_email);
			CheckBox cb = (CheckBox) v.findViewById(R.id.contactview_cb);
			ImageView iv = (ImageView) v.findViewById(R.id.contactview_icon);
			String uri =  "drawable/" + "type_contact";
			// Looks up the contact icon by resource name at run time; getIdentifier returns 0 when
			// no such drawable exists, which clears the icon instead of failing.
			int imageResource = c.getResources().getIdentifier(uri, null, c.getPackageName());

			if(imageResource <= 0)
				iv.setImageDrawable(null);
			else
				iv.setImageDrawable(c.getResources().getDrawable(imageResource));

			Object objectsToSet[] = new Object[3];
			objectsToSet[0] = item;
			objectsToSet[1] = iv;
			objectsToSet[2] = contactName;

			mapItemImage.put(position, objectsToSet);

			// Placeholder row, matched ignoring case. Its name is pushed down 40 pixels, stretched
			// to full width and centred. The hidden checkbox and icon are not restored elsewhere,
			// which holds because a recycled view only returns to its own position.
			if(item.getName().equalsIgnoreCase("No files found"))
			{
				if(contactName != null)
				{
					contactName.setPadding(0, 40, 0, 0);
					contactName.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					contactName.setGravity(Gravity.CENTER);
				}

				cb.setClickable(false);
				cb.setVisibility(View.GONE);
				iv.setVisibility(View.GONE);
			}

			if(contactName != null)
			{
				contactName.setText(item.getName());
			}
			if(contactNumber != null)
			{
				contactNumber.setText(item.getContactNo());
			}
			if(contactEmail != null)
			{
				contactEmail.setText(item.getEmailAddress());
			}

			// Replaces any earlier listener on a reused view, so a click updates the item at this
			// position.
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox chkBox = (CheckBox)v;
					item.setCheckedStatus(chkBox.isChecked());
				}
			});
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		// Pairs with getItemViewType: every position is its own view type, so a recycled view only
		// comes back to the row that built it. An empty list still reports the minimum of 1.
		return items.size() > 0 ? getCount() : 1;
	}

	private String getURIForFilePath(String fileToPush)
	{
		String uri = null;
		try
		{
			File f = new File(fileToPush);

			if(f.isFile())
			{
				String fileExtension = Util.getFileExtension(f);
				if(fileExtension.trim().length() > 0)
				{
					String imageResourceName = MimeTypes.getIconForExt(fileExtension.toLowerCase());
					if (imageResourceName != null)
						uri =  "drawable/" + imageResourceName;
					else
						uri =  "drawable/" + "type_unknown";
				}
				else
					uri =  "drawable/" + "type_unknown";
			}
			else
				uri =  "drawable/" + "directory_icon";
		}
		catch(Exception ex)
		{
			uri =  "drawable/" + "type_unknown";
		}

		return uri;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}



}
