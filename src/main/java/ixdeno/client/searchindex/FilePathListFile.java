package ixdeno.client.searchindex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The file-path list of one index process: every indexed path is appended as "path|". The
 * keyword index stores the byte offset where a path begins (raf.length() before the write), and
 * SearchHandler reads the record back from that offset up to the '|'.
 */
public class FilePathListFile {

    RandomAccessFile raf = null;

    /** Opens (creating if needed) the list file at filePathListFilePathName for appending. */
    public FilePathListFile(String filePathListFilePathName) throws FileNotFoundException {
        raf = new RandomAccessFile(filePathListFilePathName, "rw");
    }

    /**
     * Appends filePath followed by '|' at the end of the file, in the default charset, as the
     * reader decodes it.
     */
    public void writeFilePathInFileWithHelpOfRAF(String filePath) {
        try {
            raf.seek(raf.length());
            raf.write((filePath + "|").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
