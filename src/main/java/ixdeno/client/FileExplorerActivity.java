/*
 * Lists the files of a local directory and lets the user browse into folders, open files, search
 * beneath the current folder, and copy, move, rename, delete or create folders from a footer bar.
 * Browsing state is kept in static fields and in Global: currentDir is the folder shown, and dir
 * holds the rows that both list adapters read. The footer switches between a pick mode (copy, cut,
 * rename, delete) and a paste mode once Global.EXPLORER_ACTION and the selected path list are set.
 * Slow work runs as AsyncTasks on Global.executor and reports back through runOnUiThread. Writes
 * under Global.SDCARD_PATH wait for a document-tree grant, signalled across threads through
 * Global.SDCARD_ACCESS_STATE.
 */
package ixdeno.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.devices.FileTransferListener;
import ixdeno.client.log.Log;
import ixdeno.client.searchindex.SearchHandler;
import ixdeno.client.searchindex.Traverse;
import ixdeno.client.service.Common;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.FileExplorerActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.SimpleUtils;
import ixdeno.client.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * The FileExplorerActivity is responsible for reading all files from local media and
 * displays in a page listview
 *
 */
public class FileExplorerActivity extends BaseMenuActivity implements SearchView.OnQueryTextListener, FileTransferListener{
	
	/**
	 * Directory whose contents the explorer list shows; set before each fillExplorerView call and
	 * used as the target of paste, new folder and the SD card checks. Being static, it outlives a
	 * single instance of the activity, and back navigation expects it to be non-null.
	 */
	public static File currentDir;
	/**
	 * Rows behind both the explorer adapter and the search adapter; fillExplorerView and
	 * fillSearchView ask FileExplorerActivityUtil to fill the view and then build an adapter over
	 * this list. Each row's checked flag is what the copy, cut, rename, delete and send-to actions
	 * collect.
	 */
	public static List<Item> dir = new ArrayList<Item>();
	public static List<Item> fls = new ArrayList<Item>();
	
	/**
	 * Write-granted directory picked in the system document-tree screen, stored by
	 * onActivityResult. Each SD card operation sets it back to null in onPreExecute before asking
	 * again, and the background loops read it only after Global.SDCARD_ACCESS_STATE turns to 1.
	 */
	Uri uriFromDocumentTree = null;
	
	/**
	 * The explorer item click listener looks up tapped rows through this adapter, so it must be
	 * the one attached to explorerListView; fillExplorerView replaces both together.
	 */
	private FileArrayAdapter fileArrayAdapter;
	/**
	 * Used by the search list's click listener to resolve taps; replaced together with the search
	 * list's adapter in fillSearchView.
	 */
	private FileArrayAdapter searchAdapter;
	
	ListView explorerListView;
	ListView searchListView;
	LinearLayout statusBarLL;
	TextView statusBarInfo;
	SharedPreferences sharedpreferences;
	/**
	 * Name of the calling screen taken from the launch intent; onBackPressed uses it to pick where
	 * to go and passes it on.
	 */
	String comingFrom;
	
	ImageView header_home_image;
	TextView header_text;
	
	private SearchView searchView;
	
	RelativeLayout wifidirectFilesFooter;
	RelativeLayout explorerFooter;
	RelativeLayout explorerFooterNewFolder;
	RelativeLayout explorerFooterCopy;
	RelativeLayout explorerFooterCut;
	RelativeLayout explorerFooterRename;
	RelativeLayout explorerFooterDelete;
	RelativeLayout explorerFooterPaste;
	RelativeLayout explorerFooterCancel;
	RelativeLayout selectWifiDirectFilesDoneBtn;
	
	/**
	 * Copy progress dialog, created by initCopyProgressbar on the UI thread; background copy code
	 * only changes it through runOnUiThread.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Bound to the main looper so search runnables run on the UI thread; workRunnable holds the
	 * pending search so the next keystroke or submit can remove it before posting a new one.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	Runnable workRunnable;
	
	/**
	 * Static handles returned by getActivity and getContext; init sets both, and onDestroy clears
	 * activity only when it still points to the instance being destroyed, so a newer instance is
	 * kept.
	 */
	private static Activity activity;
	private static Context mContext;
	/**
	 * Request codes that route permission results and the document-tree result back to the action
	 * that asked for them in onRequestPermissionsResult and onActivityResult.
	 */
	private static final int	PERMISSIONS_REQUEST_READ_STORAGE = 103;
	private static final int	PERMISSIONS_REQUEST_WRITE_STORAGE = 104;
	private static final int	PERMISSIONS_REQUEST_WRITE_STORAGE_FROM_REMOTE = 121;
	private static final int	RQS_OPEN_DIRECTORY = 402;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Installed for every thread of the process before the layout and init run, so a crash
	    // during start-up already passes through it; the handler keeps the previous default to
	    // forward to.
	    Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        
        // The layout must be set before init, since init looks up every view by id.
        setContentView(R.layout.activity_fileexplorer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        init();
        // Registered after init, because the transfer callbacks write into statusBarInfo, which
        // init looks up.
        FileTransferImpl.SINGLETON.addFileTransferListener(this);
	}
    
    @Override
    protected void onDestroy() {
        // Only clears the static reference when this instance still owns it; a newer explorer
        // instance created before this one is destroyed keeps its own reference.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }
    
    /**
     * Order matters: the static handles come first so getActivity and getContext work, views are
     * looked up before the header, listeners and footer use them, and the permission check may
     * fill the list right away.
     */
    private void init(){
    	activity = this;
    	mContext = getApplicationContext();
    	comingFrom = getIntent().getStringExtra("comingFrom");
    	
		// The shared executor is created once with Global.nThreads threads and reused by every
		// AsyncTask in this class.
		if(Global.executor == null){
			Global.executor = Executors.newFixedThreadPool(Global.nThreads);
		}

		wifidirectFilesFooter = (RelativeLayout) findViewById(R.id.wifidirect_files_footer);
		explorerFooter = (RelativeLayout) findViewById(R.id.explorer_footer);
		header_home_image = (ImageView) findViewById(R.id.home_image_icon);
		header_text = (TextView) findViewById(R.id.main_header_text);
		explorerListView = (ListView) findViewById(R.id.explorer_file_list);
		searchListView = (ListView) findViewById(R.id.explorer_search_list);
		selectWifiDirectFilesDoneBtn = (RelativeLayout) findViewById(R.id.wifidirect_files_footer_send);
		
		// Footer buttons are looked up inside explorerFooter, so their ids only need to be unique
		// within that footer.
		explorerFooterNewFolder = (RelativeLayout) explorerFooter.findViewById(R.id.explorer_footer_new_folder);
		explorerFooterCopy = (RelativeLayout) explorerFooter.findViewById(R.id.explorer_footer_copy);
		explorerFooterCut = (RelativeLayout) explorerFooter.findViewById(R.id.explorer_footer_cut);
		explorerFooterRename = (RelativeLayout) explorerFooter.findViewById(R.id.explorer_footer_rename);
		explorerFooterDelete = (RelativeLayout) explorerFooter.findViewById(R.id.explorer_footer_delete);
		explorerFooterPaste = (RelativeLayout) explorerFooter.findViewById(R.id.explorer_footer_paste);
		explorerFooterCancel = (RelativeLayout) explorerFooter.findViewById(R.id.explorer_footer_cancel);
		
		statusBarLL = (LinearLayout) findViewById(R.id.file_explorer_status_bar_ll);
		statusBarInfo = (TextView) findViewById(R.id.file_explorer_status_bar);
		
		setActionBarIcon();
		
		// read the saved details from the device
		readSavedDetailsFromDevice();

		// clear the values from the clipboard
		SimpleUtils.clearValuesFromClipBoard(this);
		
		// On API 23 and above without read permission this only sends the request, and the list is
		// filled later from onRequestPermissionsResult; otherwise the starting directory is shown
		// at once.
		checkForReadStoragePermissionsAndGetExplorerView();
		
		setOnClickListerners();
		
		explorerListView.setVisibility(View.VISIBLE);
        
        // Restores the footer mode from Global.EXPLORER_ACTION, which survives across activities,
        // so a copy started elsewhere shows Paste and Cancel here.
        checkAndShowFooter();
    }
    
    /**
     * In Wi-Fi Direct transfer mode only the send footer shows; otherwise the explorer footer
     * shows in paste mode when a COPY, COPY_FROM_DEVICE or MOVE action is pending, and in pick
     * mode for no action or any other value.
     */
    private void checkAndShowFooter(){
    	if(Global.TRANSFER_TYPE == Global.WIFI_DIRECT){
			wifidirectFilesFooter.setVisibility(View.VISIBLE);
			explorerFooter.setVisibility(View.GONE);
		} else {
			wifidirectFilesFooter.setVisibility(View.GONE);
			explorerFooter.setVisibility(View.VISIBLE);
			// A null action means no paste is pending, so the pick buttons are shown.
			if (Global.EXPLORER_ACTION == null) {
				showCopyFooterIconsAndHidePasteFooterIcons();
			} else {
				// Compared ignoring case; values such as "COPY_FROM_SEARCH_VIEW", "RENAME" or
				// "DELETE" fall to the last else and show the pick buttons.
				if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY")
						|| Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_DEVICE")) {
					setActionBarTitle(true, "Copy to...");
					showPasteFooterIconsAndHideCopyFooterIcons();
				} else if (Global.EXPLORER_ACTION.equalsIgnoreCase("MOVE")) {
					
					setActionBarTitle(true, "Move to...");
					showPasteFooterIconsAndHideCopyFooterIcons();
				} else {
					showCopyFooterIconsAndHidePasteFooterIcons();
				}
			}
		}
    }
    
