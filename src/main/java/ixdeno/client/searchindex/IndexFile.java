/*
 * Builds an on-disk keyword index for one indexing thread. The indexing thread adds positions
 * under each keyword in indexesMap. A background flush thread waits until the estimated map size
 * reaches MAX_INDEX_MAP_MEMORY_SIZE, then sets copyMapToTempMap; the indexing thread swaps the map
 * into tempMap on its next store and sets doneCopyingMapToTempMap. The flush thread then writes
 * each keyword's positions as fixed-width rows appended to the index file and records the row
 * numbers in keywordsMetaIndex. IndexProcess reads writingIndex and indexMapSize to pause
 * indexing, and the last flush, after traversal and indexing complete, writes the meta index and
 * ends the loop.
 */
package ixdeno.client.searchindex;

import ixdeno.client.utils.Global;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IndexFile {
    static int MAX_BUFFER_ROW_COUNT = 1000;
    static long MAX_INDEX_MAP_MEMORY_SIZE = 1024; // estimated size in bytes
    static int ROW_DATA_LENGTH = 500;
    private ExecutorService flushExecutor = Executors.newSingleThreadExecutor();

    /**
     * Maps each keyword to a '|'-terminated list of zero-based row numbers in the index file, for
     * example "3000|3001|". KeywordsMetaIndex reads and writes it.
     */
    public Hashtable<String, String> keywordsMetaIndex = new Hashtable<>();

    HashMap<String, ArrayList<Long>> indexesMap = new HashMap<>();
    volatile HashMap<String, ArrayList<Long>> tempMap = new HashMap<>();
    volatile long indexMapSize = 0;

    BufferedOutputStream rafForIndex = null;
    /**
     * Counts rows written or buffered in the index file so far, so it is also the number the next
     * row will get. setRowNumber resumes it from the file length.
     */
    long rafForIndexRowNum = 0l;
    int indexCount = 0;
    IndexProcess indexProcess = null;

    volatile boolean copyMapToTempMap = false;
    volatile boolean doneCopyingMapToTempMap = false;
    volatile boolean writingIndex = false;
    private int totalAlElements = 0;

    /**
     * Holds up to 1000 rows of 500 bytes, 500,000 bytes in all. Row i occupies bytes i*500 to
     * i*500+499.
     */
    byte[] indexFileBuffer = new byte[ROW_DATA_LENGTH * MAX_BUFFER_ROW_COUNT]; // 500 byte per row
    int bufferRowCount = 0;

    IndexFile(IndexProcess indexProcess, int indexCount) {
        this.indexProcess = indexProcess;
        this.indexCount = indexCount;

        String indexFilePath = Global.BASE_PATH_FOR_INDEXES + "/" + indexCount;

        try {
            // Opens in append mode so earlier rows stay in place and stored row numbers remain
            // valid across runs.
            rafForIndex = new BufferedOutputStream(new FileOutputStream(indexFilePath, true));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void reInitialize() {
        this.totalAlElements = 0;
        this.indexMapSize = 0;
        startIndexMapFlushThread();
    }

    public void startIndexMapFlushThread() {
        Runnable indexingTask = new Runnable() {
            @Override
            public void run() {
                // Each pass is one full wait-and-flush cycle. The loop ends once theLastFlush or
                // IndexProcess sets indexingAndFlushingCompleted.
                while (!indexProcess.indexingAndFlushingCompleted) {
                    try {
                        checkMapSizeAndFlushIndexesIntoFile();

                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        };

        flushExecutor.submit(indexingTask);
    }

    private void checkMapSizeAndFlushIndexesIntoFile() {
        indexMapSize = getObjectSize(indexesMap);

        // re-check every 30 seconds until the map grows beyond the limit or all indexing is done
        do {
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            indexMapSize = getObjectSize(indexesMap);
        } while (indexMapSize < MAX_INDEX_MAP_MEMORY_SIZE
                && !(indexProcess.traversingCompleted && indexProcess.indexingCompleted && !indexesMap.isEmpty()));

        if (indexProcess.traversingCompleted && indexProcess.indexingCompleted && !indexesMap.isEmpty()) {
            theLastFlush();
            return; // return because after last flush should not continue processing things inside this method
        }

        // Clears the done flag before raising the request, so a stale true from an earlier cycle
        // cannot end the wait below.
        doneCopyingMapToTempMap = false;
        copyMapToTempMap = true;

        // The other thread should copy the map and populate doneCopyingMapToTempMap = true
        while (tempMap == null || tempMap.size() == 0 || !doneCopyingMapToTempMap) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        indexMapSize = getObjectSize(indexesMap);

        // While this is true and indexMapSize is over the limit, IndexProcess.indexThisFile holds
        // the indexing thread in its back-pressure loop.
        writingIndex = true;

        System.out.println("*====== " + indexCount + "  -  Going to flush indexes to file: " + tempMap.size());

        flushIndexesIntoFile();

        writingIndex = false;
    }

    private void theLastFlush() {
        System.out.println("*====== theLastFlush ======");
        // The clone runs on the flush thread here because indexing has finished and nothing else
        // is writing indexesMap.
        tempMap = (HashMap<String, ArrayList<Long>>) indexesMap.clone();
        indexesMap.clear();

        flushIndexesIntoFile();

        // Runs after the rows are flushed, so every row number saved in the meta file refers to
        // bytes already written.
        KeywordsMetaIndex.SINGLETON.writeKeywordsMetaIndexIntoFile(this);

        indexProcess.indexingAndFlushingCompleted = true;
    }

    void flushIndexesIntoFile() {
        int i = 0;
        for (String key : tempMap.keySet()) {
            i++;

            if (i % 100 == 0) {
                // The indexing thread keeps filling indexesMap during a flush. Refreshing the
                // estimate every 100 keys lets the back-pressure loop see its current size.
                indexMapSize = getObjectSize(indexesMap); // again check and get the right Map Size for backPressure mechanism
            }

            ArrayList<Long> filePointerLocations = tempMap.get(key);
            ArrayList<String> filePointLocationStringArray = new ArrayList<>();

            String indexWriteData = "";
            String rowData = "";
            for (Long filePointerLocation : filePointerLocations) {
                // Starts a new row before appending a position that would push it past 500
                // characters. For example, positions 10 and 20 give the single row "10|20|".
                if ((rowData + "|" + filePointerLocation).length() > ROW_DATA_LENGTH) {
                    filePointLocationStringArray.add(rowData);
                    rowData = "";
                }
                rowData += filePointerLocation + "|";
            }

            filePointLocationStringArray.add(rowData);

            try {
                ArrayList<String> lineNumbers = writeOrUpdateIndexFileBuffer(filePointLocationStringArray);

                // A keyword flushed in several cycles, or loaded from the meta file, keeps its
                // earlier rows and gains the new ones at the end.
                if (keywordsMetaIndex.containsKey(key)) {
                    String value = keywordsMetaIndex.get(key);
                    for (String lineNumber : lineNumbers) {
                        value += lineNumber + "|";
                    }
                    keywordsMetaIndex.put(key, value);
                } else {
                    for (String lineNumber : lineNumbers) {
                        indexWriteData += lineNumber + "|";
                    }
                    keywordsMetaIndex.put(key, indexWriteData);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        // Writes the partial buffer at the end of each flush, so rows referenced in
        // keywordsMetaIndex are on disk before the next cycle. Resetting the count lets the buffer
        // refill from slot 0.
        if (bufferRowCount > 0) {
            try {
                System.out.println("*====== Start writing remaining to file - ROW NUM: " + rafForIndexRowNum + " indexCount : " + indexCount);
                rafForIndex.write(indexFileBuffer, 0, bufferRowCount * ROW_DATA_LENGTH);
                rafForIndex.flush();
                bufferRowCount = 0;
                System.out.println("*====== Finished writing remaining to file - ROW NUM: " + rafForIndexRowNum + " indexCount : " + indexCount);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        tempMap.clear();

        writingIndex = false;
    }

    /**
     * Called only from the indexing thread. Besides recording the position, it performs the map
     * handoff requested by the flush thread.
     */
    public void storeKeywordAndPositionInQueue(String key, long value) {
        if (copyMapToTempMap) {
            tempMap = (HashMap<String, ArrayList<Long>>) indexesMap.clone();
            indexesMap.clear();
            // Restarts the position count so getObjectSize estimates only the fresh map.
            totalAlElements = 0;

            doneCopyingMapToTempMap = true;
            copyMapToTempMap = false;
        }

        if (indexesMap.containsKey(key)) {
            ArrayList<Long> temp = indexesMap.get(key);
            temp.add(value);
            totalAlElements++;
        } else {
            ArrayList<Long> temp = new ArrayList<>();
            temp.add(value);
            totalAlElements++;
            indexesMap.put(key, temp);
        }
    }

    /**
     * Pads each row with spaces to exactly 500 characters and copies it into the next buffer slot.
     * It returns the zero-based row number of each row. For example, with rafForIndexRowNum at
     * 3000, one row returns ["3000"] and leaves the counter at 3001.
     */
    public ArrayList<String> writeOrUpdateIndexFileBuffer(ArrayList<String> filePointLocationStringArray) throws IOException {
        ArrayList<String> lineNumbers = new ArrayList<>();
        for (String rowData : filePointLocationStringArray) {
            while (rowData.length() < ROW_DATA_LENGTH) {
                rowData += "" + " ";
            }

            byte[] rowDataBytes = rowData.getBytes();

            System.arraycopy(rowDataBytes, 0, indexFileBuffer, bufferRowCount * ROW_DATA_LENGTH, ROW_DATA_LENGTH);
            bufferRowCount++;

            rafForIndexRowNum++;

            // A full buffer is written whole, and filling then restarts at slot 0.
            if (bufferRowCount == MAX_BUFFER_ROW_COUNT) { // write to RAF and clear buffer on every 1000 records
                System.out.println(new Date() + "*====== Start writing remaining to file - ROW NUM: " + rafForIndexRowNum + " indexCount : " + indexCount);
                rafForIndex.write(indexFileBuffer);
                rafForIndex.flush();
                System.out.println("*====== Finished writing remaining to file - ROW NUM: " + rafForIndexRowNum + " indexCount : " + indexCount);
                bufferRowCount = 0;
            }
            lineNumbers.add((rafForIndexRowNum - 1) + "");
        }

        return lineNumbers;
    }

    /**
     * Reads the field totalAlElements, not a count taken from the map passed in. The result is
     * therefore only meaningful for indexesMap.
     */
    public long getObjectSize(HashMap<String, ArrayList<Long>> indexesMap) {
        // rough estimate: 16 bytes per map entry and 16 bytes per stored position
        return indexesMap.size() * 16 + totalAlElements * 16;
    }
}
