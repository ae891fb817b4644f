package ixdeno.client.breezit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ixdeno.client.BaseMenuActivity;
import ixdeno.client.LaunchActivity;
import ixdeno.client.R;
import ixdeno.client.breezit.adapter.ShareFilesTransferHistoryAdapter;
import ixdeno.client.breezit.dialogs.IxdenoAlertDialogs;
import ixdeno.client.breezit.listeners.ReceiverProgressListener;
import ixdeno.client.breezit.model.TransferHistoryChild;
import ixdeno.client.breezit.transfer.SessionManager;
import ixdeno.client.log.Log;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.SimpleUtils;
import ixdeno.client.wifidirect.api.WifiHotSpotsGet;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The receive screen of "Share files". The user scans the sender's QR code, the controller joins
 * the sender's hotspot and pulls the sender's selection into Global.DOWNLOAD_TO. Progress, status
 * and history arrive through ReceiverProgressListener from worker threads, so every callback posts
 * its view changes to the main looper.
 */
public class ShareFilesActivityReceiver extends BaseMenuActivity implements ReceiverProgressListener
{
    private final int RC_QRCODE_CAPTURE = 9001;

    private Context context;
    private WifiHotSpotsGet wifiHotSpotsGet;

    TextView receiveStatus, receiveProgressbarPerc, receiverHistoryHeader;
    ProgressBar receiveProgressbar;
    Button scanBtn, footerReceiveMoreBtn, footerRetryFailedBtn, footerDisconnectBtn;
    private ListView transferHistoryListView;
    private ShareFilesTransferHistoryAdapter transferHistoryAdapter;

