/*
 * Builds the storage locations listed by CategorizedActivity. It resolves the gallery, Downloads
 * and DCIM paths from Environment. It turns internal storage, the SD card or any given directory
 * into a CategoryItem appended to the shared static CategorizedActivity.categoryDir list, carrying
 * a label, an item count, the absolute path and an icon name. getStorageDirectories fills
 * Global.INTERNAL_STORAGE_PATH and Global.SDCARD_PATH, so it must run before code reads those
 * fields. Exceptions are logged and swallowed, so a failed lookup yields a null path or simply
 * adds no entry.
 */
package ixdeno.client.utils;

import android.content.Context;
import android.os.Environment;

import ixdeno.client.CategorizedActivity;
import ixdeno.client.CategoryItem;
import ixdeno.client.log.Log;

import java.io.File;

public class CategorizedActivityUtil {
    /**
     * Builds DCIM/Camera under the primary external storage root without checking that it exists;
     * returns null only if building the path throws.
     */
    public static File getGalleryPath() {
        File path = null;
        try {
            path = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Camera/");
        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
        return path;
    }

    /**
     * Returns the public Downloads directory, or null if the Environment call throws.
     */
    public static File getDirectoryDownloadsPath() {
        File path = null;
        try {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
        return path;
    }

    public static File getDirectoryDCIMPath() {
        File path = null;
        try {
            path = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/");
        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
        return path;
    }

    /**
     * Returns nothing despite its name: when the path is a directory it appends an "Internal
     * storage" entry to categoryDir, and on any exception it logs and adds nothing.
     */
    public static void getInternalStoragePath(String internalStoragePATH) {
        try {
            File sInt = new File(internalStoragePATH);
            if (sInt.isDirectory()) {
                File[] filesInternal = sInt.listFiles();
                int directory_count1 = 0;
                // Counts only entries whose names do not start with a dot, e.g. "a", ".nomedia"
                // and "b" give 2, shown as "2 items"; exactly one gives "1 item" and zero gives "0
                // items".
                for (int i = 0; i < filesInternal.length; i++) {
                    if (!filesInternal[i].getName().startsWith(".")) {
                        directory_count1++;
                    }
                }
                String countStr = String.valueOf(directory_count1);
                if (directory_count1 == 1) {
                    countStr += " item";

                } else {
                    countStr += " items";
                }

                CategoryItem itemIntStorage = new CategoryItem("Internal storage", countStr, sInt.getAbsolutePath(), "directory_icon");
                CategorizedActivity.categoryDir.add(itemIntStorage);
            }
        } catch (Exception ex) {
            Log.logExceptionWithSysout(ex);
        }
    }

    public static void getExternalStoragePath(String sdCardPath) {
        try {
            File sDCard = new File(sdCardPath);
            // Unlike the internal-storage variant, existence is checked first, and the entry is
            // labelled "SD Card".
            if (sDCard.exists()) {
                if (sDCard.isDirectory()) {
                    File[] filesSDCard = sDCard.listFiles();
                    int directory_count2 = 0;
                    for (int i = 0; i < filesSDCard.length; i++) {
                        if (!filesSDCard[i].getName().startsWith(".")) {
                            directory_count2++;
                        }
                    }
                    String countStr1 = String.valueOf(directory_count2);
                    if (directory_count2 == 1) {
                        countStr1 += " item";
                    } else {
                        countStr1 += " items";
                    }
                    CategoryItem itemSDCard = new CategoryItem("SD Card", countStr1, sDCard.getAbsolutePath(), "directory_icon");
                    CategorizedActivity.categoryDir.add(itemSDCard);
                }
            }
        } catch (Exception ex) {
            Log.logExceptionWithSysout(ex);
        }
    }

    /**
     * Generic form of the two methods above, taking the label and icon from the caller; a null or
     * missing dir, or a non-directory, adds nothing.
     */
    public static void addPathToCategoryDir(File dir, String dirName, String dirIcon) {
        if(dir!=null && dir.exists() && dir.isDirectory())
        {
            File[] dcimFiles = dir.listFiles();
            // listFiles returns null when the directory cannot be read; returning here skips the
            // entry rather than counting zero.
            if (dcimFiles == null) {
                return;
            }
            int dir1_count = 0;
            for (File dcimFile : dcimFiles) {
                if (!dcimFile.getName().startsWith(".")) {
                    dir1_count++;
                }
            }
            String countStr = String.valueOf(dir1_count);
            if (dir1_count == 1) {
                countStr += " item";

            } else {
                countStr += " items";
            }

            CategoryItem itenDir = new CategoryItem(dirName, countStr, dir.getAbsolutePath(), dirIcon);
            CategorizedActivity.categoryDir.add(itenDir);
        }
    }

    //Picks the internal storage and SD card paths out of the storage directory list
    public static void getStorageDirectories(Context context) {
        // Reset so the "sdcard0" fallback below can tell whether an internal path was already
        // found; SDCARD_PATH is not reset and keeps any earlier value when nothing matches now.
        Global.INTERNAL_STORAGE_PATH = null;
        try {
            String[] storageDirs = StorageUtil.getStorageDirectories(context);
            for (int i = 0; i < storageDirs.length; i++) {
                String temp = storageDirs[i];
                // An "emulated" path always takes the internal slot, even over an earlier
                // "sdcard0" match, while "sdcard0" is used only when nothing is set yet. Paths
                // with a hyphen or "sdcard1" become the SD card, and the last such match wins.
                // Because "emulated" is tested first, "/storage/emulated/0" counts as internal
                // even though it contains no hyphen, and a path such as "/storage/1234-ABCD"
                // becomes the SD card.
                if (temp.toLowerCase().contains("emulated")) {
                    Global.INTERNAL_STORAGE_PATH = new File(temp);
                } else if (Global.INTERNAL_STORAGE_PATH == null && (temp.toLowerCase().contains("sdcard0"))) {
                    Global.INTERNAL_STORAGE_PATH = new File(temp);
                } else if (temp.toLowerCase().contains("-") || temp.toLowerCase().contains("sdcard1")) {
                    Global.SDCARD_PATH = new File(temp);
                }
            }

        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
    }
}
