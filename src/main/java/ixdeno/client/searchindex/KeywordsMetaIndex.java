/*
 * Persists and restores each IndexFile's keywordsMetaIndex as a text file named by its index count
 * under the meta index directory. The first line holds UpdateIndexMap's prevStartTraverseTime, and
 * each later line is "keyword:rows". On reading, the row counter of the matching index file is
 * restored from that file's length before the keyword entries are loaded.
 */
package ixdeno.client.searchindex;

import ixdeno.client.utils.Global;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class KeywordsMetaIndex {
    public static KeywordsMetaIndex SINGLETON = new KeywordsMetaIndex();

    /**
     * Shared across all files read by this singleton. Only the first line of the first file read
     * is parsed as the time; first lines of later files go through the key split instead, where a
     * value without ':' is skipped.
     */
    boolean isFirstLine = true;

    private KeywordsMetaIndex() {
    }

    public void writeKeywordsMetaIndexIntoFile(IndexFile indexFile) {
        OutputStreamWriter writer = null;
        try {

            if (!new File(Global.BASE_KEYWORDS_META_INDEX_FILE_PATH).exists()) {
                // Creates the meta index directory and any missing parents so the per-index file
                // can be created inside it.
                new File(Global.BASE_KEYWORDS_META_INDEX_FILE_PATH).mkdirs();
            }

            String keywordsMetaIndexFilePathName = Global.BASE_KEYWORDS_META_INDEX_FILE_PATH + "/" + indexFile.indexCount;

            System.out.println("*====== Start writing keywordsMetaIndex (" + indexFile.keywordsMetaIndex.size() + ") inside: " + keywordsMetaIndexFilePathName + " -- " + UpdateIndexMap.SINGLETON.prevStartTraverseTime);
            // Passing false overwrites the file. The full in-memory map is rewritten each time,
            // not appended.
            writer = new OutputStreamWriter(new FileOutputStream(keywordsMetaIndexFilePathName, false));

            writer.write(UpdateIndexMap.SINGLETON.prevStartTraverseTime + "\n");

            for (String key : indexFile.keywordsMetaIndex.keySet()) {
                writer.write(key + ":" + indexFile.keywordsMetaIndex.get(key) + "\n");
            }

            System.out.println("*====== Finished writing keywordsMetaIndex inside: " + keywordsMetaIndexFilePathName);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void readKeywordMetaIndex() {
        for (IndexProcess indexProcess: Traverse.SINGLETON.indexProcesses) {
            // Restores state only for pipelines whose index file already exists on disk.
            if(new File(Global.BASE_PATH_FOR_INDEXES + "/" + indexProcess.indexFile.indexCount).exists()) {
                setRowNumber(indexProcess);
                readKeywordsMetaIndexFromFile(indexProcess);
            }
        }
    }

    public void setRowNumber(IndexProcess indexProcess) {
        String indexFilePath = Global.BASE_PATH_FOR_INDEXES + "/" + indexProcess.indexFile.indexCount;

        // Rows are ROW_DATA_LENGTH bytes wide, so numbering resumes after the rows already written;
        // for example, a 1,500,000-byte file of 500-byte rows gives 3000.
        long rowNum = new File(indexFilePath).length() / IndexFile.ROW_DATA_LENGTH;

        // The in-memory buffer starts empty on resume, so the next row goes directly after the
        // rows already on disk.
        indexProcess.indexFile.bufferRowCount = 0;
        indexProcess.indexFile.rafForIndexRowNum = rowNum;
    }

    public void readKeywordsMetaIndexFromFile(IndexProcess indexProcess) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(Global.BASE_KEYWORDS_META_INDEX_FILE_PATH + "/" + indexProcess.indexFile.indexCount)));

            String line = null;

            while ((line = reader.readLine()) != null) {
                if (isFirstLine) {
                    UpdateIndexMap.SINGLETON.prevStartTraverseTime = Long.valueOf(line);
                    isFirstLine = false;
                } else {
                    // Keeps only lines that split into exactly two parts. A keyword with an empty
                    // row list ("key:") splits to one part and is skipped.
                    String[] keyAndValues = line.split(":");
                    if (keyAndValues.length == 2) {
                        indexProcess.indexFile.keywordsMetaIndex.put(keyAndValues[0], keyAndValues[1]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isIndexingAvailable() {
        // Reports availability purely by whether the traversal-done marker file exists.
        if (new File(Global.TRAVERSING_DONE_FILE_PATH).exists()) {
            return true;
        } else {
            return false;
        }
    }
}
