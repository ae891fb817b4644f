/*
 * Keeps the index current with incremental passes. reIndexFS() schedules a pass after
 * Global.INITIAL_DELAY_FOR_UPDATE_FILE_SYSTEM_INDEX seconds. The pass restarts the index
 * processes, walks storage queueing only entries changed since the previous pass started, and
 * hands them to Traverse's index process. It then waits for indexing to finish, sets the delay to
 * 30 minutes and schedules the next pass. prevStartTraverseTime, first set by Traverse, is the
 * cut-off each pass compares modification times against.
 */
package ixdeno.client.searchindex;

import ixdeno.client.utils.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UpdateIndexMap {

    public static UpdateIndexMap SINGLETON = new UpdateIndexMap();

    /**
     * Runs only the short scheduling task; each pass starts its own thread and schedules the next
     * pass when it ends, so passes follow one another.
     */
    private ScheduledExecutorService updateFileSystemExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Start time, in milliseconds, of the last walk; entries modified after it are re-queued.
     * Traverse sets it before a full walk, and each update walk advances it.
     */
    public long prevStartTraverseTime = 0;
    /**
     * Taken before the walk, so changes made during the walk are caught by the next pass.
     */
    private long currStartTraverseTime = 0;

    /**
     * Counts entries seen across all passes; only the pacing pause uses it.
     */
    int totalReadFileCounter = 0;
    /**
     * Entries queued in the current pass; reset at pass start and used to time the hand-offs.
     */
    int newlyCreatedFileFolderCounter = 0;

    private UpdateIndexMap() {

    }

    /**
     * Standalone entry point that only schedules a pass.
     */
    public static void main(String args[]) {
        SINGLETON.reIndexFS();
    }

    public void reIndexFS() {
        System.out.println("*====== reIndexFS ==== process will start in " + Global.INITIAL_DELAY_FOR_UPDATE_FILE_SYSTEM_INDEX + " seconds");
        Runnable r = new Runnable() {

            @Override
            public void run() {
                currStartTraverseTime = System.currentTimeMillis();
                getUpdatedFileSystem();
            }
        };
        // One-shot schedule; the chain continues because each pass calls reIndexFS() again at its
        // end.
        updateFileSystemExecutor.schedule(r, Global.INITIAL_DELAY_FOR_UPDATE_FILE_SYSTEM_INDEX, TimeUnit.SECONDS);
    }

    private void getUpdatedFileSystem() {
        newlyCreatedFileFolderCounter = 0;
        try {
            // Cleared before the processes restart, so the completion poll below waits for this
            // pass.
            Traverse.SINGLETON.INDEXING_COMPLETED = false;
            Traverse.SINGLETON.resetIndexingAndTraverseStatus();
            Thread.sleep(1 * 1000);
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
                        for (File storagePath : storagePaths) {
                            traverseInsideDirectory(storagePath);
                        }
                        // From here on, the next pass compares against this pass's start time.
                        prevStartTraverseTime = currStartTraverseTime;

                        if (Traverse.SINGLETON.FILES_QUEUE.size() > 0) {
                            System.out.println(new Date() + "\t Reindexing :- remaining file/folder path : -" + Traverse.SINGLETON.FILES_QUEUE.size());
                            Traverse.SINGLETON.giveFilesQueueToAIndexThread(Traverse.SINGLETON.FILES_QUEUE);
                        }
                        for (int i = 1; i <= Traverse.SINGLETON.indexProcesses.length; i++) {
                            IndexProcess indexProcess = Traverse.SINGLETON.indexProcesses[i - 1];
                            indexProcess.setTraversingCompleted(true);
                        }
                        while (!Traverse.SINGLETON.INDEXING_COMPLETED) {
                            boolean flag = false;
                            for (int i = 1; i <= Traverse.SINGLETON.indexProcesses.length; i++) {
                                IndexProcess indexProcess = Traverse.SINGLETON.indexProcesses[i - 1];
                                if (!indexProcess.isIndexingAndFlushingCompleted()) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) {
                                Traverse.SINGLETON.INDEXING_COMPLETED = true;

                                if (!new File(Global.TRAVERSING_DONE_FILE_PATH).exists()) {
                                    new File(Global.TRAVERSING_DONE_FILE_PATH).createNewFile();
                                }
                            }
                            Thread.sleep(5000);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Later passes wait 1,800 seconds, counted from the end of this one; this is
                    // reached even when the walk threw.
                    Global.INITIAL_DELAY_FOR_UPDATE_FILE_SYSTEM_INDEX = 30 * 60;
                    UpdateIndexMap.SINGLETON.reIndexFS();
                }
            };
            traverseThread.setPriority(Thread.MIN_PRIORITY);
            traverseThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void traverseInsideDirectory(File file) {

        try {

            File fList[] = file.listFiles();
            if (fList == null) {
                return;
            }
            for (File f : fList) {

                // entries changed since the previous traversal get re-indexed, and so does every
                // entry of a folder whose listing changed (a renamed entry keeps its own time)
                if (f.lastModified() > prevStartTraverseTime || file.lastModified() > prevStartTraverseTime) {
                    // For example, with prevStartTraverseTime 1,000 and a folder modified at
                    // 1,500, every entry of that folder is queued even if the entries' own times
                    // are 900.
                    System.out.println("*====== newlyCreatedFileFolderCounter :" + newlyCreatedFileFolderCounter + " - " + f.getAbsolutePath() + " || Last Modified time :" + f.lastModified() + " || Prevoius traverse time " + prevStartTraverseTime);
                    String[] filePathName = new String[2];
                    filePathName[0] = f.getAbsolutePath();
                    filePathName[1] = f.getName();

                    Traverse.SINGLETON.FILES_QUEUE.add(filePathName);
                    newlyCreatedFileFolderCounter++;
                }
                // Counts every entry seen, changed or not, so the 200 ms pause every 10,000
                // entries paces the whole walk.
                totalReadFileCounter++;
                if (totalReadFileCounter % 10000 == 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Hands off each time the queued count reaches a multiple of 100. The empty check
                // keeps unchanged entries from repeating the hand-off: after entry 100 is handed
                // off, the count stays at 100 but the queue is empty.
                if (!Traverse.SINGLETON.FILES_QUEUE.isEmpty() && newlyCreatedFileFolderCounter % 100 == 0) {
                    Traverse.SINGLETON.giveFilesQueueToAIndexThread(Traverse.SINGLETON.FILES_QUEUE);
                }

                // Every folder is descended into, changed or not, because a change deep inside
                // does not alter the modification times of folders above its parent.
                if (f.isDirectory()) {
                    traverseInsideDirectory(f);
                }
            }

		} catch (Throwable t) {
            t.printStackTrace();
            System.out.println(t.getMessage() + file.getAbsolutePath());
        }
    }
}
