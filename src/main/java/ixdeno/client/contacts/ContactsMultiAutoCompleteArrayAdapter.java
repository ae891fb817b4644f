/*
 * Feeds contact suggestions to an auto-complete text field, showing name, number and e-mail for
 * each match. The constructor copies the given contacts into both the instance's shown list and
 * the static full list, so the most recently built adapter supplies the search pool for every
 * instance. The filter searches that full list on a worker thread, then on the UI thread replaces
 * the shown list with the matches. getCount, getItem and getView all read the shown list rather
 * than the list given to the superclass.
 */
package ixdeno.client.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import ixdeno.client.R;
import ixdeno.client.log.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactsMultiAutoCompleteArrayAdapter extends ArrayAdapter<ContactsItem>{

	private Context c;
	private int id;
	/**
	 * Static, so it is shared by every instance and replaced on each constructor call.
	 */
	private static List<ContactsItem> fullList = new ArrayList<ContactsItem>();
	/**
	 * Matches currently offered; starts as a copy of the constructor's list and is swapped
	 * wholesale by publishResults.
	 */
	private final List<ContactsItem> items = new ArrayList<ContactsItem>();


	public ContactsMultiAutoCompleteArrayAdapter(Context context, int textViewResourceId, List<ContactsItem> objects) {
		super(context, textViewResourceId, objects);
		
		try
		{
			c = context;
			id = textViewResourceId;
			
			for (ContactsItem o : objects) {
				items.add(o);
			}
			
			fullList = new ArrayList<ContactsItem>();
			for (ContactsItem o : objects) {
				fullList.add(o);
			}
			
			Log.addLogEntryWithSysout("ContactsMultiAutoCompleteArrayAdapter -> ITEMS: " + items.size() + "|| FULL LIST: " + fullList.size());
		}
		catch(Exception ex){			
			Log.logExceptionWithSysout(ex);	
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try
		{

			if (v == null) {
				LayoutInflater vi  = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(id, null);
			}

			final ContactsItem o = items.get(position);
			if (o != null) {
				TextView contact_name = (TextView) v.findViewById(R.id.contact_name);
				TextView contact_number = (TextView) v.findViewById(R.id.contact_number);
				TextView contact_email = (TextView) v.findViewById(R.id.contact_email);
				
				// Each view is made visible first, because a recycled row may have hidden it for
				// an earlier contact with an empty field.
				if(contact_name != null)
				{
					contact_name.setVisibility(View.VISIBLE);
					if(o.getName().isEmpty())
						contact_name.setVisibility(View.GONE);
					else
						contact_name.setText(o.getName());
				}
				if(contact_number != null)
				{
					contact_number.setVisibility(View.VISIBLE);
					if(o.getContactNo().isEmpty())
						contact_number.setVisibility(View.GONE);
					else
						contact_number.setText(o.getContactNo());
				}	
				if(contact_email != null)
				{
					contact_email.setVisibility(View.VISIBLE);
					if(o.getEmailAddress().isEmpty())
						contact_email.setVisibility(View.GONE);
					else
						contact_email.setText(o.getEmailAddress());
				}	
			}
		}
		catch(Exception ex) {
			Log.logExceptionWithSysout(ex);
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	
	
	@Override
	public Filter getFilter() {

		return new Filter() {

			/**
			 * Matches the constraint against the name, number and e-mail of every contact in the full list.
			 */
			@SuppressWarnings("unchecked")
			@Override
		    protected FilterResults performFiltering(CharSequence constraint) {

		    	FilterResults oReturn = new FilterResults();
		     	try
		     	{
		     		// Works on a snapshot copy of the full list.
		     		List<ContactsItem> fullListTemp = new ArrayList<ContactsItem>();

		     		for (ContactsItem o : fullList) {
		     			fullListTemp.add(o);
		     		}

		     		// A null constraint leaves the results empty, with count 0 and no values.
		     		if(constraint != null)
		     		{
		     			// Name and e-mail are upper-cased before the substring test, so those
		     			// matches ignore case; the number is tested as stored. For example "ann"
		     			// becomes "ANN" and matches the name "Joanna".
		     			String filterString = constraint.toString().toUpperCase();
		     			ArrayList<ContactsItem> result = new ArrayList<ContactsItem>();

		     			String name, number, email;

		     			for (int i=0; i < fullListTemp.size(); i++) {

		     				name = fullListTemp.get(i).getName();
		     				number = fullListTemp.get(i).getContactNo();
		     				email = fullListTemp.get(i).getEmailAddress();

		     				if ((name != null && name.toUpperCase().contains(filterString)) || 
		     						(number != null && number.contains(filterString)) || 
		     						(email != null && email.toUpperCase().contains(filterString))) {
		     					result.add(fullListTemp.get(i));
		     				}
		     			}

		     			oReturn.values = result;
		     			oReturn.count = result.size();
		     		}
		     	}
		     	catch(Exception ex) {
		     		Log.logExceptionWithSysout(ex);
		     	}

		     	return oReturn;
			}

			@SuppressWarnings("unchecked")
			@Override
		    protected void publishResults(CharSequence constraint, FilterResults results) {

		     	try
		     	{
		     		//Nothing to publish without a constraint or without matches
		     		if(constraint == null || results.count == 0) 
		     		{
		     			System.out.println("'To' field is empty or null. Do not publish results");
		     			return;
		     		}

		     		synchronized (items) {

		     			// Guarded by the shown list's monitor while it is emptied and refilled.
		     			// Clearing is announced before the refill, and a changed notice follows
		     			// once the matches are copied in.
		     			items.clear();

		     			notifyDataSetInvalidated();

		     			if(results != null && results.values != null)
		     			{
		     				ArrayList<ContactsItem> oList = (ArrayList<ContactsItem>) results.values;

		     				for (int i=0; i < oList.size(); i++) {
		     					items.add(oList.get(i));	
		     				}
		     			}

		     			if(items != null && items.size() > 0)
		     			{
		     				notifyDataSetChanged();
		     			}
		     			else
		     			{
		     				notifyDataSetInvalidated();
		     			}
		     		}
		     	}
		     	catch(Exception ex) {
		     		Log.logExceptionWithSysout(ex);
		     	}
		    }
		};
	}

	@Override
	public int getCount() {

		try {
			return items.size();
		}
		catch(Exception ex) {
			Log.logExceptionWithSysout(ex);
		}
		return 0;
	}

	@Override
	public ContactsItem getItem(int i) {

		try {
			return items.get(i);
		}
		catch(Exception ex) {
			Log.logExceptionWithSysout(ex);
		}
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		// A single view type for every row, paired with getViewTypeCount returning one.
		return 0;
	}
}