    /**
     * Horizontal 0 to 100 percent bar that cannot be dismissed by the user; a null number format
     * hides the count text under the bar. Called from the copy task's onPreExecute, so it is built
     * and shown on the UI thread.
     */
    private void initCopyProgressbar(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setTitle("Copy");
		progressDialog.setMessage("");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
    
    /**
     * handles the back navigation
     */
    @Override
    public void onBackPressed(){
    	// At the starting directory (Global.copiedPath, compared as an exact path string) back
    	// leaves the explorer; anywhere else it moves one level up.
    	if(currentDir.getPath().equals(Global.copiedPath)){
        	// CategorizedActivity is the default target; a LaunchActivity target is chosen when
        	// the explorer tab is selected, unless the caller was "ixdenoItActivity".
        	Intent in = new Intent(FileExplorerActivity.this,CategorizedActivity.class);
        	// A caller of "ixdenoItActivity" always returns to CategorizedActivity, ahead of the
        	// explorer-tab check.
        	if(comingFrom != null && comingFrom.equalsIgnoreCase("ixdenoItActivity")){
        		in = new Intent(FileExplorerActivity.this,CategorizedActivity.class);
        	} else if(Global.TAB_SELECTED_POSITION == Global.TAB_SELECTED_EXPLORER){
        		in = new Intent(FileExplorerActivity.this,LaunchActivity.class);
        	}
        	
        	// The caller name is passed on so the next screen can route its own back navigation.
        	if(comingFrom != null){
        		in.putExtra("comingFrom",comingFrom);
        	}
        	
			startActivity(in);
        } else {
	    	// Example: currentDir /storage/emulated/0/Music becomes /storage/emulated/0 and that
	    	// folder is listed.
	    	currentDir = currentDir.getParentFile();
	    	
	    	fillExplorerView(currentDir);
	    	
	    	// Going up always returns to the explorer list, even when search results were showing,
	    	// and picks the footer by transfer type as checkAndShowFooter does, without changing
	    	// the footer mode.
	    	searchListView.setVisibility(View.GONE);
	    	explorerListView.setVisibility(View.VISIBLE);
	    	
	    	if(Global.TRANSFER_TYPE == Global.WIFI_DIRECT){
				wifidirectFilesFooter.setVisibility(View.VISIBLE);
				explorerFooter.setVisibility(View.GONE);
			} else {
				wifidirectFilesFooter.setVisibility(View.GONE);
				explorerFooter.setVisibility(View.VISIBLE);
			}
        }
    }
    
    /**
     * Relies on the superclass inflating a menu that holds the send-to and search items. Search is
     * always shown; send-to only in the ONLINE transfer mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
		MenuItem sendToItem = menu.findItem(R.id.actionsendto);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchItem.setVisible(true);
		
		if(Global.TRANSFER_TYPE == Global.ONLINE)
			sendToItem.setVisible(true);
		else
			sendToItem.setVisible(false);
		
		SearchManager manager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) searchItem.getActionView();
		
		// Searchable settings come from this activity's component, and this activity receives
		// query text callbacks.
		searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
		searchView.setSubmitButtonEnabled(true); 
		searchView.setOnQueryTextListener(this);
		
		setOnSearchViewListener();
		
		return true;
    }
    
    /**
     * The search view being attached to the window is treated as search opening and being detached
     * as search closing. Opening hides the explorer list and new-folder button and shows the
     * search list; closing clears the results, removes the search adapter and lists currentDir
     * again.
     */
    private void setOnSearchViewListener(){
    	searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			
			@Override
			public void onViewDetachedFromWindow(View v) {
				// A new empty list replaces the old results so a later search starts without them.
				Global.SEARCH_RESULTS = new ArrayList<File>();
            	searchListView.setAdapter(null);
            	searchListView.setVisibility(View.GONE);
            	
            	explorerFooterNewFolder.setVisibility(View.VISIBLE);
				explorerListView.setVisibility(View.VISIBLE);
				
				String currentDirPath = Util.userUnderstandablePath(currentDir.getPath());
				header_text.setText(currentDirPath);
	    		// fillExplorerView also rebuilds the explorer adapter, since the shared dir list
	    		// may hold search rows by now.
	    		fillExplorerView(currentDir);
			}
			
			@Override
			public void onViewAttachedToWindow(View v) {
				explorerFooterNewFolder.setVisibility(View.GONE);
				explorerListView.setVisibility(View.GONE);
				searchListView.setVisibility(View.VISIBLE);
				
				// The warning shows only when the traversal marker file is missing and the
				// indexer's completed flag is still false; it appears at the top, offset 25, for
				// 6000 ms.
				if(!new File(Global.TRAVERSING_DONE_FILE_PATH).exists()) {
					if(!Traverse.SINGLETON.INDEXING_COMPLETED) {
						CommonActivityUtil.SINGLETON.showToastMessageOnSelectedPosition(getApplicationContext(), "Indexing file system... \nSearch results might be incomplete, until indexing is completed", 25, Gravity.TOP, 6000);
					}
				}
			}
		});
    }
    
	@Override
	public boolean onQueryTextSubmit(final String searchText) {
		// Removing the pending runnable first means only the latest query runs; the submit waits
		// 500 ms.
		handler.removeCallbacks(workRunnable);
		workRunnable = new Runnable() {
			@Override public void run() {
				searchListView.setAdapter(null);
				// Example: "  a " trims to "a", length 1, and shows the toast; "Ab " trims to "ab"
				// and searches for "ab". Text is lower-cased before searching.
				if(searchText != null && searchText.trim().length() >= 2){
					searchForQueryResult(searchText.toLowerCase().trim());
				} else {
					showToastMessage("Enter at least 2 characters to search...");
				}
			}
		};
		handler.postDelayed(workRunnable, 500 /*delay*/);
		// Returning true marks the submit as handled, so SearchView does not start its default
		// search intent.
		return true;
	}

	@Override
	public boolean onQueryTextChange(final String searchText) {
		// Debounces typing: each change cancels the pending search and posts a new one after 1000
		// ms. Typing "rep" quickly runs one search for "rep" once the user pauses a second;
		// shorter text only clears the results, with no toast.
		handler.removeCallbacks(workRunnable);
		workRunnable = new Runnable() {
			@Override public void run() {
				searchListView.setAdapter(null);
				if(searchText != null && searchText.trim().length() >= 2){
					searchForQueryResult(searchText.toLowerCase().trim());
				}
			}
		};
		handler.postDelayed(workRunnable, 1000 /*delay*/);
		return true;
	}
	
	/**
	 * Marks a new search, starts it below currentDir's absolute path, waits for it to finish and
	 * then shows a copy of Global.SEARCH_RESULTS.
	 */
	private void searchForQueryResult(final String searchText) {
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected void onPreExecute() {
				SearchHandler.SINGLETON.setNewSearch(true);
			}
			
			@Override
			protected Void doInBackground(Void... param) {
				try {
					SearchHandler.SINGLETON.search(currentDir.getAbsolutePath(), searchText);
					// Polls every 100 ms until Global.SEARCH_IN_PROGRESS is cleared; this executor
					// thread stays busy the whole time.
					while(Global.SEARCH_IN_PROGRESS) {
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        	
				return null;
			}

			protected void onPostExecute(Void param) {

				try {
					// Runs on the UI thread, so the list stays unresponsive for these 500 ms
					// before the results are read.
					Thread.sleep(500);
					if(Global.SEARCH_RESULTS!=null){
						// ArrayList.clone makes a shallow copy, so later changes to the global
						// list do not alter what is passed to fillSearchView.
						ArrayList<File> results = (ArrayList<File>) Global.SEARCH_RESULTS.clone();
						fillSearchView(results);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(Global.executor);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		// The up arrow behaves like the back button.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else if(id == R.id.actionsendto){
			
			// A fresh list each time, so earlier selections are not sent again; checked rows of
			// the explorer list are collected in display order.
			Global.selectedPathsToSendAL = new ArrayList<String>();
			
			for (int i = 0; i < dir.size(); i++){
				String name = dir.get(i).getName();
				String path = dir.get(i).getPath();
				
				if (dir.get(i).isChecked()){
					Global.selectedPathsToSendAL.add(path);
				}
			}
			
			// An empty selection shows a toast instead of opening the send screen.
			if(Global.selectedPathsToSendAL!=null && Global.selectedPathsToSendAL.size()>0){
				Intent in = new Intent(this,SendToWithNoEmailActivity.class);
				in.putExtra("comingFrom","fileExplorerActivity");
				startActivity(in);
			} else {
				Toast.makeText(getApplicationContext(), "Please select any file/folder to send", Toast.LENGTH_LONG).show();
			}
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the up arrow with no icon or title and removes the bar's shadow; failures are logged
	 * and never stop start-up.
	 */
	private void setActionBarIcon(){
    	try {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null){
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setIcon(null);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setElevation(0);
			}
		} catch (Exception Ex){
			Log.logExceptionWithSysout(Ex);
		}
    }
    
    /**
     * Showing sets the given title; hiding also blanks the text so nothing old reappears when the
     * title is turned on again.
     */
    private void setActionBarTitle(boolean titleVisible, String title){
    	try {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null){
				if(titleVisible){
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setTitle(title);
				} else {
					actionBar.setTitle("");
					actionBar.setDisplayShowTitleEnabled(false);
				}
			}
		} catch (Exception Ex){
			Log.logExceptionWithSysout(Ex);
		}
    }

	/**
	 * Returns null before the first init and after the instance that set it is destroyed.
	 */
	public static Activity getActivity()
	{
		return activity;
	}
	
	/**
	 * Holds the application context, so it stays valid after the activity is gone; null only
	 * before the first init.
	 */
	public static Context getContext()
	{
		return mContext;
	}
	
	/**
	 * Global.copiedPath is the directory the explorer starts in and that onBackPressed treats as
	 * the top; with none set the user is sent to LaunchActivity.
	 */
	private void getTheFileExplorerView() {
		if(Global.copiedPath == null) {
			Intent in = new Intent(FileExplorerActivity.this,LaunchActivity.class);
			startActivity(in);
		} else {
			currentDir = new File(Global.copiedPath);
			fillExplorerView(currentDir);
		}
	}
	
	/**
	 * reads the saved details from the device
	 */
	private void readSavedDetailsFromDevice(){
		// Each stored value replaces the Global one only when found; a missing value leaves the
		// Global field as it was.
		String email = getEmailFromSharedPreferences();
		String verifiedStatus = getVerifiedStatusFromSharedPreferences();
		String androidId = getAndroidId();
		
		if(email!=null) {
			Global.MY_USERID_FROM_SP = email;
		}
		if(verifiedStatus!=null) {
			Global.USERID_VERIFIED_STATUS_FROM_SP = verifiedStatus;
		}
		if(androidId!=null) {
			Global.ANDROID_ID = androidId;
		}
	}
	
	/**
	 * Must run after the views are looked up in init, since every listener is attached to one of
	 * them.
	 */
	private void setOnClickListerners(){
		
		header_home_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	// The header icon always leaves for LaunchActivity, whatever the current folder or
            	// pending action.
            	Intent in = new Intent(FileExplorerActivity.this,LaunchActivity.class);
            	startActivity(in);
            }
		});
		
		explorerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		    	// The "No files found" row is a placeholder and does nothing when tapped.
		    	Item item = fileArrayAdapter.getItem(position);

		    	if(item !=null && !item.getName().equalsIgnoreCase("No files found")){
		    		// A row with no path, or the starting directory's own row, leaves the
		    		// explorer: to LaunchActivity when the explorer tab is selected, otherwise to
		    		// CategorizedActivity.
		    		if(item.getPath() == null || item.getPath().equals(Global.copiedPath)){
		    			
		    			Intent in = new Intent(FileExplorerActivity.this,CategorizedActivity.class);
		    			if(Global.TAB_SELECTED_POSITION == Global.TAB_SELECTED_EXPLORER)
		    				in = new Intent(FileExplorerActivity.this,LaunchActivity.class);
		    			
		    			startActivity(in);
		    		} else{
		    			// Rows are told apart by their image type string; a folder row becomes
		    			// currentDir and is listed, a file row is opened, and any other type is
		    			// ignored.
		    			if(item.getImageType().equalsIgnoreCase("directory_icon")){
		    				currentDir = new File(item.getPath());
					    	fillExplorerView(currentDir);
		    			} else if(item.getImageType().equalsIgnoreCase("file_icon")){
		    				// open the file
		    				File openFile = new File(item.getPath());
		    				SimpleUtils.openFile(FileExplorerActivity.this,openFile);
		    			}
		    		}
		    	}
		    }
		});
		
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		    	// Same as the explorer list but without the leave-explorer case; tapping a folder
		    	// result lists it, and fillExplorerView then hides the search list.
		    	Item item = searchAdapter.getItem(position);

		    	if(item !=null && !item.getName().equalsIgnoreCase("No files found")){
		    		if(item.getImageType().equalsIgnoreCase("directory_icon")){
		    			currentDir = new File(item.getPath());
				    	fillExplorerView(currentDir);
	    			} else if(item.getImageType().equalsIgnoreCase("file_icon")){
	    				// open the file
	    				File openFile = new File(item.getPath());
	    				SimpleUtils.openFile(FileExplorerActivity.this,openFile);
	    			}
		    	}
		    }
		});
		
		selectWifiDirectFilesDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Collects checked rows from LaunchActivity's dir and fls lists, folders before
				// files, not from this activity's rows.
				Global.selectedPathsToSendAL = new ArrayList<String>(); // cleared
				
				for (int i = 0; i < LaunchActivity.dir.size(); i++){
					String name = LaunchActivity.dir.get(i).getName();
					String path = LaunchActivity.dir.get(i).getPath();
					
					if (LaunchActivity.dir.get(i).isChecked()){
						Global.selectedPathsToSendAL.add(path);
					}
				}
				
				for (int i = 0; i < LaunchActivity.fls.size(); i++){
					String name = LaunchActivity.fls.get(i).getName();
					String path = LaunchActivity.fls.get(i).getPath();
					
					if (LaunchActivity.fls.get(i).isChecked()){
						Global.selectedPathsToSendAL.add(path);
					}
				}

				if(Global.selectedPathsToSendAL!=null && Global.selectedPathsToSendAL.size()>0){
				} else {
					// With no row checked a toast asks for a selection.
					Toast.makeText(getApplicationContext(), "Please select any file/folder to send", Toast.LENGTH_LONG).show();
				}
			}
		});

		explorerFooterCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The selection is rebuilt from checked rows on every press; a copy started while
				// search results show is tagged "COPY_FROM_SEARCH_VIEW", which paste handles like
				// "COPY".
				Global.selectedPathsForExplorerActionsAL = new ArrayList<String>();
				getListOfFilesFoldersSelected();
				
				if(Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size()>0){
					
					if(searchListView.getVisibility() == View.VISIBLE) {
						Global.EXPLORER_ACTION = "COPY_FROM_SEARCH_VIEW";
					} else {
						Global.EXPLORER_ACTION = "COPY";
					}
					showPasteFooterIconsAndHideCopyFooterIcons();
				} else {
					Toast.makeText(getApplicationContext(), "Please select any file/folder to copy", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		explorerFooterCut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Cut stores the "MOVE" action; the move happens on paste, into whatever folder is
				// current then.
				Global.selectedPathsForExplorerActionsAL = new ArrayList<String>();
				getListOfFilesFoldersSelected();

				if(Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size()>0){
					Global.EXPLORER_ACTION = "MOVE";
					showPasteFooterIconsAndHideCopyFooterIcons();
				} else {
					Toast.makeText(getApplicationContext(), "Please select any file/folder to cut", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		explorerFooterRename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Global.selectedPathsForExplorerActionsAL = new ArrayList<String>();
				getListOfFilesFoldersSelected();
				
				if(Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size()>0){
					// Rename takes exactly one row; with two checked rows a toast asks for one and
					// no action is stored.
					if(Global.selectedPathsForExplorerActionsAL.size()>1) {
						Toast.makeText(getApplicationContext(), "Select only one file/folder to rename", Toast.LENGTH_LONG).show();
					} else {
						Global.EXPLORER_ACTION = "RENAME";
						
						String selectedFilePath = Global.selectedPathsForExplorerActionsAL.get(0);
						
						createRenameInputDialog(selectedFilePath);
					}
				} else {
					Toast.makeText(getApplicationContext(), "Select any file/folder to rename", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		explorerFooterDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Global.selectedPathsForExplorerActionsAL = new ArrayList<String>();
				getListOfFilesFoldersSelected();
				
				// The "DELETE" action is stored, but files are only removed after the confirmation
				// dialog's Yes button.
				if(Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size()>0){
					Global.EXPLORER_ACTION = "DELETE";
					createDeleteConfirmationDialog();
				} else {
					Toast.makeText(getApplicationContext(), "Please select any file/folder to delete", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		explorerFooterNewFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createNewFolderInputDialog();
			}
		});
		
		explorerFooterPaste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paste needs both a pending action and a non-empty selection; otherwise the
				// footer drops back to pick mode.
				if(Global.EXPLORER_ACTION != null && (Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size()>0)){
					
					// The target is currentDir of the explorer list, so paste is refused while
					// search results are showing.
					if(searchListView.getVisibility() == View.VISIBLE) {
						createInfoDialog("Invalid Operation", "Traverse to the folder you want to paste and redo the operation");
					} else {
						
						// Dispatch by action: local copies and remote copies each check write
						// permission first, moves do not; "RENAME", "DELETE" or any other value
						// only shows a toast.
						if(Global.EXPLORER_ACTION.equalsIgnoreCase("COPY") 
								|| Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_SEARCH_VIEW")){
		    				checkForWriteStoragePermissionsAndCopyFilesTo();
						} else if(Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_DEVICE")) {
							checkForWriteStoragePermissionsAndCopyFilesFromRemote();
						} else if(Global.EXPLORER_ACTION.equalsIgnoreCase("MOVE")){
							moveSelectedFileFoldersTo();
						} else {
							showToastMessage("Please copy any file/folder to paste");
						}
					}
				} else {
					showToastMessage("Please copy any file/folder to paste");
					showCopyFooterIconsAndHidePasteFooterIcons();
				}
			}
		});
		
		explorerFooterCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel clears the pending action and selection and returns the footer to pick
				// mode; nothing on disk changes.
				resetExplorerActions();
				showCopyFooterIconsAndHidePasteFooterIcons();
			}
		});
	}
	
	private void setSearchViewOnCloseListerners(){
		// Collapses the search view when it is closed; returning false lets SearchView run its own
		// close handling as well.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				searchView.onActionViewCollapsed();
				return false;
			}
		});
	}
	
	private void resetExplorerActions(){
		Global.EXPLORER_ACTION = null;
		// An empty list, not null, so the size checks in the footer handlers work without a null
		// check.
		Global.selectedPathsForExplorerActionsAL = new ArrayList<String>();
	}

	private void showPasteFooterIconsAndHideCopyFooterIcons() {
		
		// Paste mode hides the action bar title and shows only Paste and Cancel, plus new folder
		// where allowed.
		setActionBarTitle(false, "");
		
		// do not show the new folder icon when search listview is open or when in SD card path
		boolean inSDCARD_PATH = false;
		// Prefix check on path strings: with SDCARD_PATH /storage/sdcard1, a currentDir of
		// /storage/sdcard1/Photos counts as on the SD card and the new-folder button is hidden.
		if((Global.SDCARD_PATH != null && currentDir != null && currentDir.getPath().startsWith(Global.SDCARD_PATH.getPath())))
			inSDCARD_PATH = true;
		boolean searchViewVisible = searchListView.getVisibility() == View.VISIBLE;
		
		if(searchViewVisible || inSDCARD_PATH)
			explorerFooterNewFolder.setVisibility(View.GONE);
		else
			explorerFooterNewFolder.setVisibility(View.VISIBLE);

		explorerFooterCopy.setVisibility(View.GONE);
		explorerFooterCut.setVisibility(View.GONE);
		explorerFooterRename.setVisibility(View.GONE);
		explorerFooterDelete.setVisibility(View.GONE);
		
		explorerFooterPaste.setVisibility(View.VISIBLE);
		explorerFooterCancel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Pick mode shows copy, rename and delete; cut is added only outside the SD card path, and new
	 * folder follows the same rule as in paste mode.
	 */
	private void showCopyFooterIconsAndHidePasteFooterIcons() {
		
		setActionBarTitle(false, "");
		
		// do not show the new folder icon when search listview is open or when in SD card path
		boolean inSDCARD_PATH = false;
		if((Global.SDCARD_PATH != null && currentDir != null && currentDir.getPath().startsWith(Global.SDCARD_PATH.getPath())))
			inSDCARD_PATH = true;
		boolean searchViewVisible = searchListView.getVisibility() == View.VISIBLE;
		
		if(searchViewVisible || inSDCARD_PATH)
			explorerFooterNewFolder.setVisibility(View.GONE);
		else
			explorerFooterNewFolder.setVisibility(View.VISIBLE);
		
		explorerFooterPaste.setVisibility(View.GONE);
		explorerFooterCancel.setVisibility(View.GONE);
		
		explorerFooterCopy.setVisibility(View.VISIBLE);
		explorerFooterRename.setVisibility(View.VISIBLE);
		
		if(inSDCARD_PATH)
			explorerFooterCut.setVisibility(View.GONE);
		else
			explorerFooterCut.setVisibility(View.VISIBLE);
		
		explorerFooterDelete.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Appends the paths of checked rows in dir to Global.selectedPathsForExplorerActionsAL; it
	 * does not clear the list, so every caller assigns a fresh list first.
	 */
	private void getListOfFilesFoldersSelected(){
		for (int i = 0; i < dir.size(); i++){
			String name = dir.get(i).getName();
			String path = dir.get(i).getPath();
			
			if (dir.get(i).isChecked()){
				Global.selectedPathsForExplorerActionsAL.add(path);
			}
		}
	}

	/**
	 * Builds a non-cancelable dialog with a centred title and an input pre-filled "New folder"
	 * with the cursor at the end. Ok validates the name and creates the folder; a rejected name
	 * shows a toast, and the dialog closes after either button.
	 */
	private void createNewFolderInputDialog(){
		try{
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        
	        // title
	        TextView title = new TextView(this);
	        title.setPadding(0, 25, 0, 20);
	        title.setText("Create new folder");
	        title.setGravity(Gravity.CENTER_HORIZONTAL);
	        title.setTextSize(20);
	        title.setTextColor(Color.BLACK);
	        alertDialogBuilder.setCustomTitle(title);
	        alertDialogBuilder.setCancelable(false);

	        // input field for the folder name
	        final EditText input = new EditText(this);
	        input.setInputType(InputType.TYPE_CLASS_TEXT);
	        input.setText("New folder");
	        input.setSelection(input.getText().length()); 
	        alertDialogBuilder.setView(input);
	        // set dialog buttons
	        alertDialogBuilder
	                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog,int id) {
	                    	String currentEnteredDirName = input.getText().toString();
	                    	// Example: currentDir /sdcard/Docs and name "Notes" give
	                    	// /sdcard/Docs/Notes; a name containing "/" such as "a/b" makes mkdirs
	                    	// create both levels.
	                    	String createNewDirName = currentDir+"/"+currentEnteredDirName;
	                    	File newFolder = new File(createNewDirName);
	                    	
	                    	// Checks run in order: empty name, a name starting with ".", then an
	                    	// existing entry with that name.
	                    	if(currentEnteredDirName.length()<=0){
	                    		showToastMessage("Folder name cannot be empty");
	                    		return;
	                    	} else if(currentEnteredDirName.startsWith(".")){
	                    		showToastMessage("Could not create folder \nName cannot start with ' . '");
	                    		return;
	                    	} else if(newFolder.exists()){
	                    		showToastMessage("Could not create folder \nName already exists");
	                    		return;
	                    	} else {
	                    		// The list is redrawn only when mkdirs reports success; a failure
	                    		// leaves the list unchanged and shows nothing.
	                    		boolean success = newFolder.mkdirs();
	                    		if (success){
	                    			fillExplorerView(currentDir);
	                    		}
	                    	}
	                    }
	                  })
	                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog,int id) {	
	                    }
	                  });
	        
	        // create alert dialog
	        AlertDialog alertDialog = alertDialogBuilder.show();
	        
	        // No message is set on this dialog, so the message view may be absent; hence the null
	        // check.
	        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			if(textView != null)
				textView.setGravity(Gravity.CENTER);

	        // show it
	        alertDialog.show();
	        
	        // Called after the dialog is shown, since the window flags apply to its live window.
	        showSoftKeyboard(alertDialog);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void createRenameInputDialog(String selectedFilePath){
		try{
			// The parent and name are kept separately so the dialog can pre-fill the current name
			// and the new path can be built in the same parent.
			final String selectedFileParentPath = new File(selectedFilePath).getParent();
			final String selectedFileName = new File(selectedFilePath).getName();
			
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        
	        // title
	        TextView title = new TextView(this);
	        title.setPadding(0, 25, 0, 20);
	        title.setText("Rename");
	        title.setGravity(Gravity.CENTER_HORIZONTAL);
	        title.setTextSize(20);
	        title.setTextColor(Color.BLACK);
	        alertDialogBuilder.setCustomTitle(title);
	        alertDialogBuilder.setCancelable(false);

	        // input field for the new name
	        final EditText input = new EditText(this);
	        input.setInputType(InputType.TYPE_CLASS_TEXT);
	        input.setText(selectedFileName);
	        input.setSelection(input.getText().length());
	        alertDialogBuilder.setView(input);
	        
	        // set dialog buttons
	        alertDialogBuilder
	                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog,int id) {
	                    	// All checks and the rename itself happen in
	                    	// validateAndRenameTheSelectedFile.
	                    	validateAndRenameTheSelectedFile(input,selectedFileParentPath,selectedFileName);
	                    }
	                  })
	                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog,int id) {	
	                    	// cleared the explorer actions
	            			resetExplorerActions();
	                    }
	                  });
	        
	        // create alert dialog
	        AlertDialog alertDialog = alertDialogBuilder.show();
	        
	        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			if(textView != null)
				textView.setGravity(Gravity.CENTER);

	        // show it
	        alertDialog.show();
	        
	        showSoftKeyboard(alertDialog);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Validates the typed name, then renames in place: File.renameTo for internal storage, or the
	 * document-tree route on the SD card. Example: parent /sdcard/Docs, name a.txt, typed b.txt
	 * renames /sdcard/Docs/a.txt to /sdcard/Docs/b.txt.
	 */
	private void validateAndRenameTheSelectedFile(final EditText editText, String selectedFileParentPath, String selectedFileName){
    	String currentEnteredDirName = editText.getText().toString();
    	String selectedFilePath = selectedFileParentPath+"/"+selectedFileName;
    	File selectedFile = new File(selectedFilePath);
    	
    	String renameToFilePath = selectedFileParentPath+"/"+currentEnteredDirName;
    	File renameToFile = new File(renameToFilePath);
    	// "Folder" is used only when the target path is already an existing directory; otherwise
    	// the messages say "File".
    	String fileFolder = "File";
    	if(renameToFile.isDirectory())
    		fileFolder = "Folder";
    	
    	if(currentEnteredDirName.length()<=0){
    		showToastMessage(fileFolder+" name cannot be empty");
    		return;
    	} else if(currentEnteredDirName.startsWith(".")){
    		showToastMessage("Could not rename \n"+fileFolder+" name cannot start with ' . '");
    		return;
    	} else if(selectedFile.getAbsolutePath().equals(renameToFile.getAbsolutePath())){
    		showToastMessage("No change in name");
    		return;
    	} else if(renameToFile.exists()){
    		showToastMessage("Could not rename \n"+fileFolder+" already exists");
    		return;
    	} else {
    		int storageType = Global.INTERNAL_STORAGE;
    		try {
        		// The storage type comes from currentDir, not from the selected file's own parent.
        		if((Global.SDCARD_PATH != null && currentDir.getPath().startsWith(Global.SDCARD_PATH.getPath())))
    				storageType = Global.SDCARD_STORAGE;
    			
    			// Below API 23 an SD card rename is refused with a dialog and nothing changes.
    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && storageType == Global.SDCARD_STORAGE) {
    				createInfoDialog("Operation failed", "\nYour device doesn't allow Ixdeno to write on the external SD card\n");
    				return;
    			}
        	} catch(Exception e){
        		e.printStackTrace();
        	}
    		
    		if(storageType == Global.INTERNAL_STORAGE){
    			boolean success = renameSelectedFileOrFolder(selectedFile, renameToFile);
	    		postRenameAction(success);
    		} else {
    			getSDCardAccessToRenameTheFile(selectedFile, currentEnteredDirName);
    		}
    	}
    }
	
	/**
	 * Resets the grant state, asks the UI thread for the document-tree dialog, and polls every 100
	 * ms. State 1 renames through the granted tree and returns its result; state 2 ends the loop
	 * and returns null, which onPostExecute reports as cancelled by the user. An exception also
	 * returns null.
	 */
	private void getSDCardAccessToRenameTheFile(final File selectedFileToRenameTo, final String renameFileNameTo){
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				uriFromDocumentTree = null;
	    		Global.SDCARD_ACCESS_STATE = 0;
			}

			@Override
			protected Boolean doInBackground(Void... param) {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							createDocumentTreeOpenDialog();
						}
					});
					
					// wait until the user granted (1) or cancelled (2) the SD card access
					while(Global.SDCARD_ACCESS_STATE != 2) {
						// The grant is read only after state 1 is set, which onActivityResult does
						// after storing the URI.
						if(Global.SDCARD_ACCESS_STATE == 1) {
							boolean success = FileExplorerActivityUtil.renameDocumentOnSDCard(FileExplorerActivity.this, uriFromDocumentTree, selectedFileToRenameTo, renameFileNameTo);
							return success;
						}
						Thread.sleep(100);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	
				return null;
			}

			protected void onPostExecute(Boolean success) {
				if(success == null) {
					createInfoDialog("Operation failed", "\nTask cancelled by user\n");
					return;
				}
				
				postRenameAction(success);
			}
		}.executeOnExecutor(Global.executor);
	}
	
	/**
	 * On success a list of search results is left as it is and a dialog confirms instead, because
	 * the renamed item is not the current folder's listing; otherwise the folder is listed again.
	 * Both outcomes clear the action and return to pick mode.
	 */
	private void postRenameAction(boolean success){
		if(success){
			showToastMessage("Renamed successfully");
			if(searchListView.getVisibility() == View.VISIBLE)
				createInfoDialog("Rename", "Successfully renamed");
			else
				fillExplorerView(currentDir);
		}
		else
			showToastMessage("Could not rename");
		
		resetExplorerActions();
		showCopyFooterIconsAndHidePasteFooterIcons();
	}
	
	private void showSoftKeyboard(AlertDialog alertDialog){
		// Clears the window flags that stop the dialog from taking focus and the input method,
		// then asks for the keyboard to stay visible so the name can be typed at once.
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);	
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * shows the toast of given message on UI thread
	 * @param message
	 */
	private void showToastMessageOnUIThread(final String message){
		// Background tasks call this, since toasts here are shown through the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToastMessage(message);
			}
		});
	}
	
	/**
	 * shows the given message as toast message
	 * @param message
	 */
	private void showToastMessage(String message){
		// Centres the toast text when the message view is found; the toast shows for the long
		// duration.
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
		TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
		if(textView != null)
			textView.setGravity(Gravity.CENTER);
		toast.show();
	}
	
	/**
	 *  create the confirmation dialog, when user tries to delete any file/folders
	 */
	private void createDeleteConfirmationDialog(){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			// title
	        TextView title = new TextView(this);
	        title.setPadding(0, 25, 0, 20);
	        title.setText("Delete?");
	        title.setGravity(Gravity.CENTER_HORIZONTAL);
	        title.setTextSize(20);
	        title.setTextColor(Color.RED);
	        builder.setCustomTitle(title);
	        
			// Non-cancelable with a red title and a red Yes button, so the user must pick an
			// answer. No only clears the selection and the "DELETE" action and leaves the footer
			// as it was.
			builder.setMessage("Are you sure you want to delete selected files/folders? \n\nThis action cannot be reverted back");
			builder.setCancelable(false);
			// "Yes" button
			builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is dismissed before the delete starts, which may ask for
							// a second dialog for SD card access.
							dialog.dismiss();
							deleteSelectedFilesAndFolders();
						}
					});
			// "No" button
			builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resetExplorerActions();
						}
					});
			// show() creates and displays the dialog; its button and message views can only be
			// looked up after that.
			AlertDialog dialog = builder.show();
			
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			if(textView != null)
				textView.setGravity(Gravity.CENTER);
			
			dialog.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Background copy and move loops call this after each success; the runnable reads currentDir
	 * when it runs, not when it is posted.
	 */
	private void fillExplorerViewOnUIThread(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fillExplorerView(currentDir);
			}
		});
	}

	/**
	 * Lists folder f: clears clipboard values, asks FileExplorerActivityUtil to fill the rows,
	 * shows a readable path in the header, leaves search mode if it was on, and attaches a new
	 * adapter over dir. Every caller passes currentDir or sets it to f first, because the adapter
	 * is given currentDir's path. Exceptions are printed and the old list stays.
	 */
	private void fillExplorerView(File f){
		try {
			SimpleUtils.clearValuesFromClipBoard(this);

			FileExplorerActivityUtil.fillExplorerView(f);
			
			String currentDirPath = Util.userUnderstandablePath(f.getPath());
			header_text.setText(currentDirPath);
			
			// Listing a folder always ends search mode, including the new-folder button that
			// search hid.
			if (searchListView.getVisibility() == View.VISIBLE){
				searchListView.setVisibility(View.GONE);
				explorerListView.setVisibility(View.VISIBLE);
				explorerFooterNewFolder.setVisibility(View.VISIBLE);
			}
		
			fileArrayAdapter = new FileArrayAdapter(FileExplorerActivity.this,R.layout.explorer_view,dir,Global.VIEW_TYPE_EXPLORER,currentDir.getAbsolutePath());
			explorerListView.setAdapter(fileArrayAdapter);
			// The adapter also listens to scrolling, so it gets the list's scroll events.
			explorerListView.setOnScrollListener(fileArrayAdapter);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills dir with the result rows, shows "Search results" with the current folder's path in the
	 * header, and attaches a search-type adapter. Because dir is shared, the explorer list is
	 * rebuilt by fillExplorerView when search closes.
	 */
	private void fillSearchView(ArrayList<File> searchResults){
		SimpleUtils.clearValuesFromClipBoard(this);
		
		FileExplorerActivityUtil.fillSearchView(searchResults);
		
		String currentDirPath = Util.userUnderstandablePath(currentDir.getPath());
		header_text.setText("Search results \n("+currentDirPath+")");
    	
		searchAdapter = new FileArrayAdapter(FileExplorerActivity.this,R.layout.explorer_view,dir,Global.VIEW_TYPE_SEARCH,currentDir.getAbsolutePath());
		searchListView.setAdapter(searchAdapter);
		searchListView.setOnScrollListener(searchAdapter);
	}
	
	/**
	 * creates the cancel-able info dialog on the current activity
	 * @param header
	 * @param message
	 */
	private void createInfoDialog(String header, String message) {
		// Cancelable info dialog whose only button, Close, just dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(header);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
	}
	
	/**
	 * creates the dialog to get and open document tree, which is needed to access the SD card in MarshMallow and above
	 */
	private void createDocumentTreeOpenDialog(){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("\nPlease choose the target directory of external SD card to grant permissions to operate\n");
			builder.setCancelable(false);
			// "Select" button
			builder.setPositiveButton("Select",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openIntentAndSelectDocumentTreeForSDCardAccess();
					}
				});
			// "Cancel" button
			builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Global.SDCARD_ACCESS_STATE = 2;
					}
				});
			builder.create().show();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * check for permissions_read_storage in marshmallow and above
	 */
	private void checkForReadStoragePermissionsAndGetExplorerView() {
		// Permission is checked at runtime only on API 23 and above; older devices go straight to
		// the listing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_STORAGE);
		} else {
			getTheFileExplorerView();
		}
	}
	
	/**
	 * check for permissions_write_storage in marshmallow and above
	 */
	private void checkForWriteStoragePermissionsAndCopyFilesTo() {
		// Without write permission the copy resumes from onRequestPermissionsResult once granted;
		// the stored action and selection stay set meanwhile.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_STORAGE);
		} else {
			copySelectedFileFoldersTo();
		}
	}
	
	/**
	 * check for permissions_write_storage in marshmallow and above
	 */
	private void checkForWriteStoragePermissionsAndCopyFilesFromRemote() {
		// Same as the local copy check, with its own request code so the result resumes the remote
		// copy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_STORAGE_FROM_REMOTE);
		} else {
			copySelectedFileFoldersFromRemote();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each request asks for a single permission, so only the first result is checked; a grant
		// resumes the action that asked and a denial shows a toast pointing to the settings.
		if (requestCode == PERMISSIONS_REQUEST_READ_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				getTheFileExplorerView();
			else 
				Toast.makeText(this, "Could not read your storage. You can change permissions from Settings -> App permissions", Toast.LENGTH_LONG).show();
		}
		
		if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				copySelectedFileFoldersTo();
			else 
				Toast.makeText(this, "Could not write to your storage. You can change permissions from Settings -> App permissions", Toast.LENGTH_LONG).show();
		}
		
		if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE_FROM_REMOTE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				copySelectedFileFoldersFromRemote();
			else 
				Toast.makeText(this, "Could not write to your storage. You can change permissions from Settings -> App permissions", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * intent/method to open the target directory to access the SD card in MarshMallow and above
	 */
	private void openIntentAndSelectDocumentTreeForSDCardAccess() {
		// The picker's result comes back to onActivityResult with RQS_OPEN_DIRECTORY.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(intent, RQS_OPEN_DIRECTORY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if (requestCode == RQS_OPEN_DIRECTORY) {
			// Cancel sets state 2. On OK the URI is stored and its write permission taken as
			// persistable before state 1 is set, because loops waiting on state 1 read
			// uriFromDocumentTree right away. Any other result code leaves the state at 0 and the
			// loops keep waiting.
			if (resultCode == Activity.RESULT_CANCELED) {
				Global.SDCARD_ACCESS_STATE = 2;
			} else if (resultCode == Activity.RESULT_OK) {
				uriFromDocumentTree = resultData.getData();
				int takeFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				getContentResolver().takePersistableUriPermission(uriFromDocumentTree, takeFlags);
				
				Global.SDCARD_ACCESS_STATE = 1;
			}
		}
	}
	
	/**
	 * copies the selected files/folders from device to local device
	 */
	private void copySelectedFileFoldersFromRemote() {
		
		// Read once before the task starts, so every item in the batch uses the same remote device
		// values.
		final String remoteMacAddress = Global.REMOTE_MAC_ADDRESS;
		final String deviceName = Global.REMOTE_DEVICE_NAME;
		
		// The chosen storage goes into the copyToMedia field, which the background loop reads for
		// each item.
		copyToMedia = Global.INTERNAL_STORAGE;
		try {
			if((Global.SDCARD_PATH != null && currentDir.getPath().startsWith(Global.SDCARD_PATH.getPath())))
				copyToMedia = Global.SDCARD_STORAGE;
			
			// Below API 23 copying onto the SD card is refused with a dialog before any transfer
			// starts.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && copyToMedia == Global.SDCARD_STORAGE) {
				createInfoDialog("Operation failed", "\nYour device doesn't allow Ixdeno to write on the external SD card\n");
				return;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		final int copyToMediaFinal = copyToMedia;
		
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected void onPreExecute() {
				uriFromDocumentTree = null;
	    		Global.SDCARD_ACCESS_STATE = 0;
			}

			@Override
			protected Void doInBackground(Void... param) {
				try {
					// For the SD card the task blocks here until the user grants or cancels the
					// tree; without a grant SD card items are not pasted.
					if(copyToMediaFinal == Global.SDCARD_STORAGE) {
						createDocumentTreeDialog();
					}
					
					for (int i = 0; i < Global.selectedPathsForExplorerActionsAL.size(); i++) {
						String filePath = Global.selectedPathsForExplorerActionsAL.get(i);
						
						File f = new File(filePath);
						String fileLocation = f.getPath(); 
						String name = new File(filePath).getName();
						// Every item lands in currentDir; the status bar shows a start message
						// through updateTransferStatusDevice before each paste call.
						String writeToFileLocation = currentDir.getPath();
						
						String statusText = "Start copying: "+fileLocation+" from "+deviceName;
						updateTransferStatusDevice(writeToFileLocation, name, statusText);
						
						if(copyToMedia == Global.INTERNAL_STORAGE){
							FileTransferImpl.SINGLETON.pasteFromRemoteToLocal("NA", fileLocation, writeToFileLocation, deviceName, remoteMacAddress);
						} else {
							if(uriFromDocumentTree != null){
								String target = uriFromDocumentTree.toString();
								FileTransferImpl.SINGLETON.pasteFromRemoteToLocalSDCard(target, fileLocation, writeToFileLocation, deviceName, remoteMacAddress);
							}
						}
	        		}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	
				return null;
			}

			protected void onPostExecute(Void param) {
				// The action and selection are cleared when the loop ends, and the footer returns
				// to pick mode.
				resetExplorerActions();  
				showCopyFooterIconsAndHidePasteFooterIcons();
			}
		}.executeOnExecutor(Global.executor);
	}
	
	/**
	 * Storage choice of the latest remote copy, set by copySelectedFileFoldersFromRemote and read
	 * by its background loop.
	 */
	int copyToMedia;
	/**
	 * copies the selected files/folders into the current directory / SD card
	 */
	private void copySelectedFileFoldersTo() {
		
		int storageType = Global.INTERNAL_STORAGE;
		try {
			if((Global.SDCARD_PATH != null && currentDir.getPath().startsWith(Global.SDCARD_PATH.getPath())))
				storageType = Global.SDCARD_STORAGE;
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && storageType == Global.SDCARD_STORAGE) {
				createInfoDialog("Operation failed", "\nYour device doesn't allow Ixdeno to write on the external SD card\n");
				return;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		final int copyToMediaFinal = storageType;
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				uriFromDocumentTree = null;
	    		Global.SDCARD_ACCESS_STATE = 0;
	    		
	    		// The flag is set before the percentage poller starts, since the poller waits for
	    		// it and stops once onPostExecute clears it; the copy task and the poller each
	    		// hold a pool thread for the whole copy.
	    		Global.TRANSFER_IN_PROGRESS = true;
				initCopyProgressbar();
				updatePercentageCopied();
			}

			@Override
			protected Void doInBackground(Void... param) {
				try {
					ArrayList<String> totalDirectoriesToCopy = new ArrayList<String>();
					ArrayList<String> totalFilesToCopy = new ArrayList<String>();
					collectFilesFoldersFromSelected(totalDirectoriesToCopy, totalFilesToCopy);
					
					// Folders are created up front only on internal storage; on the SD card the
					// task returns early when no tree was granted.
					if(copyToMediaFinal == Global.INTERNAL_STORAGE) {
						createTargetDirectories(totalDirectoriesToCopy);
					} else {
						createDocumentTreeDialog();
						if(uriFromDocumentTree == null)
							return null;
					}
					copyCollectedFilesToTarget(totalFilesToCopy, copyToMediaFinal);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	
				return null;
			}

			protected void onPostExecute(Void param) {
				// The dialog is dismissed and reset, and clearing the flag ends the percentage
				// poller's loop.
				progressDialog.dismiss();
				progressDialog.setMessage("");
				progressDialog.setProgress(0);
				Global.TRANSFER_IN_PROGRESS = false;
				
				resetExplorerActions();  
				showCopyFooterIconsAndHidePasteFooterIcons();
			}
		}.executeOnExecutor(Global.executor);
	}
	
	/**
	 * collects the list of all directories present inside given list of selected directory paths
	 * @param totalDirectoriesToCopy
	 * @param totalFilesToCopy
	 */
	private void collectFilesFoldersFromSelected(ArrayList<String> totalDirectoriesToCopy, ArrayList<String> totalFilesToCopy){
		// For each selected path: a folder adds its own name, then Common adds the folders and
		// files inside it; a plain file adds a "name||parent" entry. Example: /sdcard/a.txt adds
		// "a.txt||/sdcard".
		for (int i = 0; i < Global.selectedPathsForExplorerActionsAL.size(); i++) {
    		String filePath = Global.selectedPathsForExplorerActionsAL.get(i);
    		
			File sourceFile = new File(filePath); 
			String sourceFileName = sourceFile.getName();
			String sourceFileParent = sourceFile.getParent();

    		if(sourceFile.isDirectory()){
    			totalDirectoriesToCopy.add(sourceFile.getName());
    			
    			// get all directories inside to be copied directories
    			Common.SINGLETON.getDirsFromDirPathForExplorer(sourceFile,sourceFile,totalDirectoriesToCopy);
    			Common.SINGLETON.getFilesFromDirPathForExplorer(sourceFile,sourceFile,totalFilesToCopy);
    		} else {
    			totalFilesToCopy.add(sourceFileName+"||"+sourceFileParent);
    		}
    	}
	}
	
	/**
	 * creates the target directories
	 * @param totalDirectoriesToCopy
	 */
	private void createTargetDirectories(ArrayList<String> totalDirectoriesToCopy){
		// create that many directories/folders
		for (int i = 0; i < totalDirectoriesToCopy.size(); i++) {
			try {
	    		String folderName = totalDirectoriesToCopy.get(i);
	    		String newFolderPathToCreate = currentDir.getPath()+"/"+folderName;
	        	File newDir = new File(newFolderPathToCreate);
				if(!newDir.exists()){
					newDir.mkdirs();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * creates the document tree open dialog and waits until the user granted or cancelled the access
	 */
	private void createDocumentTreeDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createDocumentTreeOpenDialog();
			}
		});

		try {
			while(Global.SDCARD_ACCESS_STATE != 2) {
				if(Global.SDCARD_ACCESS_STATE == 1)
					return;
				
				Thread.sleep(100);
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createInfoDialog("Operation failed", "\nTask cancelled by user\n");
				}
			});
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * copies the given list of files to target
	 * @param totalFilesToCopy entries in the form "name||parent"
	 * @param storageType
	 */
	private void copyCollectedFilesToTarget(ArrayList<String> totalFilesToCopy, int storageType) {
		
		boolean copiedAny = false;
		int totalLength = totalFilesToCopy.size(); 
		// copy the files into the current directory
		for (int i = 0; i < totalLength; i++) {
			try {
	    		String fileName = totalFilesToCopy.get(i);
	    		
	    		// split takes a regular expression, so each pipe is escaped; an unescaped "||"
	    		// would match the empty string.
	    		String[] fileNameAndParent = fileName.split("\\|\\|");
	    		if(fileNameAndParent.length == 2){
	    			String fileParent = fileNameAndParent[1];
	    			fileName = fileParent+"/"+fileNameAndParent[0];
	    			
		    		File sourceFile = new File(fileName); 
		        	String targetPath = currentDir.getPath()+"/"+fileNameAndParent[0];
		        	File targetFile = new File(targetPath);
		        	
		        	if(!sourceFile.exists()){
						showToastMessageOnUIThread("Could not copy \nSource file '"+sourceFile+"' doesn't exists");
		        	} else if(targetFile.exists()){
						showToastMessageOnUIThread("Could not copy \n'"+targetFile.getName()+"' already exists");
					} else {
						int position = i+1;
						String sourceFileName = fileNameAndParent[0];
						
						// to set the progress bar title and body on UI thread
						String sourceFileSize = Common.SINGLETON.humanReadableByteCount(sourceFile.length(), false);
						setProgressbarTitleBodyOnUIThread(position, totalLength, sourceFileName, sourceFileSize);
						
						boolean success;
						if(storageType == Global.INTERNAL_STORAGE)
							success = FileExplorerActivityUtil.copyFileUsingStream(sourceFile, targetFile);
						else 
							success = FileExplorerActivityUtil.copyFileToSDCardUsingStream(FileExplorerActivity.this,uriFromDocumentTree,sourceFile,targetFile);
						
						// The list is redrawn after every successful file, and the final toast
						// appears only when at least one file was copied.
						if(success) {
							fillExplorerViewOnUIThread();
							copiedAny = true;
						} else {
							showToastMessageOnUIThread("Could not copy: "+sourceFileName);
						}
					}
	    		}
			} catch(Exception e){
				e.printStackTrace();
			}
    	}
		
		if(copiedAny)
			showToastMessageOnUIThread("Successfully copied");
	}
	
	/**
	 * get the copy percentage done and update it on the progress bar
	 */
	private void updatePercentageCopied(){
		
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected void onPreExecute() {}

			@Override
			protected Void doInBackground(Void... param) {

				try {
					while(!Global.TRANSFER_IN_PROGRESS){
						Thread.sleep(1000);
					}
					
					while(Global.TRANSFER_IN_PROGRESS){
						int percentageCopied = FileExplorerActivityUtil.percentageCopied;
						setProgressOnUIThread(percentageCopied);
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	
				return null;
			}

			protected void onPostExecute(Void param) {
			}

		}.executeOnExecutor(Global.executor);
		
	}
	/**
	 * Example: the third of five files, report.pdf at 1.2 MB, shows "Copying 3/5 (1.2 MB)" as
	 * title and the file name under a blank line as message.
	 */
	private void setProgressbarTitleBodyOnUIThread(final int currentFileNumber, final int totalFiles, final String currentFileName, final String currentFileSize){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String message = "\n"+currentFileName;
				progressDialog.setMessage(message);

				String currentDirName = "Copying "+currentFileNumber+"/"+totalFiles+" ("+currentFileSize+")";
				progressDialog.setTitle(currentDirName);
			}
		});
	}
	/**
	 * Posts the percentage to the progress dialog on the UI thread.
	 */
	private void setProgressOnUIThread(final int progress){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setProgress(progress);
			}
		});
	}
	
	/**
	 * moves the selected file/folder to new path
	 */
	private void moveSelectedFileFoldersTo() {
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected void onPreExecute() {}

			@Override
			protected Void doInBackground(Void... param) {
				boolean movedAny = false;
				for (int i = 0; i < Global.selectedPathsForExplorerActionsAL.size(); i++) {
					try {
						String filePath = Global.selectedPathsForExplorerActionsAL.get(i);
						
						File selectedFile = new File(filePath);
						String selectedFileName = selectedFile.getName();
						String renameToFilePath = currentDir.getPath()+"/"+selectedFileName;
						File renameToFile = new File(renameToFilePath);
				    	
						String fileFolder = "File";
				    	if(renameToFile.isDirectory())
				    		fileFolder = "Folder";
				    	
				    	if(renameToFile.exists()){
				    		showToastMessageOnUIThread("Could not move \n"+fileFolder+" already exists");
				    		return null;
				    	} else {
				    		boolean success = renameSelectedFileOrFolder(selectedFile, renameToFile);
				    		// Each successful move redraws the list on the UI thread.
				    		if(success){
				    			fillExplorerViewOnUIThread();
				    			movedAny = true;
				    		}
					    }
					} catch(Exception e){
						e.printStackTrace();
					}
				}
				
				if(movedAny)
					showToastMessageOnUIThread("Successfully moved");
	        	
				return null;
			}

			protected void onPostExecute(Void param) {
				// The action and selection are cleared and the footer returns to pick mode,
				// whether or not anything moved.
				resetExplorerActions();  
				showCopyFooterIconsAndHidePasteFooterIcons();
			}

		}.executeOnExecutor(Global.executor);
	}
	
	/**
	 * renames the file/folder
	 * @param selectedFile
	 * @param renameToFile
	 * @return
	 */
	private boolean renameSelectedFileOrFolder(File selectedFile, File renameToFile){
		try{
			return selectedFile.renameTo(renameToFile);
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * delete the selected files and folders
	 */
	private void deleteSelectedFilesAndFolders(){
		
		int storageType = Global.INTERNAL_STORAGE;
		try {
			if((Global.SDCARD_PATH != null && currentDir.getPath().startsWith(Global.SDCARD_PATH.getPath())))
				storageType = Global.SDCARD_STORAGE;
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && storageType == Global.SDCARD_STORAGE) {
				createInfoDialog("Operation failed", "\nYour device doesn't allow Ixdeno to delete from the external SD card\n");
				return;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		final int deleteFromFinal = storageType;
		
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected void onPreExecute() {
				uriFromDocumentTree = null;
	    		Global.SDCARD_ACCESS_STATE = 0;
			}

			@Override
			protected Boolean doInBackground(Void... param) {
				try {
					// The wait loop is inline here: state 2 ends the task with null and state 1
					// continues to the deletes.
					if(deleteFromFinal == Global.SDCARD_STORAGE) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								createDocumentTreeOpenDialog();
							}
						});
						
						// wait until the user granted (1) or cancelled (2) the SD card access
						while(true) {
							if(Global.SDCARD_ACCESS_STATE == 2) {
								return null;
							}
							if(Global.SDCARD_ACCESS_STATE == 1) {
								break;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} 
					}
				
					for(int i=0;i<Global.selectedPathsForExplorerActionsAL.size();i++){
						try {
							String selectedFilePath = Global.selectedPathsForExplorerActionsAL.get(i);
							File selectedFileToDelete = new File(selectedFilePath);
							boolean success = true;
							
							if(deleteFromFinal == Global.INTERNAL_STORAGE) {
								// Internal deletes do not report per-item results; success stays
								// true for them.
								deleteRecursive(selectedFileToDelete);
							} else {
								success = FileExplorerActivityUtil.deleteDocumentFromSDCard(FileExplorerActivity.this,uriFromDocumentTree,selectedFileToDelete);
								if(!success) {
									showToastMessageOnUIThread("Could not delete: "+selectedFileToDelete.getName());
								}
							}
						} catch (Exception e){
							e.printStackTrace();
						}
					}
					
					// Reaching here returns true even if single items failed, since each item's
					// exception is caught inside the loop.
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			protected void onPostExecute(Boolean success) {
				resetExplorerActions();  
				if(success == null) {
					createInfoDialog("Operation failed", "\nTask cancelled by user\n");
					return;
				}
				
				if(!success){
					showToastMessage("Could not delete");
				} else {
					if(searchListView.getVisibility() == View.VISIBLE)
						createInfoDialog("Delete", "Successfully deleted");
					else
						fillExplorerView(currentDir);
				}
			}

		}.executeOnExecutor(Global.executor);
	}
	
	/**
	 * Depth first: children are deleted before their folder, since a folder must be empty to be
	 * deleted. listFiles gives null for a file or an unreadable folder, and then only the entry
	 * itself is deleted; delete results are not checked.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    File[] children = fileOrDirectory.isDirectory() ? fileOrDirectory.listFiles() : null;
	    if (children != null)
	        for (File child : children)
	            deleteRecursive(child);
	    fileOrDirectory.delete();
	}
	
	/**
     * gets the email from shared preferences
     * @return
     */
    private String getEmailFromSharedPreferences(){
		sharedpreferences = getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Map m = sharedpreferences.getAll();
		String email = null;
		Set entries = m.entrySet();
		Iterator itr = entries.iterator();
		while (itr.hasNext()) {
		    Map.Entry mapEntry = (Map.Entry) itr.next();
		    String key = (String) mapEntry.getKey();
		    if(key.equalsIgnoreCase(Global.SP_USERID_KEY)){
		    	email = (String) mapEntry.getValue();
		    	return email;
		    }
		}
		
		return null;
	}
	
    /**
     * gets the verified status from shared preferences
     * @return
     */
	private String getVerifiedStatusFromSharedPreferences() {
		// Same scan as the email lookup, for the key Global.SP_VERIFIED_STATUS_KEY.
		sharedpreferences = getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Map m = sharedpreferences.getAll();
		
		String status = null;
		Set entries = m.entrySet();
		Iterator itr = entries.iterator();
		while (itr.hasNext()) {
		    Map.Entry mapEntry = (Map.Entry) itr.next();
		    String key = (String) mapEntry.getKey();
		    if(key.equalsIgnoreCase(Global.SP_VERIFIED_STATUS_KEY)){
		    	status = (String) mapEntry.getValue();
		    	return status;
		    }
		    	
		}
		
		return null;
	}

	/**
	 * gets the device id
	 * @return
	 */
	private String getAndroidId() {
	    // Settings.Secure.ANDROID_ID for this device.
	    return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Called by transfer code from other threads, so the text is set on the UI thread. The sender
	 * side, matched against Global.AT_SENDER ignoring case, shows "Transferring name - 40%"; any
	 * other value shows "Receiving name - 40%".
	 */
	@Override
	public void updatePercentageTransferredDevice(final String isSenderOrReceiver, 
			final String fileFolderName, long totalSize, 
			final int percentageTransferred) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String text = "";
				if(isSenderOrReceiver.equalsIgnoreCase(Global.AT_SENDER))
					text = "Transferring "+fileFolderName+" - "+percentageTransferred+"%";
				else 
					text = "Receiving "+fileFolderName+" - "+percentageTransferred+"%";
				
				statusBarInfo.setText(text);
			}
		});
	}

	@Override
	public void updateStatusMsgLocal(String statusText) {}
	
	/**
	 * Shows only the status text in the status bar; the location and name are not used here. The
	 * remote copy loop also calls this before each item.
	 */
	@Override
	public void updateTransferStatusDevice(final String fileLocation, String name, final String statusText) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusBarInfo.setText(statusText);
			}
		});
	}

	@Override
	public void writeOrOverwriteStatusDevice(String address, String fileLocation,
			String writeToFileLocation, String destinationDeviceName,
			String title, int fileNumber, String fileSize) {}

	@Override
	public void updateTransferStatusLocal(String fileLocation, String name, String statusText) {}
	
	/**
	 * Chains to the handler that was the default when it was created. As an inner class it uses
	 * the enclosing activity's cache directory for the heap dump.
	 */
	public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        /**
         * If the current default is already one of these handlers, its saved handler is taken
         * instead. Example: a second onCreate finds handler A, whose saved handler is H, and the
         * new handler also keeps H, so a crash dumps once and reaches H once.
         */
        private final Thread.UncaughtExceptionHandler defaultHandler =
                Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler
                        ? ((MyUncaughtExceptionHandler) Thread.getDefaultUncaughtExceptionHandler()).defaultHandler
                        : Thread.getDefaultUncaughtExceptionHandler();

        /**
         * Only an exact OutOfMemoryError writes a heap dump to dump.hprof in the cache directory,
         * replacing any earlier dump. Every throwable is then printed and forwarded to the saved
         * handler when there is one.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
        	// Only an exact OutOfMemoryError triggers the heap dump. Subclasses and other errors
        	// skip it.
        	if(throwable.getClass().equals(java.lang.OutOfMemoryError.class)){
	        	try {
	        	    Debug.dumpHprofData(new File(getCacheDir(), "dump.hprof").getPath());
	        	} catch (IOException e) {
	        	    e.printStackTrace();
	        	}
        	}
            throwable.printStackTrace();
            if(defaultHandler != null)
                defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
