/*
 * Searches the on-disk keyword indexes for files whose names match a typed query and collects the
 * matches in Global.SEARCH_RESULTS. search() cancels any running search, takes the first keyword
 * to probe the index, compiles a regex from the whole query, and queues one readIndexFile task per
 * index process on a single-thread executor, followed by a task that clears
 * Global.SEARCH_IN_PROGRESS. readIndexFile() finds index keys matching the keyword in memory and
 * in the on-disk meta index and turns them into offsets in the file path list. readFileListFile()
 * turns each offset into a File, filtered by directory, name pattern and duplicates. The newSearch
 * flag is the shared cancel signal that every stage polls.
 */
package ixdeno.client.searchindex;

import ixdeno.client.utils.Global;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class SearchHandler {

    /**
     * Shared instance; the constructor is private, so this is the only one.
     */
    public static SearchHandler SINGLETON = new SearchHandler();
    /**
     * Static, and replaced after shutdownNow, so each search runs its tasks in submission order on
     * one worker thread.
     */
    private static ExecutorService searchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Cancel flag polled by the worker tasks; search() sets it true to stop the previous search
     * and false once the new pattern and result list are ready.
     */
    private boolean newSearch = false;

    private SearchHandler() {
    }

    /**
     * Synchronized, like the setter, so the worker thread sees the value written by the thread
     * calling search().
     */
    private synchronized boolean isNewSearch() {
        return newSearch;
    }

    public synchronized void setNewSearch(boolean newSearch) {
        this.newSearch = newSearch;
    }

    /**
     * Compiled from the latest query in search() and read by readFileListFile() on the worker
     * thread; it is replaced before the flag is cleared.
     */
    private Pattern pattern = null;

    public void search(final String selectedDirForSearch, final String searchText) {
        try {
            // Setting the cancel flag and shutting down stop a search still running from the
            // previous call, which is awaited; a fresh executor is created before the first submit below.
            setNewSearch(true);
            if (!searchExecutor.isShutdown()) {
                searchExecutor.shutdownNow();
            }
            // Blocks until the old worker exits, so no stale task adds to the results list after
            // it is replaced below.
            searchExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            Global.SEARCH_IN_PROGRESS = false;
            // A missing directory, or a query with fewer than two characters after trimming, ends
            // here: the previous search stays cancelled and the results list is left as it was.
            if (selectedDirForSearch == null || selectedDirForSearch.length() == 0
                    || searchText == null || searchText.trim().length() < 2) {
                return;
            }
            List<String> firstKeywordsFromSearchtext = new ArrayList<>();

            // Lower-casing here and on file names below makes the name match case-insensitive;
            // Global.SPLIT_PATTERN sets the keyword boundaries.
            String[] splitKeywords = searchText.toLowerCase().split(Global.SPLIT_PATTERN);
            if (splitKeywords.length == 0) {
                return;
            }

            // only the first non-blank keyword is used to look up the index
            for (String keyword : splitKeywords) {
                if (keyword.trim().length() == 0) {
                    continue;
                }
                firstKeywordsFromSearchtext.add(keyword);
                break;
            }
            if (firstKeywordsFromSearchtext.size() == 0) {
                return;
            }
            // Turns the query into a regex found anywhere in a file name. Dots, plus signs,
            // parentheses, brackets and braces become literals, a run of spaces becomes .*, and
            // every '*' then becomes .*, including the ones just inserted. Example: "my song(1)"
            // gives "my..*song\(1\)", so "my_song(1).mp3" matches but "mysong(1)" does not,
            // because at least one character must stand between the words.
            final String finalkeyword = searchText.toLowerCase().replaceAll("\\.", "\\\\.").replaceAll("\\+", "\\\\+").replaceAll(" +", ".\\*").replaceAll("\\*", ".\\*").replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)").replaceAll("\\]", "\\\\]").replaceAll("\\[", "\\\\[").replaceAll("\\}", "\\\\}").replaceAll("\\{", "\\\\{");
            // A fresh list per search; the tasks of this search add to it and sort it.
            Global.SEARCH_RESULTS = new ArrayList<File>();
            pattern = Pattern.compile(finalkeyword);
            // Cleared only after the pattern and list are in place, so the new tasks never run
            // against the previous search's state.
            setNewSearch(false);
            Global.SEARCH_IN_PROGRESS = true;
            // The flag is checked between submissions, so a newer call to search() from another
            // thread stops queuing early.
            for (IndexProcess indexProcess : Traverse.SINGLETON.indexProcesses) {
                if (isNewSearch()) {
                    return;
                }
                for (String firstKeywordsFromSearchtext_Final : firstKeywordsFromSearchtext) {
                    final IndexProcess indexProcess2 = indexProcess;
                    Runnable r = new Runnable() {

                        @Override
                        public void run() {
                            readIndexFile(indexProcess2, firstKeywordsFromSearchtext_Final, searchText, selectedDirForSearch);
                        }
                    };

                    // A previous search's shutdownNow leaves the executor unusable, so the first
                    // submit of a search creates a new one.
                    if (searchExecutor.isShutdown()) {
                        searchExecutor = Executors.newSingleThreadExecutor();
                    }
                    searchExecutor.submit(r);

                    if (isNewSearch()) {
                        return;
                    }
                }
            }
            // Runs after every task above, since the executor has a single thread.
            if (searchExecutor.isShutdown()) {
                searchExecutor = Executors.newSingleThreadExecutor();
            }
            searchExecutor.submit(new Runnable() {

                @Override
                public void run() {
                    Global.SEARCH_IN_PROGRESS = false;
                }
            });

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Runs on the executor thread for one index process and one keyword. The first pass scans the
     * in-memory indexesMap, whose values are offsets into the process's file path list. The second
     * pass scans keywordsMetaIndex, whose values are '|'-separated row numbers of fixed-length
     * rows in the index file named by indexFile.indexCount. Each of those rows holds '|'-separated
     * offsets into the same path list. Every offset goes to readFileListFile().
     */
    private void readIndexFile(IndexProcess indexProcess, String firstKeywordsFromSearchtext_Final, String searchText, String selectedDirForSearch) {
        RandomAccessFile filePathListFile = null, indexfile = null;

        try {
            int rowDataLength = IndexFile.ROW_DATA_LENGTH;

            HashMap<String, ArrayList<Long>> indexesMap;
            IndexFile indexFile = indexProcess.indexFile;
            // work on a copy while indexing may still be modifying the map
            if (Traverse.SINGLETON.FILES_QUEUE.size() > 0) {
                // clone() is shallow, so the offset lists are still shared with the live map.
                indexesMap = (HashMap<String, ArrayList<Long>>) indexFile.indexesMap.clone();
            } else {
                indexesMap = indexFile.indexesMap;
            }

            if (isNewSearch()) {
                return;
            }

            filePathListFile = new RandomAccessFile(indexProcess.filePathListFilePathName, "r");
            for (Map.Entry<String, ArrayList<Long>> entry : indexesMap.entrySet()) {

                String key = entry.getKey();
                // Keys shorter than the keyword cannot contain it. Keywords of up to three
                // characters match only key prefixes; longer ones match anywhere in the key. So
                // "mu" matches "music" but not "emu", while "song" matches "mysongs".
                if (key.length() < firstKeywordsFromSearchtext_Final.length()) {
                    continue;
                }
                if (firstKeywordsFromSearchtext_Final.length() <= 3) {
                    if (key.startsWith(firstKeywordsFromSearchtext_Final)) {
                        System.out.println("1.1 readIndexFile()-> Read from memory (StartWith) :- " + firstKeywordsFromSearchtext_Final + "||" + entry.getKey());
                    } else {
                        continue;
                    }
                } else if (entry.getKey().contains(firstKeywordsFromSearchtext_Final)) {
                    System.out.println("1.2 readIndexFile()-> Read from memory (contains) :- " + firstKeywordsFromSearchtext_Final + "||" + entry.getKey());
                } else {
                    continue;
                }
                // Iterates a copy of the offset list, because the list object itself may be shared
                // with the live map.
                for (Long offSetLocation : new ArrayList<>(entry.getValue())) {
                    readFileListFile(filePathListFile, offSetLocation, searchText, selectedDirForSearch);
                }
            }
            if (isNewSearch()) {
                return;
            }
            Hashtable<String, String> readKeywordsMetaIndex = indexFile.keywordsMetaIndex;

            // With an empty meta index this task returns before the sort below, leaving the
            // results in insertion order.
            if (readKeywordsMetaIndex.size() == 0) {
                return;
            }

            if (isNewSearch()) {
                return;
            }


            // The index file is named by the process's index count, under the index base
            // directory.
            String indexFilePathName = Global.BASE_PATH_FOR_INDEXES + "/" + indexFile.indexCount;
            indexfile = new RandomAccessFile(indexFilePathName, "r");

            for (Map.Entry<String, String> entry : readKeywordsMetaIndex.entrySet()) {
                String key = entry.getKey();
                if (key.length() < firstKeywordsFromSearchtext_Final.length()) {
                    continue;
                }
                // Same prefix-or-contains rule as the in-memory pass.
                if (firstKeywordsFromSearchtext_Final.length() <= 3) {
                    if (key.startsWith(firstKeywordsFromSearchtext_Final)) {
                    } else {
                        continue;
                    }
                } else if (entry.getKey().contains(firstKeywordsFromSearchtext_Final)) {
                } else {
                    continue;
                }

                String[] rows = entry.getValue().split("\\|");
                for (String rowNumber : rows) {

                    if (isNewSearch()) {
                        return;
                    }

                    rowNumber = rowNumber.trim();
                    if (rowNumber.length() == 0) {
                        continue;
                    }
                    // A non-numeric row id throws here and ends this task through the catch below.
                    int rowInt = Integer.valueOf(rowNumber);
                    if (isNewSearch()) {
                        return;
                    }

                    // Rows are ROW_DATA_LENGTH bytes each, so row n starts at n times that length;
                    // with a length of 100, row 3 is read from byte 300.
                    indexfile.seek(rowInt * IndexFile.ROW_DATA_LENGTH);

                    byte[] byteBuffer = new byte[rowDataLength];
                    // Bytes the read does not fill stay zero and decode to NUL characters, which
                    // trim() strips, so those empty pieces are skipped below.
                    indexfile.read(byteBuffer, 0, rowDataLength);

                    String[] locations = (new String(byteBuffer)).split("\\|");
                    for (String location : locations) {
                        if (isNewSearch()) {
                            return;
                        }
                        location = location.trim();
                        if (location.length() == 0) {
                            continue;
                        }
                        long longLocation = Long.valueOf(location);
                        readFileListFile(filePathListFile, longLocation, searchText, selectedDirForSearch);

                    }
                }
            }
            // Each task that reaches this point sorts the shared list in place with
            // fileNameComparator.
            Collections.sort(Global.SEARCH_RESULTS, fileNameComparator);
            System.out.println("*===== After reading keywordsMetaIndex for " + indexFile.indexCount);
        } catch (Throwable t) {
            System.out.println("Exception occurred for search text: " + searchText + " | Exception: " + t.getMessage());
            t.printStackTrace();
        } finally {
            // Also runs on the early returns, closing whichever of the two files was opened.
            try {
                if (indexfile != null) {
                    indexfile.close();
                }
                if (filePathListFile != null) {
                    filePathListFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // directories first, then by lower-cased name
    static Comparator<File> fileNameComparator = new Comparator<File>() {

        @Override
        public int compare(File file1, File file2) {
            try {
                // A folder sorts before a file; two folders or two files compare by name ignoring
                // case, so "a.txt" comes before "B.txt".
                if (file1.isDirectory() && !file2.isDirectory()) {
                    return -1;
                }
                if (!file1.isDirectory() && file2.isDirectory()) {
                    return 1;
                }
                return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());

            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Reached only if isDirectory or getName threw; file1 is then put first.
            return -1;
        }

    };

    /**
     * Resolves one path-list offset. It reads 500 bytes there and takes the path before the first
     * '|'. The path is added only if it passes the directory filter, is not hidden, exists, has a
     * name matching the current pattern and is not already listed. Exceptions are printed and the
     * entry is dropped.
     */
    public void readFileListFile(RandomAccessFile filePathListFile, long longLocation, String searchText, String selectedDirForSearch) {
        try {
            if (selectedDirForSearch == null || selectedDirForSearch.length() == 0) {
                return;
            }
            String readLine = null;

            // Only 500 bytes are read, so a record's path and its '|' must lie within them;
            // otherwise indexOf below returns -1 and substring throws into the catch.
            byte[] b = new byte[500];
            filePathListFile.seek(longLocation);
            filePathListFile.read(b, 0, 500);
            readLine = new String(b);
            if (readLine.length() <= 0) {
                return;
            }

            if (isNewSearch()) {
                return;
            }
            // "ALL" in any case disables the directory filter; otherwise the path must start with
            // the directory, case-sensitively, followed by a separator or the end of the path.
            if (selectedDirForSearch.equalsIgnoreCase("ALL") || (readLine.startsWith(selectedDirForSearch)
                    && (selectedDirForSearch.endsWith("/") || readLine.startsWith("/", selectedDirForSearch.length())
                    || readLine.startsWith("|", selectedDirForSearch.length())))) {

                // With selectedDirForSearch "/sdcard/Music", the record "/sdcard/Music/a.mp3|..."
                // passes and yields "/sdcard/Music/a.mp3". "/sdcard/Musicals/b.mp3|..." fails the
                // filter above because 'a' follows the prefix.
                String filePath = readLine.substring(0, readLine.indexOf("|", 0));


                File file = new File(filePath);
                // Skips any path with a segment starting with '.', which covers hidden entries and
                // everything inside hidden folders.
                if (filePath.contains("/.")) {
                    return;
                }
                if (!file.exists()) {
                    return;
                }
                String fname = file.getName().toLowerCase();

                // find() matches anywhere in the lower-cased name, not only the whole name.
                if (!pattern.matcher(fname).find()) {
                    return;
                }
                // A path can be listed more than once (several matching keywords, or re-queued by an
                // update pass); it is one result.
                if (Global.SEARCH_RESULTS.contains(file)) {
                    return;
                }

                // Adds a new File for the same path; File.equals compares paths, so the contains
                // check above still catches repeats.
                Global.SEARCH_RESULTS.add(new File(filePath));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
