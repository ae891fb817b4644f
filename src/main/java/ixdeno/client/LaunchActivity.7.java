package ixdeno.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import ixdeno.client.beam.testhotspot.SendStateListener;
import ixdeno.client.devices.DeviceExplorerActivityUtil;
import ixdeno.client.devices.DeviceExplorerArrayAdapter;
import ixdeno.client.devices.DeviceExplorerItem;
import ixdeno.client.devices.DevicesListener;
import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.devices.FileTransferListener;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.devices.MyDevicesImpl;
import ixdeno.client.log.Log;
import ixdeno.client.service.listeners.RemoteServiceListener;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.StorageUtil;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;

public class LaunchActivity extends BaseMenuActivity implements SearchView.OnQueryTextListener, SendStateListener, DevicesListener, FileTransferListener,
											WakeLockListener, RecyclerViewAdapter.ItemListener, PopupMenu.OnMenuItemClickListener, RemoteServiceListener {

	Executor launchActivityExecutor;
	LinearLayout deviceAddDeviceBtnLL;
	ImageView deviceHeaderHomeImage;
	LinearLayout deviceHeaderLL;
	TextView deviceHeaderSelectedDevice;
	TextView deviceHeaderNavigationPath;
	ScrollView deviceProcessingInfoSV;
	TextView deviceProcessingInfoText;
	private ListView devicesListView;
	CardView deviceInstructionsCV;
	private ListView deviceDriveListView;
	private DeviceExplorerArrayAdapter devicesExplorerAdapter;
	RelativeLayout deviceExplorerFooter;
	RelativeLayout deviceExplorerFooterCopy;
	RelativeLayout deviceExplorerFooterPaste;
	RelativeLayout deviceExplorerFooterCancel;
	RelativeLayout deviceExplorerFooterSave;
	private ListView deviceExplorerListView;
	LinearLayout deviceStatusBarLL;
	TextView deviceStatusBarText;
	TextView localExplorerStatusBarText;
	private static Activity activity;
	private String selectedDeviceMacAddress;
	private String selectedDeviceName;
	private String selectedDeviceOS;
	private TextView thisDeviceCode;
	private TextView connectDeviceBtn;
	private TextView deleteDeviceBtn;
	private ScrollView deviceRemoteFileScrollView;
	public EditText deviceRemoteFileEditText;
	/**
	 * Shared across instances. It holds whatever list was last filled for the drive or explorer
	 * view.
	 */
	public static List<DeviceExplorerItem> fileSystem = new ArrayList<>();
	/**
	 * Stays null until a remote folder has been opened. Status updates test for null before
	 * comparing paths.
	 */
	public static String currentDirPath = null;
	private File currentlyLoadedDirPathLocal;
	Uri uriFromDocumentTree;
	int copyToMedia;

	CardView externalStorageCardView;
	CardView internalStorageCardView;
	TextView internalStorageDetails;
	TextView externalStorageDetails;
	ProgressBar internalStorageProgressBar;
	ProgressBar externalStorageProgressBar;
	TextView internalStorageProgressBarPerc;
	TextView externalStorageProgressBarPerc;

	/**
	 * Fills the internal storage card off the UI thread on launchActivityExecutor. onPreExecute
	 * makes the card visible before any size is known.
	 */
	private void checkAndUpdateInternalStorageDetails() {
		new AsyncTask<Void, Void, Void>() {
			// These defaults stay in place if doInBackground throws, so the card then reads "0 /
			// 0" and 0%.
			String totalInternalStorageStr = "0";
			String usedInternalStorageStr = "0";
			int usedPercentage = 0;

			@Override
			protected void onPreExecute() {
				internalStorageCardView.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				long totalInternalStorageSize, usedInternalStorageSize;
				try {
					totalInternalStorageSize = StorageUtil.getTotalInternalStorageSize();
					usedInternalStorageSize = totalInternalStorageSize - StorageUtil.getAvailableInternalStorageSize();

					totalInternalStorageStr = Util.humanReadableByteCount(totalInternalStorageSize, true);
					usedInternalStorageStr = Util.humanReadableByteCount(usedInternalStorageSize, true);

					// Both sizes are cast to double so the division is not integer division. For
					// 64 GB total and 48 GB available, used is 16 GB, 16/64*100 = 25.0, and the
					// cast gives 25. The (int) cast truncates, so 25.9 shows as 25.
					usedPercentage = (int) (((double) usedInternalStorageSize / (double) totalInternalStorageSize) * 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					internalStorageDetails.setText(usedInternalStorageStr + " / " + totalInternalStorageStr);
					internalStorageProgressBar.setProgress(usedPercentage);
					internalStorageProgressBarPerc.setText(usedPercentage + "%");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(launchActivityExecutor);
	}

	/**
	 * Same flow as the internal storage card, using the external storage sizes.
	 */
	private void checkAndUpdateExternalStorageDetails() {
		new AsyncTask<Void, Void, Void>() {
			String totalSDCardStorageStr = "0";
			String usedSDCardStorageStr = "0";
			int usedPercentage = 0;

			@Override
			protected void onPreExecute() {
				externalStorageCardView.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				long totalSDCardStorageSize, usedSDCardStorageSize;
				try {
					totalSDCardStorageSize = StorageUtil.getTotalExternalStorageSize();
					usedSDCardStorageSize = totalSDCardStorageSize - StorageUtil.getAvailableExternalStorageSize();

					totalSDCardStorageStr = Util.humanReadableByteCount(totalSDCardStorageSize, true);
					usedSDCardStorageStr = Util.humanReadableByteCount(usedSDCardStorageSize, true);

					// Same truncating percentage as the internal card: 32 GB total with 8 GB free
					// gives 24/32*100 = 75%.
					usedPercentage = (int) (((double) usedSDCardStorageSize / (double) totalSDCardStorageSize) * 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					externalStorageDetails.setText(usedSDCardStorageStr + " / " + totalSDCardStorageStr);
					externalStorageProgressBar.setProgress(usedPercentage);
					externalStorageProgressBarPerc.setText(usedPercentage + "%");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(launchActivityExecutor);
	}

	/**
	 * View lookups must come before the listener setup and registrations that use them. Any
	 * exception skips all remaining steps, including starting the remote service.
	 */
	private void initMyDevicesView() {
		try {
			deviceAddDeviceBtnLL = (LinearLayout) findViewById(R.id.device_add_device_btn_ll);
			deviceHeaderHomeImage = (ImageView) findViewById(R.id.device_home_image_icon);
			deviceHeaderLL = (LinearLayout) findViewById(R.id.device_header_ll);
			deviceHeaderSelectedDevice = (TextView) findViewById(R.id.device_header_selected_device);
			deviceHeaderNavigationPath = (TextView) findViewById(R.id.device_header_navigation_path);
			deviceProcessingInfoSV = (ScrollView) findViewById(R.id.device_processing_info_sv);
			deviceProcessingInfoText = (TextView) findViewById(R.id.device_processing_info);
			deviceInstructionsCV = (CardView) findViewById(R.id.device_instructions_cv);

			devicesListView = (ListView) findViewById(R.id.tab_mydevices_list);
			deviceDriveListView = (ListView) findViewById(R.id.device_drive_list);
			deviceExplorerListView = (ListView) findViewById(R.id.device_explorer_list);
			deviceRemoteFileScrollView = (ScrollView) findViewById(R.id.device_remote_file_content_sv);
			deviceRemoteFileEditText = (EditText) findViewById(R.id.device_remote_file_content_et);
			deviceStatusBarLL = (LinearLayout) findViewById(R.id.device_explorer_status_bar_ll);
			deviceStatusBarText = (TextView) findViewById(R.id.device_explorer_status_bar_txt);
			deviceExplorerFooter = (RelativeLayout) findViewById(R.id.device_explorer_footer);

			// These lookups search only inside the footer, so the footer must be found first.
			deviceExplorerFooterCopy = (RelativeLayout) deviceExplorerFooter.findViewById(R.id.device_explorer_footer_copy);
			deviceExplorerFooterPaste = (RelativeLayout) deviceExplorerFooter.findViewById(R.id.device_explorer_footer_paste);
			deviceExplorerFooterCancel = (RelativeLayout) deviceExplorerFooter.findViewById(R.id.device_explorer_footer_cancel);
			deviceExplorerFooterSave = (RelativeLayout) deviceExplorerFooter.findViewById(R.id.device_explorer_footer_save);

			thisDeviceCode = (TextView) findViewById(R.id.my_code);
			connectDeviceBtn = (TextView) findViewById(R.id.connect_device_btn);
			deleteDeviceBtn = (TextView) findViewById(R.id.delete_device_btn);

			initSetOnClickListenersForDevice();
			initFooterOnClickListenersForDevice();
			initConnectOrDeleteDeiceOnClickListeners();
			DeviceExplorerActivityUtil.SINGLETON.registerMyDevicesListener(this);
			MyDevicesImpl.SINGLETON.registerMyDevicesListener(this);
			initMyDevicesAdapter();
			LaunchActivityUtil.SINGLETON.checkAndGenerateDeviceSecureCode(thisDeviceCode);
			LaunchActivityUtil.SINGLETON.checkAndStartRemoteService(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(CategoryItem item) {
		localExplorerCategoryListOnClick(item);
	}

	@Override
	public void startRemoteServiceStatus(boolean success) {
		if (!success) {
			return;
		}
		// Devices are loaded from the props file only when the service started and they are not
		// yet initialised. This makes repeat calls harmless.
		if (!MyDevices.SINGLETON.initMyDevices) {
			MyDevices.SINGLETON.initDevicesFromPropsFile();
		}
	}

	@Override
	public void setWakeLock(boolean acquire, String methodName) {
		if (acquire) {
			Log.addLogEntryWithSysout("Acquiring wake lock for: " + methodName);
		} else {
			Log.addLogEntryWithSysout("Releasing wake lock for: " + methodName);
		}
		// The log entry is written before the lock changes, so the log order matches the calls.
		acquireWakeLock(acquire);
	}

	@Override
	public void writeOrOverwriteStatusDevice(String compositeNameCode, String remoteMacAddress, String targetDirPathToPasteTo,
											 String srcDirPathToCopyFrom, String copiedFileFolderName, int size, String remoteDirPath) {

		final File srcFileToCopyFrom = new File(srcDirPathToCopyFrom + File.separator + copiedFileFolderName);
		// A size of exactly 1 goes through the overwrite confirmation on the UI thread. Any other
		// value starts the local-to-remote copy at once.
		if (size == 1) {
			// The dialog must be built on the UI thread, since this callback is posted with
			// runOnUiThread rather than run directly.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createConfirmationDialog(srcFileToCopyFrom, copiedFileFolderName, targetDirPathToPasteTo);
				}
			});
		} else {
			System.out.println("LaunchActivity -> writeOrOverwriteStatusDevice() -> Start copying local to remote: " + srcFileToCopyFrom + " to "
					+ selectedDeviceName + "(" + targetDirPathToPasteTo + ")");

			// The status bar is updated before the copy request so the start message is shown
			// first.
			updateTransferStatusDevice(targetDirPathToPasteTo, copiedFileFolderName, "Start copying: " + copiedFileFolderName + " to " + currentDirPath);
			LaunchActivityUtil.SINGLETON.pasteToRemote(remoteMacAddress, srcFileToCopyFrom, targetDirPathToPasteTo);
		}
	}


	private void overwriteOrCancelTransferFromRemoteToLocal(final String srcDirPathToCopyFrom, final String copiedFileFolderName, final String targetDirPathToPasteTo,
															final String deviceName, String remoteMacAddress) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView title = new TextView(this);
			title.setPadding(0, 25, 0, 20);
			title.setText("Overwrite?");
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setTextSize(20);
			title.setTextColor(Color.RED);
			builder.setCustomTitle(title);
			String msg = "'" + copiedFileFolderName + "' already exists. Do you want to overwrite it?";
			builder.setMessage(msg);
			// With cancel disabled, the user must pick Yes or No, so one of the two handlers
			// always runs.
			builder.setCancelable(false);

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The dialog is dismissed before the copy starts. The status message is set
					// first so later progress updates replace it.
					dialog.dismiss();
					String msg = "Start copying: " + srcDirPathToCopyFrom + " from " + deviceName;
					updateTransferStatusLocal(targetDirPathToPasteTo, copiedFileFolderName, msg);
				
					// Internal storage copies by plain path and passes "NA" in the URI slot. Other
					// media need the document-tree URI and use the loaded local folder rather than
					// targetDirPathToPasteTo. When the media is not internal and no URI is set, no
					// copy starts.
					if (copyToMedia == Global.INTERNAL_STORAGE) {
						FileTransferImpl.SINGLETON.pasteFromRemoteToLocal("NA", srcDirPathToCopyFrom, targetDirPathToPasteTo,
								deviceName, remoteMacAddress);
					} else if (uriFromDocumentTree != null) {
						String sdcardUriFromDocumentTreeStr = uriFromDocumentTree.toString();
						FileTransferImpl.SINGLETON.pasteFromRemoteToLocalSDCard(sdcardUriFromDocumentTreeStr, srcDirPathToCopyFrom, currentlyLoadedDirPathLocal.getPath(),
								deviceName, remoteMacAddress);
					}
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					System.out.println("LaunchActivity -> Overwrite cancelled by user from Remote to Local: " + copiedFileFolderName);
					LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread(LaunchActivity.this, "Overwrite cancelled by user: " + copiedFileFolderName);
					// Declining resets the pending explorer action so that a later paste does not
					// reuse it.
					Util.resetExplorerActions();
				}
			});
			// builder.show() already creates and shows the dialog. The message view and the
			// buttons exist only after this call, so the lookups below must stay after it.
			AlertDialog alert = builder.show();

			TextView messageText = (TextView) alert.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setGravity(Gravity.CENTER);
			alert.show();

			// getButton returns the button only once the dialog is shown. Moving this above show()
			// would give null.
			Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			okButton.setTextColor(Color.RED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private void createConfirmationDialog(final File srcFileToCopyFrom, final String copiedFileFolderName, final String targetDirPathToPasteTo) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView title = new TextView(this);
			title.setPadding(0, 25, 0, 20);
			title.setText("Overwrite?");
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setTextSize(20);
			title.setTextColor(Color.RED);
			builder.setCustomTitle(title);
			String msg = "'" + copiedFileFolderName + "' already exists. Do you want to overwrite it?";
			builder.setMessage(msg);
			builder.setCancelable(false);

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					System.out.println(
							"LaunchActivity -> Start copying local to remote: " + srcFileToCopyFrom + " to " + selectedDeviceName + "("
									+ targetDirPathToPasteTo + ")");
					deviceStatusBarText.setText("Start copying: " + copiedFileFolderName + " to " + currentDirPath);
					LaunchActivityUtil.SINGLETON.pasteToRemote(selectedDeviceMacAddress, srcFileToCopyFrom, targetDirPathToPasteTo);
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					System.out.println("LaunchActivity -> Overwrite cancelled by user. Local to remote: " + srcFileToCopyFrom);
					Util.resetExplorerActions();
				}
			});
			AlertDialog alert = builder.show();

			TextView messageText = (TextView) alert.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setGravity(Gravity.CENTER);
			alert.show();

			Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			okButton.setTextColor(Color.RED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public Intent shareMultipleFiles(Context context, ArrayList<String> filePath) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("*/*");
		ArrayList<Uri> files = new ArrayList<>();
		Uri uri = null;
		for (String path : filePath) {
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				// setFlags replaces all flags. The document flags are added after the loop with
				// addFlags, so the read grant survives. An empty path list adds no grant and sends
				// an empty stream list.
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = FileProvider.getUriForFile(context, "ixdeno.client.fileprovider", new File(path));
			} else {
				uri = Uri.fromFile(new File(path));
			}
			files.add(uri);
		}
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Ixdeno - File Sharing & Explorer Redefined");
		shareIntent.putExtra(Intent.EXTRA_TEXT, Global.shareIxdenoText);

		// Pick the document flag on API 21 and later, and the task-reset flag before that.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		} else {
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}

		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		return shareIntent;
	}

	@Override
	public void updatePercentageTransferredDevice(final String isSenderOrReceiver, final String copiedFileFolderName, long srcDirPathFileSize,
												  final int percentageTransferred) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the sender value updates the device bar. Every other value, including
				// unexpected ones, is treated as receiving and goes to the local bar.
				if (isSenderOrReceiver.equalsIgnoreCase(Global.AT_SENDER)) {
					String msg = "Transferring " + copiedFileFolderName + " - " + percentageTransferred + "%";
					deviceStatusBarText.setText(msg);
				} else {
					String msg = "Receiving " + copiedFileFolderName + " - " + percentageTransferred + "%";
					localExplorerStatusBarText.setText(msg);
				}
			}
		});
	}

	@Override
	public void updateTransferStatusLocal(final String targetDirPathToPasteTo, final String copiedFileFolderName, final String statusMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				localExplorerStatusBarText.setText(statusMsg);
				// The local listing refreshes only when the finished target is the folder on
				// screen, with paths compared absolute and case-insensitively. Then the status
				// must start with "successfully" in any case.
				if (currentlyLoadedDirPathLocal == null || targetDirPathToPasteTo == null) {
					return;
				}
				if (!currentlyLoadedDirPathLocal.getAbsolutePath().equalsIgnoreCase(new File(targetDirPathToPasteTo).getAbsolutePath())) {
					return;
				}
				if (statusMsg.toLowerCase().startsWith("successfully")) {
					getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal);
				}
			}
		});
	}

	@Override
	public void updateTransferStatusDevice(final String targetDirPathToPasteTo, final String copiedFileFolderName, final String statusMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deviceStatusBarText.setText(statusMsg);
				// No refresh is possible until a remote folder is open, since currentDirPath is
				// null until then.
				if (currentDirPath == null || targetDirPathToPasteTo == null) {
					return;
				}
				String currentDirPathStr = new File(currentDirPath).getPath();
				String targetDirPathToPasteToStr = new File(targetDirPathToPasteTo).getPath();

				// Runs of two or more slashes or backslashes collapse into one File.separator. The
				// (?<!^) lookbehind stops a match from starting at the first character, so a
				// leading double separator is kept. Matcher.quoteReplacement is needed because a
				// "\" separator would otherwise be read as an escape in the replacement string.
				currentDirPathStr = currentDirPathStr.replaceAll("(?<!^)(\\\\|/){2,}", Matcher.quoteReplacement(File.separator));
				targetDirPathToPasteToStr = targetDirPathToPasteToStr.replaceAll("(?<!^)(\\\\|/){2,}", Matcher.quoteReplacement(File.separator));

				if (!currentDirPathStr.replaceAll("\\\\", File.separator).equalsIgnoreCase(targetDirPathToPasteToStr.replaceAll("\\\\", File.separator))) {
					return;
				}
				// The remote listing is re-requested only when the status starts with
				// "successfully" in any case and the target equals the folder shown now. Any other
				// status just updates the bar.
				if (statusMsg.toLowerCase().startsWith("successfully")) {
					DeviceExplorerActivityUtil.SINGLETON.sendRequestForGetFileSystemOfSelectedFolder(currentDirPath, selectedDeviceMacAddress, selectedDeviceOS);
				}
			}
		});
	}


	@Override
	public void updateStatusMsgLocal(final String statusMsg) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					localExplorerStatusBarText.setText(statusMsg);
				}
			});
		} catch (Exception e) {
			// Only a failure to post the update is caught here. Errors inside run() are not
			// caught.
			System.out.println("LaunchActivity -> updateStatusMsgLocal" + e.getMessage());
		}
	}

	@Override
	public void notifyDeviceDataSetChanged() {
		fillDevicesView();
	}

	@Override
	public void notifyDriveDataSetChanged() {
		fillDeviceDriveView();
	}

	@Override
	public void notifyChildDataSetChanged() {
		fillDeviceExplorerView();
	}

	private void fillDeviceDriveView() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showOrHideAddConnectDevicePanel(false);
					// The adapter wraps the shared static fileSystem list, so later changes to
					// that list show up on notifyDataSetChanged. An empty list shows "No drives
					// found" instead of the drive view.
					devicesExplorerAdapter = new DeviceExplorerArrayAdapter(LaunchActivity.this, R.layout.device_drive_view, fileSystem);
					if (fileSystem.size() > 0) {
						deviceProcessingInfoSV.setVisibility(View.GONE);
						devicesListView.setVisibility(View.GONE);
						deviceExplorerListView.setVisibility(View.GONE);
						deviceExplorerFooter.setVisibility(View.GONE);
						deviceRemoteFileScrollView.setVisibility(View.GONE);
						deviceDriveListView.setVisibility(View.VISIBLE);
						deviceDriveListView.setAdapter(devicesExplorerAdapter);
						devicesExplorerAdapter.notifyDataSetChanged();
						// The footer check runs after the drive list is visible so the footer
						// state reflects the new view.
						checkAndShowFooterDevice();
					} else {
						devicesListView.setVisibility(View.GONE);
						deviceDriveListView.setVisibility(View.GONE);
						deviceExplorerListView.setVisibility(View.GONE);
						deviceRemoteFileScrollView.setVisibility(View.GONE);
						deviceProcessingInfoSV.setVisibility(View.VISIBLE);
						deviceProcessingInfoText.setText("No drives found");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
