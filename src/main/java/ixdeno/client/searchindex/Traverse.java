/*
 * Builds the file-name index of device storage and starts the periodic update pass. initIndexing()
 * either reuses an existing index or wipes old index data and runs a full traversal. Reuse reads
 * the keyword meta index and schedules an update in five minutes. A full traversal walks internal
 * storage and the SD card depth-first on a low-priority thread, batching every file and folder
 * path into FILES_QUEUE and handing batches to the index process. It then polls until indexing and
 * flushing finish, creates a marker file, shows a toast and schedules the update pass. FILES_QUEUE
 * and indexProcesses are shared with SearchHandler and UpdateIndexMap.
 */
package ixdeno.client.searchindex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ixdeno.client.utils.Global;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

public class Traverse {

    public static Traverse SINGLETON = new Traverse();

    /**
     * Set only in initIndexing(); the completion toast needs it.
     */
    private Context context;

    /**
     * One slot per index process, filled by startIndexThreads(); its length must be at least
     * MAX_THREAD_COUNT for the round-robin in giveFilesQueueToAIndexThread().
     */
    IndexProcess[] indexProcesses = new IndexProcess[1];

    /**
     * Batch buffer of {absolute path, name} pairs, filled by traversals and emptied into an index
     * process's queue at each hand-off; SearchHandler copies an index map while it is non-empty.
     */
    ArrayList<String[]> FILES_QUEUE = new ArrayList<String[]>(10000);

    static final int MAX_THREAD_COUNT = 1;

    public boolean INDEXING_COMPLETED = false;

    /**
     * Entries queued by the full traversal; it sets the pacing pause and the every-100 hand-off.
     */
    int counter = 0;
    /**
     * Next index process to try; it wraps at MAX_THREAD_COUNT, so with one slot it always picks
     * slot 0.
     */
    int taskRoundRobinCounter = 0;

    private Traverse() {

    }

