/*
 * Packs a folder into a zip file and extracts zip archives, either into a filesystem folder or
 * through Android's document tree APIs. createZipForUpload writes the folder's top-level files
 * itself and hands each subfolder to addFilesToZip, which recurses and filters build and IDE
 * files. unzipUsingStream walks a ZipFile's entries, refuses any that resolve outside the target
 * folder, and copies data through copyDataToTargetFile. unzipUsingURI streams a zip through
 * ZipInputStream into DocumentFile folders that it finds or creates. Both extraction methods
 * report success as a boolean and delete the source archive only after the last entry is written.
 */
package ixdeno.client.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import ixdeno.client.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * This is a public method that zips the data from inputFolderPath and saves final zipped file
     * to finalZipFilePath.
     */
    public static boolean createZipForUpload(String inputFolderPath, String finalZipFilePath) {
        // Becomes true only once the stream is finished and closed. A missing input folder, a read
        // error inside a subfolder, or a failure creating the output file gives false. Top-level
        // files that can't be read or that fail mid-copy are skipped, so true does not mean every
        // file was stored. For a folder holding a.txt and sub/b.txt, the archive holds "a.txt",
        // "sub/" and "sub/b.txt".
        boolean zipCreated = false;
        byte[] b = new byte[4096];
        ZipEntry zipEntry = null;
        int length = 0;
        ZipOutputStream zip = null;
        try {
            if (Global.DEBUG_MODE) {
                Log.addLogEntryWithSysout("copyFolder: " + inputFolderPath + ", finalZipFilePath: " + finalZipFilePath);
            }

            File folder = new File(inputFolderPath);
            if (!folder.exists()) {
                throw new FileNotFoundException("DIR DOESN'T EXIST: " + folder);
            }

            File zipFile = new File(finalZipFilePath);
            zip = new ZipOutputStream(new FileOutputStream(zipFile));
            // listFiles gives no ordering guarantee, so the order of entries in the archive can
            // differ between runs.
            File[] files = folder.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i] == null)
                    continue;
                if (files[i].isDirectory()) {
                    // Subfolders start with an empty prefix, so their entries sit at the archive
                    // root. An IOException from any file beneath them is not caught here and ends
                    // the whole zip with false.
                    addFilesToZip(zip, files[i], "");
                } else {
                    // An unreadable top-level file is left out without creating an entry.
                    if (!files[i].canRead()) {
                        continue;
                    }
                    BufferedInputStream bis = null;
                    try {
                        zipEntry = new ZipEntry("" + files[i].getName());
                        // Method and level are set before each putNextEntry because they apply to
                        // entries started after the call.
                        zip.setMethod(ZipOutputStream.DEFLATED);
                        zip.setLevel(Deflater.BEST_COMPRESSION);
                        zip.putNextEntry(zipEntry);

                        bis = new BufferedInputStream(new FileInputStream(files[i]));
                        while ((length = bis.read(b, 0, 4096)) != -1) {
                            zip.write(b, 0, length);
                        }
                        zip.closeEntry();
                        zip.flush();
                        bis.close();

                    } catch (Throwable e) {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException closeEx) {
                                closeEx.printStackTrace();
                            }
                        }
                        if (Global.DEBUG_MODE) {
                            Log.addLogEntryWithSysout("An error occurred reading this file: " + files[i].getName() + ". Proceeding with others.");
                        }
                        zip.closeEntry();
                        zip.flush();
                    }

                }
            }
            zip.flush();
            // finish writes the zip central directory; without it the output is not a readable
            // archive.
            zip.finish();
            zip.close();
            zipCreated = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // This close covers the paths where an exception skipped the close inside the try.
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return zipCreated;
    }

    /**
     * Writes a directory entry named path + folder name + "/" and then each child under that
     * prefix, recursing into subfolders, so c.txt in sub/inner becomes "sub/inner/c.txt". The
     * directory entry is written even when listFiles returns null, which leaves an empty folder in
     * the archive. IOExceptions go to the caller.
     */
    private static void addFilesToZip(ZipOutputStream zip, File file, String path) throws IOException {
        byte[] b = new byte[4096];
        int length = 0;
        File[] fileList = file.listFiles();
        String filePath = path + file.getName() + "/";
        zip.setMethod(ZipOutputStream.DEFLATED);
        zip.setLevel(Deflater.BEST_COMPRESSION);
        zip.putNextEntry(new ZipEntry(filePath));

        if (fileList == null)
            return;
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i] == null)
                continue;
            // This filter runs only inside subfolders; nothing directly in the input folder is
            // skipped by it. The .vcproj test matches anywhere past the first character, so
            // x.vcproj.user is dropped too.
            String fName = fileList[i].getName();
            // Skip build output folders and IDE project files
            if ((fileList[i].isDirectory() && (fName.equalsIgnoreCase("debug") || fName.equalsIgnoreCase("release"))) ||
                    fName.endsWith(".suo") || fName.endsWith(".sln") || fName.endsWith(".ncb") || (fName.indexOf(".vcproj") > 0)) {
                continue;
            }

            if (!fileList[i].isDirectory()) {
                ZipEntry zipEntry1 = new ZipEntry(filePath + fileList[i].getName());
                zip.setMethod(ZipOutputStream.DEFLATED);
                zip.setLevel(Deflater.BEST_COMPRESSION);
                zip.putNextEntry(zipEntry1);
                // The file stream is opened after putNextEntry. The finally closes it even when a
                // write fails, and that exception then ends the recursion.
                BufferedInputStream bis1 = new BufferedInputStream(new FileInputStream(fileList[i]));
                try {
                    while ((length = bis1.read(b, 0, 4096)) != -1) {
                        zip.write(b, 0, length);
                    }
                    zip.closeEntry();
                    zip.flush();
                } finally {
                    bis1.close();
                }
            } else {
                // The child inherits filePath as its prefix, which builds the nested entry names.
                addFilesToZip(zip, fileList[i], filePath);
            }
        }
    }

    /**
     * This is a public method that unzips the data from sourceFile and saves the unzipped folder
     * to targetPath.
     */
    public static boolean unzipUsingStream(File sourceFile, File targetPath) {
        boolean isSuccessful = false;
        ZipFile zis = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File targetFile = null;
        try {
            // The target folder is created first. Its canonical path, ending in a separator,
            // becomes the prefix that every entry's canonical path must start with.
            targetPath.mkdirs();
            String targetBase = targetPath.getCanonicalPath();
            // The trailing separator stops a sibling such as /data/out2 from passing the prefix
            // test for /data/out.
            if (!targetBase.endsWith(File.separator)) {
                targetBase = targetBase + File.separator;
            }
            zis = new ZipFile(sourceFile);
            for (Enumeration e = zis.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                targetFile = new File(targetPath, entry.getName());
                String targetFilePath = targetFile.getCanonicalPath();
                // An entry such as ../x.txt canonicalizes outside the prefix and aborts the whole
                // extraction with an IOException. The second test lets through an entry that
                // resolves to the target folder itself, such as "./".
                if (!targetFilePath.startsWith(targetBase) && !(targetFilePath + File.separator).equals(targetBase)) {
                    throw new IOException("Zip entry is outside of the target path: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    targetFile.mkdirs();
                } else {
                    inputStream = zis.getInputStream(entry);
                    outputStream = new FileOutputStream(targetFile);
                    try {
                        copyDataToTargetFile(inputStream, outputStream);
                    } catch (RuntimeException re) {
                        throw new IOException(re);
                    }
                    // Streams are closed and nulled after each entry, so the finally block only
                    // closes the ones a failure left open.
                    outputStream.close();
                    outputStream = null;
                    inputStream.close();
                    inputStream = null;
                }
            }
            isSuccessful = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.addLogEntryWithSysout(("Failed to unzip to the target path: "+targetPath+"; from sourceFile: "+sourceFile));
            Log.addLogEntryWithSysout(("Failed to paste the selected folder " + sourceFile.getName() + " to " + targetPath.getPath()+". "+"Please check if it is empty"));
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The source archive is deleted only after every entry was extracted; the result of delete
        // is not checked.
        if(isSuccessful) {
            // Deleting the source zip file.
            sourceFile.delete();
        }
        return isSuccessful;
    }

    /**
     * This is a public method that unzips the compressed file/folder from sourcePath and saves the
     uncompressed folder content in folderName folder.
    */
    public static Boolean unzipUsingURI(Context context,Uri sourcePath,String folderName) {
        // sourcePath is used both as the tree in which folderName is created and as the document
        // whose bytes are read as the zip. Entry names are split on "/", and each folder segment
        // is found by name or created, so entries sharing a prefix reuse one DocumentFile folder.
        // Returns true only after all entries are written and the source document is deleted; any
        // exception gives false.
        DocumentFile dir = DocumentFile.fromTreeUri(context,sourcePath );
        DocumentFile  fileName = dir.createDirectory(folderName);
        ZipInputStream  zis = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(sourcePath);
            zis = new ZipInputStream(new BufferedInputStream(inputStream,2048));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null)
            {
                if (ze.isDirectory())
                {
                    DocumentFile tempDir= null;
                    // For the entry "docs/img/", the walk finds or creates docs under the new
                    // folder, then img inside docs, leaving tempDir at the deepest folder.
                    String[] tempContent= ze.getName().split("/");
                    for (String x : tempContent) {
                        if (tempDir == null) {
                            tempDir = fileName.findFile(x);
                            if (tempDir == null) {
                                tempDir = fileName.createDirectory(x);
                            }
                        } else {
                            DocumentFile updateTemp = tempDir.findFile(x);
                            if (updateTemp == null) {
                                tempDir = tempDir.createDirectory(x);
                            } else {
                                tempDir = updateTemp;
                            }
                        }
                    }
                    // A directory entry that yields no folder stops extraction with false. For
                    // example, "/" splits to an empty array and leaves tempDir null. The finally
                    // block still closes the stream.
                    if (tempDir == null || !tempDir.exists()) {
                        return false;
                    }
                    continue;
                }else{
                    DocumentFile targetFile=null;
                    // Every segment except the last is a folder. For "docs/a.txt", docs is found
                    // or created and a.txt is then created in it; a bare "a.txt" goes straight
                    // into the new folder.
                    String[] subFile= ze.getName().split("/");
                    for(int i = 0 ; i < subFile.length-1; i++){
                        if(targetFile==null) {
                            targetFile = fileName.findFile(subFile[i]);
                            if(targetFile == null){
                                targetFile = fileName.createDirectory(subFile[i]);
                            }
                        }else{
                            DocumentFile updateTemp = targetFile.findFile(subFile[i]);
                            if(updateTemp == null){
                                targetFile = targetFile.createDirectory(subFile[i]);
                            }else{
                                targetFile = updateTemp;
                            }
                        }
                    }
                    // The MIME type is guessed from the entry name's extension. A generic binary
                    // type is used when the extension is not known.
                    String mimeType = URLConnection.guessContentTypeFromName(ze.getName());
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    if(targetFile==null){
                        targetFile= fileName.createFile(mimeType,subFile[subFile.length-1]);
                    }else{
                        targetFile=targetFile.createFile(mimeType,subFile[subFile.length-1]);
                    }
                    // zis.read returns -1 at the end of the current entry even though the archive
                    // continues, so this loop copies exactly one entry.
                    OutputStream outputStream=context.getContentResolver().openOutputStream(targetFile.getUri());
                    try {
                        byte[] data= new byte[2048];
                        int count = 0;
                        while((count = zis.read(data,0,2048))!=-1){
                            outputStream.write(data,0,count);
                        }
                    } finally {
                        outputStream.close();
                    }
                }
                // closeEntry skips any unread data so that getNextEntry starts at the next entry.
                zis.closeEntry();
            }
            // The source document is removed only after the loop has passed the last entry.
            DocumentsContract.deleteDocument(context.getContentResolver(),sourcePath);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Read and write errors are printed and rethrown unchecked, so the caller does not count the
     * entry as extracted. The caller closes both streams.
     */
    private static void copyDataToTargetFile(InputStream inputStream, OutputStream targetFile) {
        // Copies in 4096-byte blocks until read returns -1; nothing is flushed or closed here.
        byte data[] = new byte[4096];
        int count = -1;
        try {
            while ((count = inputStream.read(data)) != -1) {
                targetFile.write(data, 0, count);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    public static void main(String args[]) {
        try {
            // Runs unzipUsingStream on a fixed archive and folder, which deletes the archive when
            // extraction succeeds.
            ZipUtil.unzipUsingStream(new File("F:\\temp\\jsp.zip"), new File("F:\\temp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
