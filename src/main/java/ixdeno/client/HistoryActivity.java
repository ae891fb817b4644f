/*
 * Shows the user's send history in a list, lets them preview one entry, and acts on the checked
 * entries: send them again through the send-to screen, resend each to its recorded receivers, or
 * clear them on the server. onCreate inflates the layout, looks up the views, resets shared
 * selection state, registers this activity as its own HistoryStateListener and then starts the
 * fetch, so the listener is in place before HistoryUtil receives it. Results come back through
 * historyReceived, which builds the list from Global.myHistory, and historyCleared, which
 * refetches after a success reply. The footer actions walk Global.myHistory and act only on
 * entries whose checked status is true.
 */
package ixdeno.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ixdeno.client.history.HistoryArrayAdapter;
import ixdeno.client.history.HistoryItems;
import ixdeno.client.history.HistoryStateListener;
import ixdeno.client.history.HistoryUtil;
import ixdeno.client.log.Log;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.SendToFriend;
import ixdeno.client.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class HistoryActivity extends BaseMenuActivity implements HistoryStateListener{
	
	public static List<HistoryItems> hitems = new ArrayList<HistoryItems>();
	/**
	 * Rebuilt on every displayHistoryInUI call over Global.myHistory; historyListView_Onclick
	 * reads entries from it by position.
	 */
	private HistoryArrayAdapter adapter;
	Context context;
	LinearLayout historyInfoLL;
    TextView historyInfoText;
    ListView historyListView;
    RelativeLayout historyFooter;
    RelativeLayout sendRL;
    RelativeLayout reSendRL;
    RelativeLayout clearRL;
    
    RelativeLayout historyPreviewLL;
    ImageView historyPreviewCloseBtn;
    TextView historyPreviewFilePath;
    TextView historyPreviewFileSize;
    TextView historyPreviewSentTo;
    TextView historyPreviewSentOn;
    TextView historyPreviewExpiresIn;
    TextView historyPreviewComments;
    
	/**
	 * Null until onCreate registers this activity; it is passed to each HistoryUtil call, so
	 * registration has to happen before getHistoryFromServer.
	 */
	HistoryStateListener historyStateListener = null;
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_history);	
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The views have to be looked up first, because getHistoryFromServer and
		// setOnClickListeners both use these fields.
		readUIFields();
		resetVariables();
		
		setActionBarIcon();
		
		registerHistoryStateListener(this);
		
		getHistoryFromServer();
		
		setOnClickListeners();
	}
	
	private void readUIFields(){
		
		historyInfoLL = (LinearLayout)findViewById(R.id.history_info_ll);
        historyInfoText = (TextView)findViewById(R.id.history_info);
        
        historyPreviewCloseBtn = (ImageView)findViewById(R.id.history_preview_close_btn);
        historyPreviewLL = (RelativeLayout)findViewById(R.id.history_preview_ll);
        historyPreviewFilePath = (TextView)findViewById(R.id.history_preview_file_path);
        historyPreviewFileSize = (TextView)findViewById(R.id.history_preview_file_size);
        historyPreviewSentTo = (TextView)findViewById(R.id.history_preview_sentto);
        historyPreviewSentOn = (TextView)findViewById(R.id.history_preview_senton);
        historyPreviewExpiresIn = (TextView)findViewById(R.id.history_preview_expiresin);
        historyPreviewComments  = (TextView)findViewById(R.id.history_preview_comments);
        
        historyListView = (ListView)findViewById(R.id.history_list);
        historyFooter = (RelativeLayout)findViewById(R.id.history_footer);
        sendRL = (RelativeLayout)findViewById(R.id.history_footer_send);
        reSendRL = (RelativeLayout)findViewById(R.id.history_footer_resend);
        clearRL = (RelativeLayout)findViewById(R.id.history_footer_clear);
	}

	/**
	 * Puts the screen into a loading state by hiding the list, preview and footer, then asks
	 * HistoryUtil for the history only when a network is available and Global.MAC_ADDRESS is set.
	 * Without a network the info text switches to a no-connection message. If MAC_ADDRESS is null,
	 * no request is made and the text stays at Processing... . This method also runs again after a
	 * successful clear.
	 */
	private void getHistoryFromServer() {
		
		historyInfoLL.setVisibility(View.VISIBLE);
    	historyListView.setVisibility(View.GONE);
    	historyPreviewLL.setVisibility(View.GONE);
    	historyFooter.setVisibility(View.GONE);
    	historyInfoText.setText("Processing...");
    	
		boolean isNwIsActive = Util.isNetworkAvailable(this);
		if(isNwIsActive == true){
			if(Global.MAC_ADDRESS != null){
				Log.addLogEntryWithSysout("*====== Start fetching history from server: " + Global.MAC_ADDRESS )  ;
				
				HistoryUtil.getHistoryFromServerAndDisplay(historyStateListener);
			}
		}else{
			historyInfoLL.setVisibility(View.VISIBLE);
			historyInfoText.setText("No internet connection");
		}
	}
	
	/**
	 * Runs on every onCreate. The shared selection list in Global is replaced by an empty one,
	 * while the shared executor is created only when absent, with Global.nThreads threads, and
	 * then kept.
	 */
	private void resetVariables(){
		
		context = this;
		Global.selectedHistoryAL = new ArrayList<String>();
		
	    if(Global.executor == null){
	    	Global.executor = Executors.newFixedThreadPool(Global.nThreads);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Hides the history entry of the inherited menu while on this screen.
		MenuItem history = menu.findItem(R.id.action_history);
		history.setVisible(false);
		
	    return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
            // The up arrow enabled in setActionBarIcon arrives as android.R.id.home and goes
            // through the same back handling.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
    	return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Starts LaunchActivity without calling super, so back does not finish this activity by
	 * itself.
	 */
	@Override
	public void onBackPressed() {
	    Intent categoryIntent = new Intent(this, LaunchActivity.class);
	    startActivity(categoryIntent);
	}
	
	private void setOnClickListeners(){
	
		/** 
		 * Send To button
		 */
		sendRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendRL_Onclick();
			}
		});
		
		/** 
		 * ReSend To button
		 */
		reSendRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reSendRL_Onclick();
			}
		});
		
		/** 
		 * Clear From button
		 */
		clearRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearRL_Onclick();
			}
		});
		
		/**
		 * Show History list items on click of the view
		 */
		
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		     historyListView_Onclick(position);
		   }
		});
		
		/**
		 * Hide the history preview LL
		 */
		historyPreviewCloseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				historyPreviewLL.setVisibility(View.GONE);
			}
		});
		
	}
	
	/**
	 * Fills and shows the preview panel for the tapped row. A missing file only shows a
	 * five-second toast at the bottom and leaves the panel as it was. The path shown is the parent
	 * folder passed through Util.userUnderstandablePath, so for /a/b/report.pdf the readable form
	 * of /a/b is displayed. Any exception is printed and swallowed.
	 */
	private void historyListView_Onclick(int position) {
		try{
			
			HistoryItems object = adapter.getItem(position);
		    String filePath = object.getFilePath();
		    File selectedFile = new File(filePath);
			if(selectedFile.exists() == false){
		    	CommonActivityUtil.SINGLETON.showToastMessageOnSelectedPosition(getApplicationContext(), filePath + "\ndoesn't exists", 16, Gravity.BOTTOM, 5000);
		    	return;
		    }
			
		    String displayName = new File(filePath).getName();
		    filePath = new File(filePath).getParent();
		    String sender = object.getSender();
		    String receiver = object.getReceiver();
		    String createdTime = object.getCreatedTime();
		    String sendType = object.getSendType();
		    String fileSize = object.getFileSize();
		    String expiresIn = object.getExpiresIn();
		    String comments = object.getSenderComments();
		    // Null, empty or whitespace-only comments are shown as NA.
		    comments = (comments == null || comments.trim().length() <= 0) ? "NA" : comments;  

		    // show the user readable path 
		    filePath = Util.userUnderstandablePath(filePath);
		    
		    historyPreviewFilePath.setText(filePath);
		    historyPreviewSentTo.setText(receiver);
		    historyPreviewSentOn.setText(createdTime);
		    historyPreviewFileSize.setText(fileSize);
		    // The stored expiry value is displayed with a days suffix, so 7 becomes 7 days.
		    historyPreviewExpiresIn.setText(expiresIn + " days" );
		    historyPreviewComments.setText(comments);
		    
		    historyPreviewLL.setVisibility(View.VISIBLE);
		    
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects the paths of checked entries into Global.selectedPathsToSendAL and opens
	 * SendToWithNoEmailActivity with the comingFrom extra set to historyActivity. If any checked
	 * file is gone, nothing is opened and all missing paths are listed in one six-second toast.
	 * With nothing checked, a prompt toast is shown instead.
	 */
	private void sendRL_Onclick() {
		try {
			// Replaced on each click so that earlier selections do not carry over.
			Global.selectedPathsToSendAL = new ArrayList<String>();
			ArrayList<String> allFilesDoesNotExists = new ArrayList<String>();

			for (int i = 0; i < Global.myHistory.size(); i++) {
				String uuid = Global.myHistory.get(i).getUUID();
				String filePath = Global.myHistory.get(i).getFilePath();

				if (Global.myHistory.get(i).getCheckedStatus() == true) {
					// check whether files exists
					if (!(new File(filePath).exists())) {
						allFilesDoesNotExists.add(Util.userUnderstandablePath(filePath));
						continue;
					}

					// Two history entries for the same file add its path only once.
					if (!Global.selectedPathsToSendAL.contains(filePath)) {
						Global.selectedPathsToSendAL.add(filePath);
					}
				}
			}

			if (allFilesDoesNotExists.size() > 0) {
				String notExistsStr = "Following file(s) does not exists. \nPlease correct and try again\n\n" 
										+ Util.getStringFromArrayList(allFilesDoesNotExists, "\n");
				CommonActivityUtil.SINGLETON.showToastMessageOnSelectedPosition(getApplicationContext(), notExistsStr, 16, Gravity.BOTTOM, 6000);
				return;
			}
			
			if (Global.selectedPathsToSendAL != null && Global.selectedPathsToSendAL.size() > 0) {
				Intent intent = new Intent(this, SendToWithNoEmailActivity.class);
				intent.putExtra("comingFrom", "historyActivity");
				startActivity(intent);
			} else {
				showToastMessage("Please select from history to send to");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resends each checked entry on its own, to the receivers recorded for it. A first pass checks
	 * that every checked file exists and, if any is missing, lists those files and returns before
	 * the second pass, so no upload starts while a checked file is missing.
	 */
	private void reSendRL_Onclick() {
		try{
			ArrayList<String> finalSelectedItemsforSend = new ArrayList<String>(); 
			ArrayList<String> allFilesDoesNotExists = new ArrayList<String>();
			
			for (int i = 0; i < Global.myHistory.size(); i++) {
				String filePath = Global.myHistory.get(i).getFilePath();
				
				if (Global.myHistory.get(i).getCheckedStatus() == true) {
					//check whether files exists
					if (!(new File(filePath).exists())) {
						allFilesDoesNotExists.add(Util.userUnderstandablePath(filePath));
						continue;
					}
				}
			}
			
			if(allFilesDoesNotExists.size() > 0) {
				String notExistsStr = "Following file(s) does not exists to resend. \nPlease correct and try again\n\n" 
										+ Util.getStringFromArrayList(allFilesDoesNotExists, "\n");
				CommonActivityUtil.SINGLETON.showToastMessageOnSelectedPosition(getApplicationContext(), notExistsStr, 16, Gravity.BOTTOM, 6000);
				return;
			}
			
			
			for (int i = 0; i < Global.myHistory.size(); i++) {
				String uuid = Global.myHistory.get(i).getUUID();
				String filePath = Global.myHistory.get(i).getFilePath();
				String sender = Global.myHistory.get(i).getSender();
				String receiver = Global.myHistory.get(i).getReceiver(); 
				String expiresIn = Global.myHistory.get(i).getExpiresIn();
				String comments = Global.myHistory.get(i).getSenderComments();
				
				if (Global.myHistory.get(i).getCheckedStatus() == true) {
					ArrayList<String> toUserEmails = new ArrayList<String>();
					ArrayList<String> toUserPhones = new ArrayList<String>();
					// A fresh single-path list for each entry, so each upload carries only this
					// entry's file.
					finalSelectedItemsforSend = new ArrayList<String>();
					finalSelectedItemsforSend.add(filePath);
					
					// An entry with no receiver gets a toast and is skipped, while the remaining
					// entries are still sent.
					if (receiver == null) {
						showToastMessage("No receiver recorded to resend\n" + Util.userUnderstandablePath(filePath));
						continue;
					}
					parseToUsersToResend(receiver, toUserEmails, toUserPhones);

					// Falls back to two days when expiresIn is null or not an integer, so "abc"
					// keeps 2 while "7" gives 7.
					int noOfDaysToPreserve = 2;
					try {
						noOfDaysToPreserve = Integer.parseInt(expiresIn);
					} catch (Exception e) {
					}
					
					String fileName = new File(filePath).getName();
					// The upload name is the file name with .zip appended, so report.pdf becomes
					// report.pdf.zip.
					fileName = fileName + ".zip";
							
					SendToFriend sendToFriend = new SendToFriend();
					sendToFriend.uploadFileToS3AndSendToFriend(getApplicationContext(), 
																fileName,  
																sender, 
																toUserEmails, 
																toUserPhones, 
																finalSelectedItemsforSend, 
																true, 
																noOfDaysToPreserve, 
																comments);
				}
			}
			
			// The list is assigned before the receiver check, so it is empty here, and the prompt
			// appears, only when no entry was checked.
			if (finalSelectedItemsforSend.size() <= 0) {
				showToastMessage("Please select from history to resend to");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	
	/**
	 * Builds one string with uuid|path|| for each checked entry and passes it to
	 * HistoryUtil.clearHistoryFromServer, so two checked entries give a1|/x/f.txt||b2|/y/g.txt||.
	 * The reply comes back through historyCleared. If nothing is checked the string stays empty
	 * and only a prompt toast is shown.
	 */
	private void clearRL_Onclick() {
		try{
			String dataToDelete = "";
			
			for (int i = 0; i < Global.myHistory.size(); i++) {
				String uuid = Global.myHistory.get(i).getUUID();
				String filePath = Global.myHistory.get(i).getFilePath();
				if (Global.myHistory.get(i).getCheckedStatus() == true) {
					dataToDelete += uuid + "|" + filePath + "||" ;
				}
			}

			if (dataToDelete.length() == 0) {
				showToastMessage("Please select from history to clear");
				return;
			}else{
				Log.addLogEntryWithSysout("*====== Start clearing history from server: " + Global.MAC_ADDRESS )  ;
				HistoryUtil.clearHistoryFromServer(dataToDelete, historyStateListener);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Treats both ';' and ',' as separators. Each token is tried as an email first, then as a
	 * phone. Tokens that match neither are dropped. A null receiver throws, so the caller skips
	 * such entries.
	 */
	private void parseToUsersToResend(String receiver, ArrayList<String> toUserEmails, ArrayList<String> toUserPhones) {
		// parse to users
		String timesEmailsStr = (receiver).replaceAll(";", ",").trim();
		for (String str : timesEmailsStr.split(",")) {
			str = str.trim();
			if (emailValidation(str)) {
				toUserEmails.add(str);
			}else if (contactValidation(str)) {
				toUserPhones.add(str);
			}
		}
	}
	
	/**
	 * True only for a non-empty string that Patterns.EMAIL_ADDRESS matches as a whole.
	 */
	private boolean emailValidation(String username) {
	    if ((username.isEmpty()) || (!android.util.Patterns.EMAIL_ADDRESS.matcher(username).matches())) {
	        return false;
	    } else {
	        return true;
	    }
	}
	
	/**
	 * Accepts 6 to 13 characters, inclusive, that Patterns.PHONE matches as a whole, so 12345
	 * fails on length while +919876543210, at 13 characters, passes the length check.
	 */
	private boolean contactValidation(String usercontact) {
	    if ((usercontact.isEmpty()) || (usercontact.length() < 6) || (usercontact.length() > 13) || (!android.util.Patterns.PHONE.matcher(usercontact).matches())) {
	        return false;
	    } else {
	        return true;
	    }
	}
	
	/**
	 * Shows an up arrow and a colored History title. The stock back icon is tinted with
	 * R.color.textColor using SRC_ATOP, so only its shape takes the color. Any failure is logged
	 * and the default bar is kept.
	 */
	private void setActionBarIcon() {
		try{
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setDisplayShowHomeEnabled(true);
				ab.setIcon(null);
				ab.setDisplayShowTitleEnabled(true);
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setTitle( Html.fromHtml("<font color='#456D87'>History</font>"));
				ab.setElevation(0);
				
				Drawable drawable = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
				drawable.setColorFilter(getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_ATOP);
				ab.setHomeAsUpIndicator(drawable);
			}
		}catch(Exception e){
			Log.logExceptionWithSysout(e);
		}
	}
    
	/**
	 * A non-empty Global.myHistory shows the list and footer with a new adapter over that same
	 * list and closes any open preview. A null or empty one shows No records found and hides the
	 * rest.
	 */
	private void displayHistoryInUI() {
        	
        	if(Global.myHistory != null && Global.myHistory.size() > 0){
        		
        		historyInfoLL.setVisibility(View.GONE);
        		historyListView.setVisibility(View.VISIBLE);
        		historyPreviewLL.setVisibility(View.GONE);
        		historyFooter.setVisibility(View.VISIBLE);
        		
        		adapter = new HistoryArrayAdapter(this, R.layout.history_view, Global.myHistory);
        		historyListView.setAdapter(adapter);
        	
        	}else{
        		historyInfoLL.setVisibility(View.VISIBLE);
        		historyInfoText.setText("No records found");
        		
        		historyListView.setVisibility(View.GONE);
        		historyPreviewLL.setVisibility(View.GONE);
        		historyFooter.setVisibility(View.GONE);
        	}
	}
	    
    private void showToastMessage(String msg) {
    	Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
    }
    
    /**
     * Holds the single listener passed to later HistoryUtil calls; a second call replaces the
     * first.
     */
    public void registerHistoryStateListener(HistoryStateListener histListener){
		historyStateListener = histListener;
    }

    
    // History state related methods
	@Override
	public void historyReceived(boolean received) {
        	// The received flag is ignored; the UI is redrawn from Global.myHistory in every case.
        	displayHistoryInUI();
	}

	@Override
	public void historyCleared(String res) {
		// A reply counts as success only when it equals success, ignoring case and surrounding
		// spaces. That triggers a full refetch so the list matches the server.
		if(res != null && res.trim().equalsIgnoreCase("success") ){
			showToastMessage("Successfully cleared the selected history");
			getHistoryFromServer();
		}else{
			showToastMessage("Could not clear history");
		}
	}
}
