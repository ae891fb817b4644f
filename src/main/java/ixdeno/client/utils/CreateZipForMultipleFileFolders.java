package ixdeno.client.utils;

import ixdeno.client.log.Log;
import ixdeno.client.service.Common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a list of files and folders into one zip in a temp directory.
 */
public class CreateZipForMultipleFileFolders {

    /**
     * @param argv the command line arguments
     */
    public static void main(String[] argv) {

        ArrayList<String> paths = new ArrayList<String>();
        paths.add("F:\\temp\\File2.txt");
        paths.add("F:\\temp\\5mbcours1.pdf");
        paths.add("F:\\temp\\test_folder2");
        paths.add("F:\\temp\\share");
        createZipForMultipleFiles("ixdeno", paths);

    }

    /**
     * Returns null if the temp directory can't be made or the stream fails. A failing path is
     * logged and skipped, and the rest continue. Plain files go at the zip root, folders under
     * their own name.
     */
    public static File createZipForMultipleFiles(String zipFileName, ArrayList<String> paths) {
        File zipFile = null;
        try {
            ZipOutputStream zos;
            String base = Common.SINGLETON.createTempDirToSaveTempFile("ixdeno");
            if (base == null) {
                return null;
            }

            String zipFilePath = base + "/" + zipFileName;
            zos = new ZipOutputStream(new FileOutputStream(zipFilePath));

            for (int i = 0; i < paths.size(); i++) {
                try {
                    String path = paths.get(i);
                    File tempFile = new File(path);

                    if (tempFile.isDirectory()) {
                        appendFoldersToZip(zos, path);
                    } else {
                        appendFileToZip(zos, tempFile, "");
                    }
                } catch (Exception e) {
                    Log.logExceptionWithSysout(e);
                }
            }

            // finish writes the zip's central directory. Without it the archive can't be read.
            zos.flush();
            zos.finish();
            zos.close();
            zipFile = new File(zipFilePath);
            return zipFile;
        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
        return null;
    }

    /**
     * Throws if srcPath is missing. Children are stored under "name/", for example "photos/a.jpg".
     * The top folder gets no separate directory entry.
     */
    public static boolean appendFoldersToZip(ZipOutputStream zos, String srcPath) throws IOException {
        File srcFile = new File(srcPath);

        if (!srcFile.exists()) {
            throw new FileNotFoundException("DIR DOESN'T EXIST: " + srcFile);
        }
        String tabs = srcFile.getName() + "/";

        File[] files = srcFile.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
                if (files[i].isDirectory()) {
                    addSubFoldersAndFilesToZip(zos, files[i], tabs);
                } else {
                    appendFileToZip(zos, files[i], tabs);
                }

            }
        }

        return true;
    }

    /**
     * An unreadable file is skipped with no entry. If reading fails, the entry is still closed so
     * the next one can start, and a partial entry may remain.
     */
    private static void appendFileToZip(ZipOutputStream zos, File filePath, String tabs) {

        FileInputStream fis = null;
        if (!filePath.canRead()) {
            return;
        }
        try {
            ZipEntry anEntry = new ZipEntry(tabs + filePath.getName());
            zos.setMethod(ZipEntry.DEFLATED);
            zos.setLevel(Deflater.BEST_COMPRESSION);
            zos.putNextEntry(anEntry);


            fis = new FileInputStream(filePath);
            BufferedInputStream origin = new BufferedInputStream(fis);

            int count = 0;
            byte data[] = new byte[4096];

            // Copies in 4096-byte chunks until read returns -1.
            while ((count = origin.read(data, 0, 4096)) != -1) {
                zos.write(data, 0, count);
            }

            zos.closeEntry();
            zos.flush();
            origin.close();

        } catch (Throwable t) {
            if (Global.DEBUG_MODE) {
                Log.addLogEntryWithSysout("An error occurred reading this file: " + filePath.getName() + ". Proceeding with others.");
            }
            try {
                if (fis != null) fis.close();
                zos.closeEntry();
                zos.flush();


            } catch (IOException e1) {
                Log.logExceptionWithSysout(e1);

            }
        }

    }

    /**
     * Writes a directory entry ending in "/" before the contents, so empty folders still appear.
     * If listFiles returns null, only that entry is written. A read error here is not caught per
     * file: it propagates and ends the whole top-level path.
     */
    private static void addSubFoldersAndFilesToZip(ZipOutputStream zos, File src, String tabsp) throws IOException {

        File[] files = src.listFiles();
        String tabs = tabsp + src.getName() + "/";
        FileInputStream fis;
        ZipEntry anEntry;

        zos.setMethod(ZipEntry.DEFLATED);
        zos.setLevel(Deflater.BEST_COMPRESSION);
        anEntry = new ZipEntry(tabs);
        zos.putNextEntry(anEntry);

        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
                // Project/solution files are skipped, whether they are files or folders
                if (files[i].getName().endsWith(".suo")
                        || files[i].getName().endsWith(".sln")
                        || files[i].getName().endsWith(".ncb")
                        || files[i].getName().indexOf(".vcproj") > 0) {
                    // indexOf > 0 means a name that begins with ".vcproj" is not skipped.
                    continue;
                }

                if (files[i].isDirectory()) {
                    // "debug" and "release" folders are left out, case-insensitively.
                    if (files[i].getName().equalsIgnoreCase("debug") || files[i].getName().equalsIgnoreCase("release")) {
                        continue;
                    }

                    addSubFoldersAndFilesToZip(zos, files[i], tabs);

                } else {
                    anEntry = new ZipEntry(tabs + files[i].getName());
                    zos.setMethod(ZipEntry.DEFLATED);
                    zos.setLevel(Deflater.BEST_COMPRESSION);
                    zos.putNextEntry(anEntry);

                    fis = new FileInputStream(files[i]);
                    BufferedInputStream origin = new BufferedInputStream(fis);

                    int count = 0;
                    byte data[] = new byte[4096];

                    try {
                        while ((count = origin.read(data, 0, 4096)) != -1) {
                            zos.write(data, 0, count);
                        }
                        zos.closeEntry();
                        zos.flush();
                    } finally {
                        origin.close();
                    }

                }


            }
        }
    }
}
