/*
 * Turns duplicate-image buckets, keyed by bucket number and each holding a vector of files, into
 * DuplicateImagesItem rows in the static DuplicateImagesActivity.dil list. It replaces any earlier
 * list and also resets Global.copiedDuplicateBucketPathsAL to empty.
 */
package ixdeno.client.utils;

import ixdeno.client.duplicatemedia.DuplicateImagesActivity;
import ixdeno.client.duplicatemedia.DuplicateImagesItem;
import ixdeno.client.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class DuplicateImageActivityUtil {
    public static void fillDuplicateImagesView(Hashtable<Integer, Vector<File>> duplicateBucketFilePathsCollection) {
        Global.copiedDuplicateBucketPathsAL = new ArrayList<>();
        DuplicateImagesActivity.dil = new ArrayList<>();

        try {
            // Hashtable iteration follows no key order, so rows are not sorted by bucket number;
            // the file vector is passed as is and not copied here.
            for (Map.Entry<Integer, Vector<File>> entry : duplicateBucketFilePathsCollection.entrySet()) {
                int bcount = entry.getKey();
                Vector<File> filenames = entry.getValue();
                DuplicateImagesActivity.dil.add(new DuplicateImagesItem(bcount, filenames, true));
            }

            if (DuplicateImagesActivity.dil.size() == 0) {

                // With no buckets, a placeholder row (0, null, false) keeps the list non-empty,
                // and its false flag sets it apart from real rows, which get true.
                DuplicateImagesActivity.dil.add(new DuplicateImagesItem(0, null, false));
            }

        } catch (Exception e) {
            Log.logExceptionWithSysout(e);

        }
    }
}
