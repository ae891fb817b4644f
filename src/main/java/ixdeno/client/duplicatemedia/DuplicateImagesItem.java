/*
 * Holds one row of the duplicate list: a bucket key matching a key of the activity's bucket table,
 * that bucket's files, and a check state set through setCheckedStatus and read by the delete
 * button.
 */
package ixdeno.client.duplicatemedia;

import java.io.File;
import java.util.Vector;

public class DuplicateImagesItem {

    private int bucketKey;
    private Vector<File> duplicateImagesList;
    private boolean isChecked;


    public DuplicateImagesItem(int bucketKey, Vector<File> duplicateImagesList,
                               boolean isChecked) {

        this.bucketKey=bucketKey;
        this.duplicateImagesList = duplicateImagesList;
        this.isChecked = isChecked;
    }

    int getBucketKey() {
        return bucketKey;
    }

    Vector<File> getDuplicateImagesList() {
        return duplicateImagesList;
    }

    public boolean getCheckedStatus() {
        return isChecked;
    }

    public void setCheckedStatus(boolean data) {
        isChecked = data;
    }

}
