/*
 * Runs one indexing pipeline. A producer appends [path, content] pairs to filesQueue under
 * filesQueueLock. A single worker thread drains them in batches, splits each content into
 * lowercase keywords, and hands each keyword to IndexFile with the current length of this
 * pipeline's file-path list file, then appends the path to that file. The constructor creates the
 * IndexFile and starts its flush thread. traversingCompleted is set from outside;
 * indexingCompleted follows once the queue is empty, and indexingAndFlushingCompleted once both
 * index maps are also empty or the last flush has run.
 */
package ixdeno.client.searchindex;

import ixdeno.client.utils.Global;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IndexProcess {
    int threadIndex = 0;
    String filePathListFilePathName = null;

    IndexFile indexFile = null;
    FilePathListFile filePathListFile = null;
    int INDEXED_FILES_COUNT = 0;

    /**
     * Guarded by filesQueueLock when copying and clearing. Producers are expected to add under the
     * same lock.
     */
    public ArrayList<String[]> filesQueue = new ArrayList<>(); // [0] - filepath, [1] - content
    public final Object filesQueueLock = new Object();

    volatile boolean waitingForBackPressureClearance = false;

    private ExecutorService indexingExecutor = Executors.newSingleThreadExecutor();

    volatile boolean traversingCompleted = false;
    volatile boolean indexingCompleted = false;
    volatile boolean indexingAndFlushingCompleted = false;

    public IndexProcess(int threadIndex) throws FileNotFoundException {
        this.threadIndex = threadIndex;
        filePathListFilePathName = Global.BASE_PATH_FOR_FILELIST_FILES + "/" + threadIndex;

        indexFile = new IndexFile(this, threadIndex);

        indexFile.startIndexMapFlushThread();

        filePathListFile = new FilePathListFile(filePathListFilePathName);
    }

    public void startIndexThread() {
        Runnable indexingTask = new Runnable() {
            @Override
            public void run() {
                indexingProcess();
            }
        };

        indexingExecutor.submit(indexingTask);
    }

    public void indexingProcess() {
        while (!indexingCompleted) {
            List<String[]> filesQueueSnapshot = null;
            // Copies the queue under the lock and then indexes outside it, so producers are
            // blocked only for the copy, not for the indexing work.
            while (!filesQueue.isEmpty()) {
                filesQueueSnapshot = new ArrayList<>(2000);

                synchronized (filesQueueLock) {
                    try {
                        filesQueueSnapshot.addAll(filesQueue);
                        filesQueue.clear();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                if (filesQueueSnapshot.size() > 0) {
                    for (String[] fileData : filesQueueSnapshot) {
                        indexThisFile(fileData[0], fileData[1]);
                    }
                }

                filesQueueSnapshot.clear();
            }

            // Marks indexing done only after traversal has finished and a drain pass finds the
            // queue empty.
            if (traversingCompleted && filesQueue.isEmpty() && !indexingCompleted) {
                indexingCompleted = true;
            }

            // Also ends the flush thread's loop when nothing remains in either map.
            if (filesQueue.isEmpty() && traversingCompleted && indexingCompleted && indexFile.indexesMap.isEmpty() && indexFile.tempMap.isEmpty()) {
                indexingAndFlushingCompleted = true;
            }

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void indexThisFile(String filepath, String content) {
        content = content.toLowerCase();

        String[] keywordArray = content.split(Global.SPLIT_PATTERN);

        for (String key : keywordArray) {
            if (key != null && !key.trim().equalsIgnoreCase("")) {
                try {
                    // Reads the file-path list length before the path is written below, so every
                    // keyword of one file is stored with the same value.
                    indexFile.storeKeywordAndPositionInQueue(key, filePathListFile.raf.length());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        filePathListFile.writeFilePathInFileWithHelpOfRAF(filepath);

        INDEXED_FILES_COUNT++;

        if (INDEXED_FILES_COUNT % 100 == 0) {
            System.out.println(new Date() + " - THREAD_INDEX=" + threadIndex + " - INDEXED_FILES_COUNT=" + INDEXED_FILES_COUNT);
        }

        // Pauses indexing while a flush is running and the new map has already passed the limit.
        // It polls every 5 seconds until the flush ends or the refreshed estimate drops below the
        // limit.
        if (indexFile.writingIndex && indexFile.indexMapSize > IndexFile.MAX_INDEX_MAP_MEMORY_SIZE) { // if index flushing is happening and indexing process gone beyond the backpressure size
            while (indexFile.writingIndex && indexFile.indexMapSize >= IndexFile.MAX_INDEX_MAP_MEMORY_SIZE) { // wait while index map flushing is currently happening
                waitingForBackPressureClearance = true;
                System.out.println(new Date() + " Waiting for waitingForBackPressureClearance - " + indexFile.writingIndex + "  -  " + indexFile.indexMapSize + " - " + waitingForBackPressureClearance);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            waitingForBackPressureClearance = false;
        }
    }

    public void setTraversingCompleted(boolean traversingCompleted) {
        this.traversingCompleted = traversingCompleted;
    }

    public boolean isIndexingCompleted() {
        return indexingCompleted;
    }

    public boolean isIndexingAndFlushingCompleted() {
        return indexingAndFlushingCompleted;
    }

    /**
     * Clears all three completion flags before restarting the flush thread, because that thread's
     * loop exits immediately while indexingAndFlushingCompleted is true.
     */
    public void reInitialize() {
        this.traversingCompleted = false;
        this.indexingCompleted = false;
        this.indexingAndFlushingCompleted = false;
        indexFile.reInitialize();
    }
}