    public void initIndexing(Context context) {
        this.context = context;

        try {
            // Reuse path: no traversal runs here, so the update pass, set to start 300 seconds
            // out, is what picks up changes made since the index was built.
            if (KeywordsMetaIndex.SINGLETON.isIndexingAvailable()) {
                System.out.println("*====== INDEXES IS ALREADY THERE (Start - Reading keyMetaData file)====");
                Traverse.SINGLETON.startIndexThreads();
                Thread.sleep(1000);
                KeywordsMetaIndex.SINGLETON.readKeywordMetaIndex();
                System.out.println("*====== INDEXES IS ALREADY THERE (End - Reading keyMetaData file)====");
                Global.INITIAL_DELAY_FOR_UPDATE_FILE_SYSTEM_INDEX = 5 * 60;
                UpdateIndexMap.SINGLETON.reIndexFS();

            } else {
                System.out.println("*====== INDEXES IS NOT THERE ====");
                // Leftover index data is deleted before the fresh traversal starts.
                if (new File(Global.PATH_FOR_ALL_INDEXES_FILE).exists()) {
                    deleteIndexFileIfKeyMetaDataFileIsNotThere(new File(Global.PATH_FOR_ALL_INDEXES_FILE));
                    System.out.println("*====== Deleted old indexes and going to write new indexes......");
                    Traverse.SINGLETON.getWholeFileSystem();
                } else {
                    Traverse.SINGLETON.getWholeFileSystem();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getWholeFileSystem() {
        System.out.println("==== START FILE INDEXING ====");
        // Recorded before the walk, so the first update pass re-queues anything modified from this
        // moment on, including changes made while this walk runs.
        UpdateIndexMap.SINGLETON.prevStartTraverseTime = System.currentTimeMillis();
        try {
            startIndexThreads();
            Thread.sleep(1000);

            Thread traverseThread = new Thread() {


                public void run() {

                    try {
                        ArrayList<File> storagePaths = new ArrayList<File>();
                        if (Global.INTERNAL_STORAGE_PATH != null) {
                            storagePaths.add(Global.INTERNAL_STORAGE_PATH);
                        }
                        if (Global.SDCARD_PATH != null) {
                            storagePaths.add(Global.SDCARD_PATH);
                        }
                        System.out.println("*====== storagePaths: " + storagePaths);
                        for (File storagePath : storagePaths) {
                            traverseInsideDirectory(storagePath);
                        }
                        if (FILES_QUEUE.size() > 0) {
                            System.out.println(new Date() + "\t remaining file/folder path");
                            giveFilesQueueToAIndexThread(FILES_QUEUE);
                        }

                        // Set only after the final hand-off, so no batch arrives after a process
                        // is told the traversal is over.
                        for (int i = 1; i <= indexProcesses.length; i++) {
                            IndexProcess indexProcess = indexProcesses[i - 1];
                            indexProcess.setTraversingCompleted(true);
                        }
                        // Polls every five seconds until every process reports indexing and
                        // flushing complete, then creates the marker file if it is absent.
                        while (!INDEXING_COMPLETED) {
                            boolean flag = false;
                            for (int i = 1; i <= indexProcesses.length; i++) {
                                IndexProcess indexProcess = indexProcesses[i - 1];
                                if (!indexProcess.isIndexingAndFlushingCompleted()) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) {
                                INDEXING_COMPLETED = true;
                                if (!new File(Global.TRAVERSING_DONE_FILE_PATH).exists()) {
                                    new File(Global.TRAVERSING_DONE_FILE_PATH).createNewFile();
                                }
                            }
                            Thread.sleep(5000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Also reached after the catch, so a failed walk still schedules the update
                    // pass, with whatever delay Global.INITIAL_DELAY_FOR_UPDATE_FILE_SYSTEM_INDEX
                    // holds.
                    showIndexingCompletedNotificationOnUIThread("Completed indexing file system");
                    UpdateIndexMap.SINGLETON.reIndexFS();
                }
            };

            traverseThread.setPriority(Thread.MIN_PRIORITY);
            traverseThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showIndexingCompletedNotificationOnUIThread(final String msg) {
        // Toasts must be shown on the main thread, so the message is posted to the main looper
        // from the traversal thread.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used by the update pass: each process is reinitialized and its thread started again before
     * new batches arrive.
     */
    public void resetIndexingAndTraverseStatus() {
        try {
            for (int i = 1; i <= indexProcesses.length; i++) {
                IndexProcess indexProcess = indexProcesses[i - 1];
                indexProcess.reInitialize();
                indexProcess.startIndexThread();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startIndexThreads() throws FileNotFoundException {

        // Creates both storage directories if they are missing, before the processes are built.
        if (!new File(Global.BASE_PATH_FOR_INDEXES).exists()) {
            new File(Global.BASE_PATH_FOR_INDEXES).mkdirs();

        }
        if (!new File(Global.BASE_PATH_FOR_FILELIST_FILES).exists()) {
            new File(Global.BASE_PATH_FOR_FILELIST_FILES).mkdirs();
        }

        for (int i = 1; i <= indexProcesses.length; i++) {
            // Process ids start at 1 and go in slot i - 1.
            IndexProcess indexProcess = new IndexProcess(i);
            indexProcess.startIndexThread();
            indexProcesses[i - 1] = indexProcess;
        }
    }

    /**
     * Depth-first walk that queues every entry, folder or file, before descending into it. It
     * sleeps 200 ms every 10,000 entries, and every 100 entries it hands the queue off, which
     * sleeps 2 s, so 1,000 entries cost at least 20 s of pauses. A Throwable is printed and ends
     * the walk of that directory only.
     */
    public void traverseInsideDirectory(File file) {

        try {

            // listFiles() returns null for unreadable folders and for non-directories; both are
            // skipped.
            File fList[] = file.listFiles();
            if (fList == null) {
                return;
            }
            for (File f : fList) {
                String[] filePathName = new String[2];
                filePathName[0] = f.getAbsolutePath();
                filePathName[1] = f.getName();
                FILES_QUEUE.add(filePathName);
                counter++;
                if (counter % 10000 == 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (counter % 100 == 0) {
                    System.out.println("*====== counter: " + counter + "  -  " + f.getAbsolutePath());
                }
                if (counter % 100 == 0) {
                    giveFilesQueueToAIndexThread(FILES_QUEUE);
                }
                if (f.isDirectory()) {
                    traverseInsideDirectory(f);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            System.out.println(t.getMessage() + file.getAbsolutePath());
        }
    }

    /**
     * Loops until a process takes the batch; a process flagged waitingForBackPressureClearance is
     * skipped and retried. Under that process's filesQueueLock the entries are appended and the
     * caller's list cleared, so it is empty on return. Every attempt, accepted or not, sleeps two
     * seconds.
     */
    public void giveFilesQueueToAIndexThread(ArrayList<String[]> fileQueue) {
        boolean taskAssigned = false;

        while (!taskAssigned) {
            if (taskRoundRobinCounter == MAX_THREAD_COUNT) {
                taskRoundRobinCounter = 0;
            }
            IndexProcess indexProcess = indexProcesses[taskRoundRobinCounter];

            if (!indexProcess.waitingForBackPressureClearance) {

                synchronized (indexProcess.filesQueueLock) {

                    indexProcess.filesQueue.addAll(fileQueue);
                    fileQueue.clear();
                    taskAssigned = true;
                }
            } else {
                System.out.println(new Date() + " Waiting for back pressure clearance - " + indexProcess.threadIndex);
            }
            taskRoundRobinCounter++;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recursively deletes a folder's contents, then the folder itself, and does nothing when the
     * argument is not a directory. Failed file deletions pass silently; only a failure on the
     * folder itself is printed.
     */
    public static void deleteIndexFileIfKeyMetaDataFileIsNotThere(File folder) {

        if (folder.isDirectory()) {
            File fileList[] = folder.listFiles();
            if (fileList != null)
                for (int i = 0; i < fileList.length; i++) {
                    File file = fileList[i];
                    if (file.isDirectory()) {
                        deleteIndexFileIfKeyMetaDataFileIsNotThere(file);
                    }
                    file.delete();
                }
            if (!folder.delete()) {
                System.out.println("can't delete folder : " + folder);
            }
        }
    }
}