    /**
     * Every received or failed file, newest first. Failed files are also kept in
     * failedTransferItemList until the user retries them.
     */
    List<TransferHistoryChild> transferHistoryItemList;
    List<TransferHistoryChild> failedTransferItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharefiles_receiver);
        // Same as the sender: a rotation must not recreate the screen in the middle of a transfer.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        init();
    }

    /**
     * Global.executor must exist before the controller is used, because the hotspot connection
     * and the connection result both run on it. The controller gets this activity as its context,
     * so that HotspotConnector can start the location screen and the Wi-Fi settings from it.
     */
    private void init()
    {
        context = this;
        setActionBarIconAndTitle("Receive files");

        transferHistoryItemList = new ArrayList<>();
        failedTransferItemList = new ArrayList<>();

        if(Global.executor == null)
            Global.executor = Executors.newFixedThreadPool(Global.nThreads);

        // Received files go into the Downloads folder found at start.
        if(Global.DOWNLOADS_PATH != null)
            Global.DOWNLOAD_TO = Global.DOWNLOADS_PATH.getAbsolutePath();

        initReceiverView();
        initReceiveProgressbar();
        fillTransferHistoryView();

        wifiHotSpotsGet = new WifiHotSpotsGet(getApplicationContext());
        ShareFilesControllerReceiver.SINGLETON.init(this, context, wifiHotSpotsGet);

        initRequiredOnclickListeners();
    }

    private void initReceiverView()
    {
        try
        {
            receiveStatus = findViewById(R.id.receiver_status);
            receiveProgressbar = findViewById(R.id.receiver_progressbar);
            receiveProgressbarPerc = findViewById(R.id.receiver_progressbar_perc);
            receiverHistoryHeader = findViewById(R.id.receiver_history_header);
            transferHistoryListView = findViewById(R.id.receiver_transfers_list);

            scanBtn = findViewById(R.id.receiver_scan_btn);
            footerReceiveMoreBtn = findViewById(R.id.receiver_footer_receivemore_btn);
            footerRetryFailedBtn = findViewById(R.id.receiver_footer_retry_btn);
            footerDisconnectBtn = findViewById(R.id.receiver_footer_disconnect_btn);

            receiveStatus.setText("Scan the QR code shown on the sender's screen");
            receiverHistoryHeader.setVisibility(View.GONE);
            footerRetryFailedBtn.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            Log.logException("ShareFilesActivityReceiver -> initReceiverView(): "+e.getMessage(),e);
        }
    }

    private void initReceiveProgressbar()
    {
        receiveProgressbar.setProgress(0);
        receiveProgressbar.setSecondaryProgress(100);
        receiveProgressbar.setMax(100);
        receiveProgressbar.setVisibility(View.GONE);
        receiveProgressbarPerc.setText("");
    }

    /**
     * Rebuilds the adapter from transferHistoryItemList, as the sender does. The header shows once
     * there is at least one entry.
     */
    void fillTransferHistoryView()
    {
        try
        {
            if(transferHistoryItemList!=null && transferHistoryItemList.size()>0)
                receiverHistoryHeader.setVisibility(View.VISIBLE);

            transferHistoryAdapter = new ShareFilesTransferHistoryAdapter(this, R.layout.sharefiles_transfer_history_childrow_view, transferHistoryItemList);
            transferHistoryListView.setAdapter(transferHistoryAdapter);
            transferHistoryListView.setOnScrollListener(transferHistoryAdapter);
            transferHistoryAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivityReceiver -> fillTransferHistoryView -> Exception: "+e.getMessage());
        }
    }

    private void initRequiredOnclickListeners()
    {
        initSetOnClickListenersScan();
        initSetOnClickListenersTransferHistory();
        initSetOnClickListenersFooter();
    }

    private void initSetOnClickListenersScan()
    {
        try
        {
            scanBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    startQRCodeScan();
                }
            });
        }
        catch (Exception e)
        {
            System.out.println("initSetOnClickListenersScan -> Exception: "+e.getMessage());
        }
    }

    /**
     * Opens the zxing capture screen for QR codes only. The result comes back to onActivityResult
     * under RC_QRCODE_CAPTURE.
     */
    private void startQRCodeScan()
    {
        try
        {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setRequestCode(RC_QRCODE_CAPTURE);
            integrator.setPrompt("Scan the QR code shown on the sender's screen");
            integrator.setBeepEnabled(false);
            integrator.initiateScan();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.logException("ShareFilesActivityReceiver -> startQRCodeScan(): "+e.getMessage(),e);
        }
    }

    /**
     * The scanned text is handed on as a Barcode, the type the controller reads its raw value
     * from. The controller parses it and joins the sender's hotspot; the outcome comes back
     * through showConnectionStatusOnUIThread.
     */
    private void onQRCodeScanned(String scannedText)
    {
        try
        {
            Barcode barcode = new Barcode();
            barcode.rawValue = scannedText;
            barcode.displayValue = scannedText;

            receiveStatus.setText("Connecting to sender...");
            ShareFilesControllerReceiver.SINGLETON.scanForHotspotList(barcode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.logException("ShareFilesActivityReceiver -> onQRCodeScanned(): "+e.getMessage(),e);
            receiveStatus.setText("Could not read the QR code. Please scan again");
        }
    }

    private void initSetOnClickListenersTransferHistory()
    {
        try
        {
            transferHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    transferHistoryListView_onClick(position);
                }
            });
        }
        catch (Exception e)
        {
            System.out.println("initSetOnClickListenersTransferHistory -> Exception: "+e.getMessage());
        }
    }

    /**
     * A history row holds the path of the received file on this device, so a click opens it.
     */
    private void transferHistoryListView_onClick(final int position)
    {
        try
        {
            TransferHistoryChild item = transferHistoryAdapter.getItem(position);

            if(item==null || item.getFilePath()==null || !new File(item.getFilePath()).isFile())
            {
                Toast.makeText(this, "Could not open file", Toast.LENGTH_LONG).show();
                return;
            }

            SimpleUtils.openFile(this, new File(item.getFilePath()));
        }
        catch (Exception e)
        {
            System.out.println("transferHistoryListView_onClick -> Exception: "+e.getMessage());
        }
    }

    private void initSetOnClickListenersFooter()
    {
        try
        {
            footerReceiveMoreBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    FooterReceiveMoreBtn_onClick();
                }
            });

            footerRetryFailedBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    FooterRetryFailedBtn_onClick();
                }
            });

            footerDisconnectBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    createConfirmationDialog_ForDisconnect("Disconnect?", "After disconnecting, all active transfers will be cancelled");
                }
            });
        }
        catch (Exception e)
        {
            System.out.println("initSetOnClickListenersFooter -> Exception: "+e.getMessage());
        }
    }

    /**
     * Pulls the sender's current selection again, over the connection made from the scanned QR
     * code. This is what the sender's "Send more" asks for ("click on Receive More @receiver").
     */
    private void FooterReceiveMoreBtn_onClick()
    {
        try
        {
            if(Global.TRANSFER_IN_PROGRESS_BREEZIT)
                Toast.makeText(getApplicationContext(),"Transfer is in progress", Toast.LENGTH_LONG).show();
            else if(!requestFilesFromSender())
                Toast.makeText(getApplicationContext(),"Please scan the QR code shown on the sender's screen first", Toast.LENGTH_LONG).show();
            else
                receiveStatus.setText("Requesting files from sender...");
        }
        catch (Exception e)
        {
            System.out.println("FooterReceiveMoreBtn_onClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * The failure callback does not carry a file's list entry (its size is missing), so a single
     * file can't be asked for again. A retry pulls the sender's list again, which still holds the
     * failed files as long as the sender keeps them selected. Files that fail again come back
     * into failedTransferItemList.
     */
    private void FooterRetryFailedBtn_onClick()
    {
        try
        {
            if(Global.TRANSFER_IN_PROGRESS_BREEZIT)
                Toast.makeText(getApplicationContext(),"Transfer is in progress", Toast.LENGTH_LONG).show();
            else if(!requestFilesFromSender())
                Toast.makeText(getApplicationContext(),"Please scan the QR code shown on the sender's screen first", Toast.LENGTH_LONG).show();
            else
            {
                receiveStatus.setText("Retrying " + failedTransferItemList.size() + " failed file(s)...");
                failedTransferItemList.clear();
                footerRetryFailedBtn.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            System.out.println("FooterRetryFailedBtn_onClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Needs a scanned QR code (for the sender's port) and a joined hotspot (for its address).
     * Returns false if either is missing. The request itself runs on SessionManager's own thread.
     */
    private boolean requestFilesFromSender()
    {
        if(ShareFilesControllerReceiver.SINGLETON.qrCodeParser==null || Global.HOTSPOT_IP==null)
            return false;

        initReceiveProgressbar();
        SessionManager.SINGLETON.checkAndInitiateDownloadTransfer(ShareFilesControllerReceiver.SINGLETON.qrCodeParser.communicationPort);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == RC_QRCODE_CAPTURE)
        {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            if(result!=null && result.getContents()!=null)
            {
                Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> onActivityResult(): QR code scanned");
                onQRCodeScanned(result.getContents());
            }
            else
                receiveStatus.setText("Scan cancelled. Scan the QR code shown on the sender's screen");
        }
        else if(requestCode == HotspotConnector.SINGLETON.WIFI_TRIGGER_CODE)
        {
            // Back from the Wi-Fi settings that HotspotConnector opened because Wi-Fi was off.
            Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> onActivityResult(): back from WIFI_SETTINGS");
            try
            {
                HotspotConnector.SINGLETON.connectToHotspot();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.logException("ShareFilesActivityReceiver -> onActivityResult() -> connectToHotspot(): "+e.getMessage(),e);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        if(Global.TRANSFER_IN_PROGRESS_BREEZIT)
            Toast.makeText(getApplicationContext(),"Transfer is in progress", Toast.LENGTH_LONG).show();
        else
            super.onBackPressed();
    }

    /**
     * The title is placed unescaped inside HTML for the colour, so callers pass plain text.
     */
    private void setActionBarIconAndTitle(String title)
    {
        try
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setIcon(null);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(Html.fromHtml("<font color='#456D87'>"+title+"</font>"));
                actionBar.setElevation(0);

                Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(upArrow);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The duplicate-images and history items from the base menu are hidden on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuItem dupImages = menu.findItem(R.id.action_duplicateimages);
        dupImages.setVisible(false);
        MenuItem historyItem = menu.findItem(R.id.action_history);
        historyItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a choice of 1 disconnects. Any other choice leaves the connection as it is.
     */
    private void createConfirmationDialog_ForDisconnect(String title, String message)
    {
        try
        {
            IxdenoAlertDialogs alertDialogs = new IxdenoAlertDialogs();
            alertDialogs.showCustomConfirmationDialog_ForDisconnect(this, message, new IxdenoAlertDialogs.Callback()
            {
                @Override
                public void onConfirmation(int choice)
                {
                    if(choice==1)
                        disconnectAndRedirectToLaunchPage();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The sender's network is released on Global.executor, and LaunchActivity starts without
     * waiting for that to finish.
     */
    private void disconnectAndRedirectToLaunchPage()
    {
        try
        {
            Runnable removeNetworkTask = new Runnable()
            {
                @Override
                public void run()
                {
                    wifiHotSpotsGet.removeNetwork(Global.CONNECTED_TO_HOTSPOT_SSID);
                }
            };
            Global.executor.execute(removeNetworkTask);

            startActivity(new Intent(this, LaunchActivity.class));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.logException(e);
        }
    }

    /**
     * Views may only be touched on the main thread, and the callers below are worker threads.
     */
    private void postToUIThread(Runnable runnable)
    {
        new Handler(context.getMainLooper()).post(runnable);
    }

    /**
     * Called by the controller from a worker thread with "Connected to: ..." or "Failed to connect
     * to: ...".
     */
    public void showConnectionStatusOnUIThread(final String status)
    {
        try
        {
            postToUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    receiveStatus.setVisibility(View.VISIBLE);
                    receiveStatus.setText(status);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivityReceiver -> showConnectionStatusOnUIThread -> Exception: "+e.getMessage());
        }
    }

    /**
     * Marks the start of a file, so the status, bar and percentage are all shown.
     */
    @Override
    public void initReceiverPercentage(final int percent)
    {
        try
        {
            postToUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    receiveStatus.setVisibility(View.VISIBLE);
                    receiveProgressbar.setVisibility(View.VISIBLE);
                    receiveProgressbarPerc.setVisibility(View.VISIBLE);
                    receiveProgressbar.setProgress(percent);
                    receiveProgressbarPerc.setText(percent + "%");
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivityReceiver -> initReceiverPercentage -> Exception: "+e.getMessage());
        }
    }

    @Override
    public void updateReceiverPercentage(final int percent)
    {
        try
        {
            postToUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    receiveProgressbar.setVisibility(View.VISIBLE);
                    receiveProgressbarPerc.setVisibility(View.VISIBLE);
                    receiveProgressbar.setProgress(percent);
                    receiveProgressbarPerc.setText(percent + "%");
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivityReceiver -> updateReceiverPercentage -> Exception: "+e.getMessage());
        }
    }

    @Override
    public void updateReceiveStatusText(final String status)
    {
        try
        {
            postToUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    receiveStatus.setVisibility(View.VISIBLE);
                    receiveStatus.setText(status);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivityReceiver -> updateReceiveStatusText -> Exception: "+e.getMessage());
        }
    }

    /**
     * The interface's parameter names don't match what DownloadManagerHttpd passes. By position:
     * uuid (or transaction id), the file on this device, its name, its human-readable size, the
     * status ("Received" or "Receive failed"), the sender's path, the sender's IP and port. The
     * history row keeps the local path, so a click opens the received file. A failed file is also
     * kept for Retry.
     */
    @Override
    public void updateTransferSuccessOrFailedStatus(final String uuidOrTxnId, final File receivedFile, final String fileName, final String fileSizeHumanReadable,
                                                    final String transferStatus, final String senderFilePath, final String senderIPAddress, final String senderPort)
    {
        try
        {
            postToUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    TransferHistoryChild tfh = new TransferHistoryChild();
                    tfh.setTransferStatus(transferStatus);
                    tfh.setFilePath(receivedFile!=null ? receivedFile.getPath() : senderFilePath);
                    tfh.setName(fileName);
                    tfh.setSize(fileSizeHumanReadable);
                    tfh.setLastModified(System.currentTimeMillis());

                    if("Received".equalsIgnoreCase(transferStatus))
                    {
                        receiveProgressbar.setProgress(100);
                        receiveProgressbarPerc.setText("100%");
                    }
                    else
                    {
                        failedTransferItemList.add(tfh);
                    }

                    transferHistoryItemList.add(tfh);
                    // Re-sorted after every add, so the newest entry stays on top.
                    Collections.sort(transferHistoryItemList, CommonActivityUtil.SINGLETON.transferHistoryDateComparator);
                    fillTransferHistoryView();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivityReceiver -> updateTransferSuccessOrFailedStatus -> Exception: "+e.getMessage());
        }
    }

    @Override
    public void enableRetryFailedTransfersBtn(final boolean makeVisible)
    {
        try
        {
            postToUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    footerRetryFailedBtn.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivityReceiver -> enableRetryFailedTransfersBtn -> Exception: "+e.getMessage());
        }
    }

    /**
     * Less than 100 MB would be left after the transfer, so nothing is downloaded. The bar and
     * percentage are hidden and only the failure text stays.
     */
    @Override
    public void updateLowStorageStatusAtReceiver(final boolean lowStorageOnReceiver)
    {
        try
        {
            postToUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!lowStorageOnReceiver)
                        return;

                    receiveProgressbar.setVisibility(View.GONE);
                    receiveProgressbarPerc.setVisibility(View.GONE);
                    receiveStatus.setVisibility(View.VISIBLE);
                    receiveStatus.setText("Receive failed \n(Insufficient storage on this device)");
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivityReceiver -> updateLowStorageStatusAtReceiver -> Exception: "+e.getMessage());
        }
    }

    /**
     * The sender's list was empty, e.g. after it finished sending and cleared its selection.
     */
    @Override
    public void noFilesAvailableToDownload_FromSender(final boolean noFilesAvailable)
    {
        try
        {
            postToUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!noFilesAvailable)
                        return;

                    receiveProgressbar.setVisibility(View.GONE);
                    receiveProgressbarPerc.setVisibility(View.GONE);
                    receiveStatus.setVisibility(View.VISIBLE);
                    receiveStatus.setText("No files to receive \nPlease select files @sender, then click Receive more");
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivityReceiver -> noFilesAvailableToDownload_FromSender -> Exception: "+e.getMessage());
        }
    }
}
