/*
 * Contact picker that shows the device's contacts with check marks and sends the chosen numbers or
 * email addresses on to SendToActivity. ContactsUtil.readContactsList does the reading and reports
 * back through contactsReadCompleted, with this activity as listener. The result is carried in
 * Global.myContactsReadStatus and Global.deviceContactsList. displayContactsInUI runs on
 * Global.executor, chooses the view state from that status, copies the contacts into the static
 * citems list and posts view and adapter changes to the UI thread. If contacts were read earlier,
 * the cached list is shown without asking for permission again.
 */
package ixdeno.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ixdeno.client.contacts.ContactsArrayAdapter;
import ixdeno.client.contacts.ContactsItem;
import ixdeno.client.contacts.ContactsReadStateListener;
import ixdeno.client.log.Log;
import ixdeno.client.service.SendToActivity;
import ixdeno.client.utils.ContactsUtil;
import ixdeno.client.utils.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class ContactsActivity extends BaseMenuActivity implements ContactsReadStateListener {
	ListView listView;
	/**
	 * Replaced on each display pass; the done button reads each item's check state from this list.
	 */
	public static List<ContactsItem> citems = new ArrayList<ContactsItem>();
	Context context;
	RelativeLayout contactsListFooterView;
	TextView selectContactsDoneBtn, contactsProcessingInfoView;
	private final int PERMISSIONS_REQUEST_READ_CONTACTS = 108;
	private ContactsArrayAdapter adapter;
	ContactsReadStateListener contactsReadStateListener = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		readUIFields();
		// resetVariables runs before any reading starts, so an earlier selection is cleared and
		// the shared executor exists before displayContactsInUI uses it.
		resetVariables();
		setActionBarIcon();
		// Registration has to come before checkForPermissionsAndReadContacts, because that call
		// passes contactsReadStateListener to ContactsUtil; registered later, null would be
		// passed.
		registerContactsReadStateListener(this);
		checkForPermissionsAndReadContacts();
		setOnClickListerners();
	}

	private void readUIFields() {
		listView = (ListView) findViewById(R.id.contacts_list);
		selectContactsDoneBtn = (TextView)findViewById(R.id.select_contacts_done_btn);
		contactsProcessingInfoView = (TextView)findViewById(R.id.contacts_processing_info);
		contactsListFooterView = (RelativeLayout)findViewById(R.id.contacts_list_footer);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		contactsListFooterView.setVisibility(View.GONE);
	}

	private void resetVariables() {
		context = this;
		Global.selectedContactsAL = new ArrayList<String>();
		// Created once and shared through Global, sized by Global.nThreads; later callers reuse
		// it.
		if (Global.executor == null) {
			Global.executor = Executors.newFixedThreadPool(Global.nThreads);
		}
	}

	private void checkForPermissionsAndReadContacts() {

		// status 2: contacts have already been read
		if (Global.myContactsReadStatus == 2 && Global.deviceContactsList.size() > 0) {
			Log.addLogEntryWithSysout("*====== checkForPermissionsAndReadContacts already read: "+Global.deviceContactsList.size());
			displayContactsInUI();

		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if ((checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED))
				{
					requestPermissions(new String[] {android.Manifest.permission.READ_CONTACTS},
							PERMISSIONS_REQUEST_READ_CONTACTS);

				}
				else
				{
					ContactsUtil.readContactsList(this, contactsReadStateListener);
				}
			}
			else
			{
				ContactsUtil.readContactsList(this, contactsReadStateListener);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_READ_CONTACTS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					ContactsUtil.readContactsList(this, contactsReadStateListener);

				} else {

					showToastMessage("Until you grant the permission, we cannot read your contacts");
					// Even without permission a display pass runs, so the screen shows a status
					// message instead of staying blank.
					displayContactsInUI();
				}
				break;

			}

		}
	}

	private void showToastMessage(String message) {
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);

		TextView v = (TextView)toast.getView().findViewById(android.R.id.message);
		if( v != null) v.setGravity(Gravity.CENTER);

		toast.show();
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setOnClickListerners(){
		selectContactsDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection is rebuilt on every tap. For a checked item a non-blank email
				// address is used in place of the formatted number, so an item with both adds only
				// the email. An entry already in the list is skipped, and only newly added items
				// are unchecked, so a checked duplicate stays checked.
				Global.selectedContactsAL = new ArrayList<String>();
				for (int i = 0; i < citems.size(); i++) {
					String contactName = citems.get(i).getContactNo();
					String emailAddress = citems.get(i).getEmailAddress();
					if (citems.get(i).getCheckedStatus()) {
						String formattedContactName = ContactsItem.formatContactNumber(contactName);
						if(emailAddress != null && emailAddress.trim().length() > 0){
							formattedContactName = emailAddress;
						}
						if (!Global.selectedContactsAL.contains(formattedContactName)) {
							Global.selectedContactsAL.add(formattedContactName);
							citems.get(i).setCheckedStatus(false);
						}
					}
				}
				// With an empty selection the user stays here and sees a toast; otherwise
				// SendToActivity opens with comingFrom set to contactsActivity.
				if(Global.selectedContactsAL != null && Global.selectedContactsAL.size()>0){
					Intent sendToActivityintent = new Intent(ContactsActivity.this, SendToActivity.class);
					sendToActivityintent.putExtra("comingFrom", "contactsActivity");
					startActivity(sendToActivityintent);
				}else{
					Toast toast = Toast.makeText(getApplicationContext(),
							"Please select contact(s) to send to", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
	}

	private void setActionBarIcon()
	{
		try
		{
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setIcon(null);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setElevation(0);
			}
		}
		catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
	}

	private void displayContactsInUI()
	{
		// onPreExecute clears citems before the background pass refills it, so repeated passes do
		// not duplicate contacts.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected void onPreExecute()
			{
				citems = new ArrayList<ContactsItem>();

			}

			@Override
			protected Void doInBackground(Void... params)
			{
				// status 0: no contacts read, 1: reading in progress, 2: reading done
				if (Global.myContactsReadStatus == 0)
				{
					int red = 255;
					int green = 0;
					int blue = 51;
					notifyUIChangedOnUIThread(false, false, true, "No contacts found", Color.rgb(red, green, blue));
				}
				else if (Global.myContactsReadStatus == 1)
				{
					try
					{
						int red = 46;
						int green = 139;
						int blue = 87;
						notifyUIChangedOnUIThread(false, false, true, "Processing...", Color.rgb(red, green, blue));
						// While reading is in progress, this pass shows Processing..., waits two
						// seconds on the executor thread and starts a new pass, polling until the
						// status changes. An interrupt ends the polling without starting another
						// pass.
						Thread.sleep(2000);
						displayContactsInUI();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else if (Global.myContactsReadStatus == 2)
				{
					// Copies from the global list rather than sharing it, so the adapter works
					// only on citems.
					for (ContactsItem citem :  Global.deviceContactsList)
					{
						citems.add(citem);
					}
					if (citems != null && citems.size() > 0)
					{
						int red = 255;
						int green = 0;
						int blue = 51;
						// Success shows the list and footer and hides the info text, so the colour
						// passed here has no visible effect.
						notifyUIChangedOnUIThread(true, true, false, "", Color.rgb(red, green, blue));
						updateAdapterOnUIThread();
					}
					else
					{
						int red = 255;
						int green = 0;
						int blue = 51;
						notifyUIChangedOnUIThread(false, false, true, "No contacts found", Color.rgb(red, green, blue));
					}
				}


				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{

			}
		}.executeOnExecutor(Global.executor);
	}

	/**
	 * Callers run on the executor thread, so every view change is posted to the UI thread. The
	 * three booleans map in order to the list, footer and info view visibility.
	 */
	private void notifyUIChangedOnUIThread(final boolean showListView, final boolean showContactsFooterView, final boolean
			showProcessingInfoView, final String showProcessingInfoText, final int showProcessingInfoTextColor)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				contactsProcessingInfoView.setText(showProcessingInfoText);
				contactsProcessingInfoView.setTextColor(showProcessingInfoTextColor);

				if(!showListView){
					listView.setVisibility(View.GONE);
				}else{
					listView.setVisibility(View.VISIBLE);
				}

				if(!showContactsFooterView){
					contactsListFooterView.setVisibility(View.GONE);
				}else{
					contactsListFooterView.setVisibility(View.VISIBLE);
				}
				if(!showProcessingInfoView){
					contactsProcessingInfoView.setVisibility(View.GONE);
				}else{
					contactsProcessingInfoView.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	private void updateAdapterOnUIThread()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A fresh adapter is built on each pass because citems is a new list each time.
				adapter = new ContactsArrayAdapter(context, R.layout.contacts_view, citems);
				listView.setAdapter(adapter);

			}
		});
	}

	public void registerContactsReadStateListener(ContactsReadStateListener contactsReadStateListener)
	{
		this.contactsReadStateListener =  contactsReadStateListener;
	}

	@Override
	public void contactsReadCompleted(boolean refresh) {
		// Only a refresh request redraws; with refresh false the current display is left as it is.
		if (refresh) {
			displayContactsInUI();
		}
	}
}
