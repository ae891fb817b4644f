/*
 * Home screen that lists storage locations and opens the file explorer on the one tapped. The list
 * always has gallery, downloads and DCIM rows, plus internal storage and SD card rows when those
 * paths are found. onCreate runs init, which resets the static categoryDir list and asks for
 * read-storage permission if needed. The list is filled only once permission is known to be
 * granted, either at once or from onRequestPermissionsResult. A tap passes the chosen path to
 * FileExplorerActivity through Global.copiedPath; when a copy or move is pending and the transfer
 * type is not Wi-Fi Direct, the action bar title says so.
 */
package ixdeno.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ixdeno.client.log.Log;
import ixdeno.client.utils.CategorizedActivityUtil;
import ixdeno.client.utils.Global;

import java.util.ArrayList;
import java.util.List;

public class CategorizedActivity extends BaseMenuActivity {

	ListView listView;
	SharedPreferences sharedpreferences;
	private final int PERMISSIONS_REQUEST_READ_STORAGE = 102;
	/**
	 * Only indices 0 to 2 are read; the internal storage and SD card rows get literal labels in
	 * initializeHomePageDirs.
	 */
	String[] categoryList = new String[] { "Gallery", "Downloads", "DCIM", "SD Card" };
	private ArrayAdapter adapter;
	String comingFrom;
	/**
	 * Public and static, and not passed to addPathToCategoryDir. init replaces it with an empty
	 * list each time the activity is created, before it is filled again.
	 */
	public static List<CategoryItem> categoryDir = new ArrayList<CategoryItem>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		init();
	}

	private void init() {
		// comingFrom may be null; it is forwarded to the explorer only when present.
		comingFrom = getIntent().getStringExtra("comingFrom");
		listView = (ListView) findViewById(R.id.category_list);
		// The reset has to come before the permission check, because an already granted permission
		// fills the list during that call.
		categoryDir = new ArrayList<CategoryItem>();
		setActionBarIcon();
		checkForReadStoragePermissionsAndPopulateFS();
		setOnClickListerners();

		// The title changes only when the transfer type is not Wi-Fi Direct. Any other
		// EXPLORER_ACTION value, or a null or empty one, leaves the title hidden as
		// setActionBarIcon left it.
		if (Global.TRANSFER_TYPE != Global.WIFI_DIRECT) {
			if (Global.EXPLORER_ACTION != null && !Global.EXPLORER_ACTION.equalsIgnoreCase("")) {
				if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY")) {
					setActionBarTitle(true, "Copy to...");
				} else if (Global.EXPLORER_ACTION.equalsIgnoreCase("MOVE")) {
					setActionBarTitle(true, "Move to...");
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back always opens LaunchActivity rather than popping the stack; the up arrow handled
		// below routes here too.
		startActivity(new Intent(this, LaunchActivity.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// respond to menu item selection
		case android.R.id.home:
			onBackPressed();
			return true;
		// This item is hidden by BaseMenuActivity; if shown, it only raises a placeholder toast
		// before falling through to super.
		case R.id.action_search:
			// TO BE DONE
			Toast toast = Toast.makeText(this, "To Be Done...", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setActionBarIcon() {
		try {
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setIcon(null);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setElevation(0);
			}
		} catch (Exception e) {
			ixdeno.client.log.Log.logExceptionWithSysout(e);
		}
	}

	private void setActionBarTitle(boolean titleAvailable, String titleValue) {
		try {
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				if (titleAvailable) {
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setTitle(titleValue);
				} else {
					actionBar.setTitle("");
					actionBar.setDisplayShowTitleEnabled(false);
				}
			}
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
	}

	private void initializeHomePageDirs() {
		Global.GALLERY_PATH = CategorizedActivityUtil.getGalleryPath();
		CategorizedActivityUtil.addPathToCategoryDir(Global.GALLERY_PATH,categoryList[0],"directory_gallery");
		Global.DOWNLOADS_PATH = CategorizedActivityUtil.getDirectoryDownloadsPath();
		CategorizedActivityUtil.addPathToCategoryDir(Global.DOWNLOADS_PATH,categoryList[1],"directory_downloads");
		Global.DCIM_PATH = CategorizedActivityUtil.getDirectoryDCIMPath();
		CategorizedActivityUtil.addPathToCategoryDir(Global.DCIM_PATH,categoryList[2],"directory_dcim");

		// The two Global paths read below are null-checked after this call; a null one leaves its
		// row out.
		CategorizedActivityUtil.getStorageDirectories(this);
		if(Global.INTERNAL_STORAGE_PATH != null)
		{
			CategorizedActivityUtil.addPathToCategoryDir(Global.INTERNAL_STORAGE_PATH,"Internal storage","directory_internal_storage");
		}
		if (Global.SDCARD_PATH != null)
		{
			CategorizedActivityUtil.addPathToCategoryDir(Global.SDCARD_PATH,"SD Card","directory_sdcard");
		}
		// The adapter is made only after every row is added, so the list appears fully built. If
		// permission is denied, no adapter is ever set and the list stays empty.
		adapter = new CategoryArrayAdapter(this, R.layout.category_view, categoryDir);
		listView.setAdapter(adapter);

	}

	private void checkForReadStoragePermissionsAndPopulateFS()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Before API 23 permissions are granted at install, which is why the outer else fills
			// the list directly.
			if ((checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
			{
				requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
						PERMISSIONS_REQUEST_READ_STORAGE);

			}
			else
			{
				ixdeno.client.log.Log.addLogEntryWithSysout("checkForReadStoragePermissionsAndPopulateFS -> Read storage permissions already granted");
				initializeHomePageDirs();
			}
		}
		else
		{
			ixdeno.client.log.Log.addLogEntryWithSysout("checkForReadStoragePermissionsAndPopulateFS -> Read storage permissions already granted");
			initializeHomePageDirs();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			case PERMISSIONS_REQUEST_READ_STORAGE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initializeHomePageDirs();
				} else {
					Toast.makeText(this, "Could not read your storage. You can change permissions from Settings -> App permissions",
							Toast.LENGTH_LONG).show();

				}
				break;
		}
	}





	private void setOnClickListerners()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				CategoryItem cItem = (CategoryItem) adapter.getItem(position);
				if (cItem != null)
				{
					// Only rows whose image name starts with directory_, compared in lower case,
					// open the explorer; each row added in initializeHomePageDirs uses such a
					// name.
					if (cItem.getImage().toLowerCase().startsWith("directory_"))
					{
						// The path travels through Global rather than an intent extra, so
						// FileExplorerActivity has to read it from there.
						Global.copiedPath = cItem.getPath();
						Intent fileExplorerActivityIntent = new Intent(CategorizedActivity.this, FileExplorerActivity.class);
						if (comingFrom != null)
							fileExplorerActivityIntent.putExtra("comingFrom", comingFrom);
						startActivity(fileExplorerActivityIntent);
					}
				}
			}
		});
	}
}
