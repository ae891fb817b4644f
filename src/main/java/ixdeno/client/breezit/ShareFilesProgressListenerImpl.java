/*
 * Pushes send progress, status text, selection count and transfer-history records into the sender
 * screen's views from any thread. Each package-private method posts a Runnable to a Handler on the
 * context's main looper. The Runnable then writes fields of the ShareFilesActivitySender given to
 * the constructor, so both constructor arguments must be set before any update is called. The
 * success and failure paths both end in updateTransferHistory, which appends a record, re-sorts
 * the shared list and redraws the history view on the main thread.
 */
package ixdeno.client.breezit;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import ixdeno.client.breezit.model.TransferHistoryChild;
import ixdeno.client.log.Log;
import ixdeno.client.utils.CommonActivityUtil;

import java.util.Collections;

public class ShareFilesProgressListenerImpl {
    /**
     * Built with the no-argument constructor, so this instance's sender screen and context stay
     * null; the instances that drive the views come from the two-argument constructor.
     */
    public static ShareFilesProgressListenerImpl SINGLETON = new ShareFilesProgressListenerImpl();
    private ShareFilesActivitySender shareFilesActivitySender;
    private Context context;

    private ShareFilesProgressListenerImpl() {
    }

    /**
     * Both references are kept for the object's life: context supplies the main looper, and the
     * sender screen owns every view and the history list touched here.
     */
    ShareFilesProgressListenerImpl(ShareFilesActivitySender shareFilesActivitySender, Context context) {
        this.shareFilesActivitySender = shareFilesActivitySender;
        this.context = context;
    }

    void updateLowStorageStatusAtSender(boolean lowStorageAtTargetDevice) {
        // The catch covers only creating the Handler and posting, for example with a null context;
        // the Runnable runs later on the main thread, outside this try.
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Hides the bar and its percentage label and shows the failure text instead,
                    // so a low-storage result replaces any progress already on screen.
                    shareFilesActivitySender.sendProgressbar.setVisibility(View.GONE);
                    shareFilesActivitySender.sendProgressbarPerc.setVisibility(View.GONE);
                    shareFilesActivitySender.sendStatus.setVisibility(View.VISIBLE);
                    shareFilesActivitySender.sendStatus.setText("Transfer failed \n(Insufficient storage on target device)");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivitySender -> 3. updateLowStorageStatusAtSender -> Exception: " + e.getMessage());
        }
    }

    void initSenderPercentage(final int startPercentage) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Makes status, bar and label visible and sets both bar and label to the start
                    // value, e.g. 0 gives an empty bar and "0%".
                    shareFilesActivitySender.sendStatus.setVisibility(View.VISIBLE);
                    shareFilesActivitySender.sendProgressbar.setVisibility(View.VISIBLE);
                    shareFilesActivitySender.sendProgressbarPerc.setVisibility(View.VISIBLE);
                    shareFilesActivitySender.sendProgressbar.setProgress(startPercentage);
                    shareFilesActivitySender.sendProgressbarPerc.setText(startPercentage + "%");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivitySender -> 3. initSenderPercentage -> Exception: " + e.getMessage());
        }
    }

    void updateSenderPercentage(final int currentPercentage) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Unlike initSenderPercentage, this leaves the status text's visibility alone,
                    // so a message set earlier stays as it is while the bar advances.
                    shareFilesActivitySender.sendProgressbar.setVisibility(View.VISIBLE);
                    shareFilesActivitySender.sendProgressbarPerc.setVisibility(View.VISIBLE);
                    shareFilesActivitySender.sendProgressbar.setProgress(currentPercentage);
                    shareFilesActivitySender.sendProgressbarPerc.setText(currentPercentage + "%");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivitySender -> 3. updateSenderPercentage -> Exception: " + e.getMessage());
        }
    }

    void updateSendStatusText(final String text) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Shows the status view even if an earlier call hid it, then replaces its
                    // text.
                    shareFilesActivitySender.sendStatus.setVisibility(View.VISIBLE);
                    shareFilesActivitySender.sendStatus.setText(text);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivitySender -> 3. updateSendStatusText -> Exception: " + e.getMessage());
        }
    }

    void updateTransferSuccessStatus(final String filePath, final String fileName, final String fileSize, final String transferStatus) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Pins the bar and label to 100% whatever percentage was last reported, then
                    // records the file in history with the given status.
                    shareFilesActivitySender.sendProgressbar.setProgress(100);
                    shareFilesActivitySender.sendProgressbarPerc.setText("100%");
                    updateTransferHistory(transferStatus, fileName, filePath, fileSize);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivitySender -> updateTransferSuccessStatus -> Exception: " + e.getMessage());
        }
    }

    void updateTransferFailedStatus(final String filePath, final String fileName, final String fileSize, final String transferStatus) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only the history entry is added; the bar and percentage keep their last
                    // values.
                    updateTransferHistory(transferStatus, fileName, filePath, fileSize);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivitySender -> updateTransferFailedStatus -> Exception: " + e.getMessage());
        }
    }

    /**
     * Called only from Runnables posted to the main looper, so the shared list is changed and the
     * view refilled on the UI thread.
     */
    private void updateTransferHistory(final String transferStatus, final String fileName, final String filePath, final String fileSize) {
        TransferHistoryChild tfh = new TransferHistoryChild();
        tfh.setTransferStatus(transferStatus);
        tfh.setFilePath(filePath);
        tfh.setName(fileName);
        tfh.setSize(fileSize);
        // The time of this call, not the file's own modification time, is stored as the record's
        // last-modified value.
        tfh.setLastModified(System.currentTimeMillis());

        shareFilesActivitySender.transferHistoryItemList.add(tfh);
        // The whole list is re-sorted after each append so the new record takes its ordered place
        // before fillTransferHistoryView redraws it.
        Collections.sort(shareFilesActivitySender.transferHistoryItemList, CommonActivityUtil.SINGLETON.transferHistoryDateComparator);
        shareFilesActivitySender.fillTransferHistoryView();
    }

    void updateShareFilesSelectedInfo(final int itemCnt) {
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // For itemCnt 3 the footer reads "Selected (3)".
                    shareFilesActivitySender.shareFilesSenderTablayoutFooterSelectedCnt.setText("Selected (" + itemCnt + ")");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivitySender -> 3. updateShareFilesSelectedInfo -> Exception: " + e.getMessage());
        }
    }
}
