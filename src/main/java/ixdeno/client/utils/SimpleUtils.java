/*
 * Static helpers for a file browser. They cover clipboard text for copied paths, opening a file in
 * another app, readable sizes, recursive folder size and a zip-extension test. The class holds
 * only size-unit constants and cannot be instantiated.
 */
package ixdeno.client.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ixdeno.client.R;
import ixdeno.client.preview.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

public class SimpleUtils {
    /**
     * Units are 1024-based. Each BigInteger below is the previous one times 1024, so TB_BI is
     * 1024^4.
     */
    private static final long ONE_KB = 1024;
    private static final BigInteger KB_BI = BigInteger.valueOf(ONE_KB);
    private static final BigInteger MB_BI = KB_BI.multiply(KB_BI);
    private static final BigInteger GB_BI = KB_BI.multiply(MB_BI);
    private static final BigInteger TB_BI = KB_BI.multiply(GB_BI);

    private SimpleUtils() {
    }

    public static void clearValuesFromClipBoard(Context context) {
        ClipboardManager cm = ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE));
        // Clearing puts an empty plain-text clip under the same label. getLabelValueFromClipBoard
        // then returns "" rather than null.
        cm.setPrimaryClip(ClipData.newPlainText("copied_path", ""));
    }

    public static void savetoClipBoard(Context context, String copiedpath) {
        ClipboardManager cm = ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE));
        cm.setPrimaryClip(ClipData.newPlainText("copied_path", copiedpath));
        Toast.makeText(context, context.getString(R.string.copiedtoclipboard) + " '" + copiedpath + "' ", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the first item's text only when the clip declares text/plain. Otherwise it returns
     * null, and an item with no text yields the string "null" from String.valueOf.
     */
    public static String getLabelValueFromClipBoard(Context context) {
        ClipboardManager cm = ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE));
        if(!cm.hasPrimaryClip()) return null;

        //at this stage we know clipboard has stored something so we try to get it out
        ClipDescription clipDescription = cm.getPrimaryClipDescription();
        ClipData clipData = cm.getPrimaryClip();   // Gets the ClipData from the ClipboardManager

        if (clipData != null && clipDescription != null) {
            if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) return String.valueOf(clipData.getItemAt(0).getText());
        }

        return null;
    }

    public static void openFile(Context context, File _fileToOpen ){
        String mimeType = MimeTypes.getMimeType(_fileToOpen);

        Intent fileintent = new Intent();
        fileintent.setAction(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fileintent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Hand the file over through the FileProvider instead of a file:// URI
            Uri pdfFileUri = FileProvider.getUriForFile(context, "ixdeno.client.fileprovider", _fileToOpen);
            fileintent.setDataAndType(pdfFileUri, mimeType);

            if(mimeType!= null)	 fileintent.setDataAndType(pdfFileUri, mimeType);
            else  fileintent.setDataAndType(pdfFileUri, "*/*");

        }else{
            if(mimeType!= null)	 fileintent.setDataAndType(Uri.fromFile(_fileToOpen), mimeType);
            else  fileintent.setDataAndType(Uri.fromFile(_fileToOpen), "*/*");
        }

        PackageManager packageManager = context.getPackageManager();
        // Checking for a handler first lets the user see a toast instead of an
        // ActivityNotFoundException.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(fileintent, 0);

        boolean noAppToOpenFile = activities.isEmpty();

        if (noAppToOpenFile) {
            Toast.makeText(context, R.string.cantopenfile, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            context.startActivity(fileintent);
        } catch (Exception e) {
            // Any failure to launch the app shows the error text appended to the can't-open
            // message.
            Toast.makeText(context, context.getString(R.string.cantopenfile) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the largest unit whose integer quotient is at least 1 and drops the fraction. For
     * example, 1,572,864 bytes gives "1 MB" and 1023 gives "1023 bytes". Zero or negative sizes
     * reach the bytes branch, as in "-5 bytes".
     */
    public static String formatCalculatedSize(long size){
        BigInteger file_size_in_bytes = BigInteger.valueOf(size);
        String fileSizeString = "";
        String fileSizeUnit = "";

        if (file_size_in_bytes.divide(TB_BI).compareTo(BigInteger.ZERO) > 0) { //TB(terabytes)
            fileSizeString = "" + file_size_in_bytes.divide(TB_BI);
            fileSizeUnit = " TB";

        } else if (file_size_in_bytes.divide(GB_BI).compareTo(BigInteger.ZERO) > 0) { //GB(gigabytes)
            fileSizeString = "" + file_size_in_bytes.divide(GB_BI);
            fileSizeUnit = " GB";

        } else if (file_size_in_bytes.divide(MB_BI).compareTo(BigInteger.ZERO) > 0) { //MB(megabytes)
            fileSizeString = "" + file_size_in_bytes.divide(MB_BI);
            fileSizeUnit = " MB";

        } else if (file_size_in_bytes.divide(KB_BI).compareTo(BigInteger.ZERO) > 0) { //KB (kilobytes)
            fileSizeString = "" + file_size_in_bytes.divide(KB_BI);
            fileSizeUnit = " KB";

        } else {//bytes
            fileSizeString = file_size_in_bytes + "";
            fileSizeUnit = " bytes";
        }

        return fileSizeString + fileSizeUnit;
    }

    /*
    For getting directory or folder size
     */
    public static long getDirectorySize(File dir){
        // listFiles gives null for a non-directory or an unreadable one, which counts as size 0.
        final File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }

        long size = 0;
        for (final File file : files) {
            try {
                // Symbolic links are neither counted nor followed, which keeps a link to a parent
                // folder from recursing without end. An IOException from this check skips only
                // that entry.
                if (!isSymlink(file)) {
                    size += sizeOf(file);
                    // Once the long total overflows and turns negative, summing stops and that
                    // negative value is returned.
                    if (size < 0) break;
                }
            } catch (IOException e) { }
        }

        return size;
    }

    /**
     * The parent is resolved to its canonical form before the name is added back, so only a link
     * at this entry itself is detected. For example, /sdcard/link pointing elsewhere resolves to a
     * different canonical path and returns true.
     */
    private static boolean isSymlink(File file) throws IOException {
        File fileInCanonicalDir = null;
        if (file.getParent() != null) {
            fileInCanonicalDir = new File(file.getParentFile().getCanonicalFile(), file.getName());
        } else {
            fileInCanonicalDir = file;
        }

		return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
    }

    /**
     * Recurses through getDirectorySize for folders, so nested folders are summed to any depth.
     */
    private static long sizeOf(File file) {
        if (file.isDirectory()) {
            return getDirectorySize(file);
        }

        return file.length();
    }

    /**
     * Returns the text after the last dot. For example, "a.tar.zip" gives "zip" and "README" gives
     * "".
     */
    public static String getExtension(String uri) {
        int dot = uri.lastIndexOf(".");
        return dot == -1 ? "" : uri.substring(dot + 1, uri.length());
    }

    /**
     * Only a zip extension counts, in any letter case. "A.ZIP" is accepted and "a.tar.gz" is not.
     */
    public static boolean isSupportedArchive(File file) {
        String ext = getExtension(file.getName());

        if(ext.equalsIgnoreCase("zip")) return true;

        return false;
    }

}
