/*
 * Scans the internal storage tree for image files, groups files with the same byte length and
 * pixel-identical downscaled thumbnails into numbered buckets, and lists the buckets so the user
 * can check and delete them. onCreate starts an AsyncTask on the shared Global executor. In the
 * background it fills imagesPathList, sorts it by size and runs the neighbour scan, switching to
 * the bucket-by-bucket fallback if that throws, and onPostExecute shows either the list or a
 * status message. Checked rows become bucket keys in Global.copiedDuplicateBucketPathsAL, which
 * the count, size and delete methods read, and each bucket keeps its file at index 0.
 */
package ixdeno.client.duplicatemedia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ixdeno.client.BaseMenuActivity;
import ixdeno.client.R;
import ixdeno.client.log.Log;
import ixdeno.client.service.RemoteService;
import ixdeno.client.utils.DuplicateImageActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import com.geniusforapp.fancydialog.FancyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;

public class DuplicateImagesActivity extends BaseMenuActivity {

    /**
     * Rows handed to the list adapter; it is static, so it outlives this activity instance, and
     * the delete button reads each row's bucket key and check state from it.
     */
    public static List<DuplicateImagesItem> dil = new ArrayList<>();
    ListView listView;
    LinearLayout deleteDuplicateImagesBtn;
    LinearLayout duplicateImagesHeaderLayoutView; // Layout containing duplicateImagesHeaderView
    TextView duplicateImagesHeaderView;
    TextView noDuplicateImagesInfoView;
    private DuplicateImageArrayAdapter adapter;

    /**
     * Every image file found by the scan; it is recreated in onPreExecute and appended to by
     * listFiles on the worker thread.
     */
    Vector<File> imagesPathList = new Vector<>();
    /**
     * Buckets of files judged identical, keyed from 1 upward; within each Vector the file at index
     * 0 is the one kept on delete, and the rest count as duplicates.
     */
    Hashtable<Integer, Vector<File>> duplicateImagesBucketList = new Hashtable<>();

    /**
     * Orders files by ascending byte length so equal-size files end up next to each other, which
     * is what findDuplicateImages relies on. Any exception while reading lengths is reported as
     * equal (0) instead of being thrown.
     */
    Comparator fileSizeComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                File f1 = (File) o1;
                File f2 = (File) o2;

                if (f1.length() < f2.length())
                    return -1;
                else if (f1.length() > f2.length())
                    return 1;
                else {
                    long len1 = f1.length();
                    long len2 = f2.length();
                    return 0;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return 0;
            }
        }
    };

    /**
     * Filled just before the confirmation dialog and passed on to the finish screen, so they
     * describe the selection at the moment the dialog opened.
     */
    int numberOfImages = 0;
    int numberOfDuplicateImages = 0;
    String memoryToFreeLenStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_duplicateimages);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setActionBarIcon();
        readUIFields();

        // One thread pool is shared through Global; it is created only the first time and reused
        // on later visits.
        if(Global.executor == null) {
            Global.executor = Executors.newFixedThreadPool(Global.nThreads);
        }

        // Reset the selection so keys from an earlier run cannot point at buckets of this new
        // scan.
        Global.copiedDuplicateBucketPathsAL = new ArrayList<>();

        // Must come after readUIFields, because executeOnExecutor calls onPreExecute at once on
        // this thread and that step touches the views looked up there.
        readImagesFromSelectedDirAndFindDuplicates();

        setOnClickListerners();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Hides the entry that leads to this screen while it is shown; assumes the menu built by
        // the base class contains action_duplicateimages, otherwise findItem returns null and
        // setVisible throws.
        MenuItem duplicateMediaMenuItem = menu.findItem(R.id.action_duplicateimages);
        duplicateMediaMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Read all the UI fields
    private void readUIFields() {
        deleteDuplicateImagesBtn = (LinearLayout) findViewById(R.id.deleteduplicateimages_btn);
        duplicateImagesHeaderView = (TextView) findViewById(R.id.duplicateimages_header);
        duplicateImagesHeaderLayoutView = (LinearLayout) findViewById(R.id.duplicateimages_header_ll);
        noDuplicateImagesInfoView = (TextView) findViewById(R.id.noduplicateimages_info);

        // The header blinks between half and full opacity: a 200 ms delay, then 500 ms per pass,
        // reversing each time, for 6 passes (1 plus 5 repeats), about 3.2 s in all.
        Animation anim = new AlphaAnimation(0.5f, 1.0f);
        anim.setDuration(500); //You can manage the time of the blink with this parameter
        anim.setStartOffset(200);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(5);
        duplicateImagesHeaderView.startAnimation(anim);

        listView = (ListView) findViewById(R.id.duplicateimages_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        duplicateImagesHeaderView.setSelected(true); // For making the TextView scrollable (marquee)
    }

    private void setOnClickListerners() {
        deleteDuplicateImagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is rebuilt from scratch on each press so unchecking a row takes
                // effect.
                Global.copiedDuplicateBucketPathsAL = new ArrayList<Integer>();
                for (int i = 0; i < dil.size(); i++) {
                    Integer dilBucketPath = dil.get(i).getBucketKey();
                    Vector<File> dilImagePathVec = dil.get(i).getDuplicateImagesList();
                    boolean isChecked = dil.get(i).getCheckedStatus();
                    // Only checked rows are kept; their keys must exist in
                    // duplicateImagesBucketList, since the count, size and delete methods look
                    // buckets up by them.
                    if (isChecked) {
                        Global.copiedDuplicateBucketPathsAL.add(dilBucketPath);
                    }
                }

                // With nothing checked, a toast is shown instead of the dialog.
                if(Global.copiedDuplicateBucketPathsAL==null || Global.copiedDuplicateBucketPathsAL.size()<=0) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Please select any group to delete", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    createDeleteConfirmationDialog();
                }


            }
        });
    }

    // Configure the action bar with an up button and no title
    private void setActionBarIcon() {
        try {
            // Any exception from the support action bar is logged and the screen still opens.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setIcon(null);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setElevation(0);
            }
        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
    }

    // Read all images from internal storage and find the duplicates
    private void readImagesFromSelectedDirAndFindDuplicates() {
        // Runs the scan off the UI thread; onPreExecute and onPostExecute run on the UI thread and
        // are the only steps that touch views.
        AsyncTask<Void, Void, Void> loadImagesAndFindDuplicatesTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Fresh collections for each run, so a repeated scan does not mix its results with
                // an earlier one.
                imagesPathList = new Vector<>();
                duplicateImagesBucketList = new Hashtable<>();

                duplicateImagesHeaderLayoutView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                deleteDuplicateImagesBtn.setVisibility(View.GONE);
                noDuplicateImagesInfoView.setVisibility(View.VISIBLE);
                noDuplicateImagesInfoView.setText("Processing...");
            }

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    File internal_storage = Global.INTERNAL_STORAGE_PATH;

                    // If the storage root is missing, the method returns early and leaves both
                    // collections empty, so onPostExecute shows the no-duplicates message.
                    if (internal_storage == null || !internal_storage.exists()) {
                        return null;
                    }
                    listFiles(internal_storage);
                    System.out.println("Number of images found from Internal storage: " + imagesPathList.size());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The search needs at least one image; the fallback in particular reads index 0
                // without checking.
                if (imagesPathList != null && imagesPathList.size() > 0) {
                    try {
                        // Sorting first lets findDuplicateImages compare only neighbours in one
                        // pass, instead of comparing each file with every bucket.
                        Collections.sort(imagesPathList, fileSizeComparator);
                        findDuplicateImages(imagesPathList);

                    } catch (Throwable e) {
                        // The sort or the neighbour scan may throw; for example, Collections.sort
                        // can throw IllegalArgumentException when the comparator's answers are
                        // inconsistent. Partial buckets are then dropped, and the slower method
                        // rebuilds them from the same list.
                        Log.addLogEntryWithSysout("Failed to sort imagesPathList using comparator. Sorting and finding duplicates using alternative logic");
                        Log.addLogEntryWithSysout(e.toString());
                        duplicateImagesBucketList.clear();
                        findDuplicateImages_ForNotSortedList(imagesPathList);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Display duplicate images (Start UI response)
                if (duplicateImagesBucketList != null && duplicateImagesBucketList.size() > 0) {
                    noDuplicateImagesInfoView.setVisibility(View.GONE);

                    duplicateImagesHeaderLayoutView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    deleteDuplicateImagesBtn.setVisibility(View.VISIBLE);

                    displayDuplicateImagesInUI();

                } else {
                    duplicateImagesHeaderLayoutView.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    deleteDuplicateImagesBtn.setVisibility(View.GONE);

                    noDuplicateImagesInfoView.setVisibility(View.VISIBLE);
                    noDuplicateImagesInfoView.setText("No duplicate images found");
                }


            }
        };

        // Runs on the shared pool instead of the default serial executor, so this scan can run
        // beside other tasks submitted to that pool.
        loadImagesAndFindDuplicatesTask.executeOnExecutor(Global.executor);
    }

    // Stores ALL the IMAGES paths present in the specific path, using recursive logic
    private void listFiles(File directory) {
        // listFiles returns null for an unreadable path or one that is not a directory; that ends
        // this branch quietly.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                String fullFileName = file.getName();
                // The extension check is case-insensitive, so PHOTO.JPG matches; only these five
                // extensions count as images.
                if (fullFileName.toLowerCase().endsWith(".bmp")
                        || fullFileName.toLowerCase().endsWith(".jpg")
                        || fullFileName.toLowerCase().endsWith(".jpeg")
                        || fullFileName.toLowerCase().endsWith(".gif")
                        || fullFileName.toLowerCase().endsWith(".png")) {
                    imagesPathList.add(file);
                }
            } else if (file.isDirectory()) {
                // Depth-first recursion with no depth limit; files are added in the order the
                // directory listing returns them.
                listFiles(file); // Calls same method again.
            }
        }
    }

    // Read through all the images in passed list and identify duplicates
    // Two images are duplicates if they have the same size and identical thumbnails
    // Phase1 - The list is already sorted by file size in bytes
    // Phase2 - Neighbouring images of the same size are compared by their thumbnails
    // Phase3 - A run of consecutive duplicates is added into one bucket (grouped together)
    //          of duplicateImagesBucketList.
    //
    //imagespathlist is sorted by size already
    private void findDuplicateImages(Vector<File> imagesPathSortedBySizeList) {
        int sortedBySizeImagesCount = imagesPathSortedBySizeList.size();
        Vector<File> duplicateImgsVec = null;
        int bucketKey = 0;

        // The loop stops one short of the end because each step reads i and i+1. Example: sizes
        // 10, 20, 20, 20, 30 with the three 20-byte files identical: the pairs (1,2) and (2,3)
        // both match, so bucket 1 holds all three, and the failing (3,4) pair closes it.
        for (int i = 0; i < sortedBySizeImagesCount - 1; i++) {
            // Asks the VM to collect every 2000 pairs, since each pair may decode two bitmaps.
            if (i % 2000 == 0) {
                System.gc();
            }
            File fp = imagesPathSortedBySizeList.get(i);
            File fs = imagesPathSortedBySizeList.get(i + 1);

            // The cheap length check comes first; thumbnails are decoded only for equal-size
            // pairs.
            if (fp.length() == fs.length()) { // check length/size
                Bitmap bmp1 = createImageThumbNail(fp);
                Bitmap bmp2 = createImageThumbNail(fs);
                // sameAs is true only for equal dimensions, config and pixels; a null thumbnail
                // from an undecodable file never matches.
                if (bmp1 != null && bmp2 != null && bmp1.sameAs(bmp2)) {
                    // Duplicates found - start a new bucket unless the previous pair was also a duplicate
                    if (duplicateImgsVec == null) {
                        duplicateImgsVec = new Vector<>();
                        bucketKey++;
                    }

                    // Within a run each file appears in two pairs, first as fs and then as fp, so
                    // these contains checks keep it in the bucket once.
                    if (!duplicateImgsVec.contains(fp)) {
                        duplicateImgsVec.add(fp);
                    }
                    if (!duplicateImgsVec.contains(fs)) {
                        duplicateImgsVec.add(fs);
                    }

                    // Add final duplicates to SUPER HashTable
                    duplicateImagesBucketList.put(bucketKey, duplicateImgsVec);
                    // Skipping the reset below keeps duplicateImgsVec open, so the next matching
                    // pair extends the same bucket under the same key.
                    continue;
                }
            }

            // Not duplicates - the current bucket ends here
            duplicateImgsVec = null;
        }
    }

    /**
     * Grouping that needs no sorting: each file is compared with the first file of every bucket
     * made so far and joins the first match by extension, length and thumbnail; otherwise it
     * starts its own bucket. Single-file buckets are then dropped and the rest copied into
     * duplicateImagesBucketList. Example: A, B, A2 with A2 identical to A gives {1:[A,A2], 2:[B]},
     * so the result is {1:[A,A2]}. The work grows with files times buckets.
     */
    private void findDuplicateImages_ForNotSortedList(Vector<File> imagesPathList) {
        int imagesCount = imagesPathList.size();

        // Storage for Non-Repeating duplicate images (Prepare Focus Images)
        // Note: It should have only ONE image for EVERY bucket
        Hashtable<Integer, Vector<File>> bucketDuplicateImgsStorage = new Hashtable<Integer, Vector<File>>();
        String fileExtension;

        // Init
        int bucketKey = 1;
        Vector<File> duplicateImgsVec = new Vector<>();
        // Seeds bucket 1 with the first file; this relies on the caller's non-empty check.
        duplicateImgsVec.add(imagesPathList.get(0));
        bucketDuplicateImgsStorage.put(bucketKey, duplicateImgsVec);

        for (int i = 1; i < imagesCount; i++) {
            //each 2000 iterations perform garbage collection
            if (i % 2000 == 0) {
                System.gc();
            }

            File fp = imagesPathList.get(i);
            fileExtension = Util.getFileExtension(fp);

            boolean duplicateFoundInBucket = false;
            for (Map.Entry<Integer, Vector<File>> entry : bucketDuplicateImgsStorage.entrySet()) {
                duplicateImgsVec = entry.getValue();

                if (duplicateImgsVec != null && duplicateImgsVec.size() != 0) {
                    // Compare pictures
                    File fs = duplicateImgsVec.get(0);
                    // Only the bucket's first file is compared, and the extension (ignoring case)
                    // and length filter out pairs before the costly decode.
                    if (fileExtension.equalsIgnoreCase(Util.getFileExtension(fs)) && fp.length() == fs.length()) {
                        Bitmap bmp1 = createImageThumbNail(fp);
                        Bitmap bmp2 = createImageThumbNail(fs);
                        if ((bmp1 != null) && (bmp2 != null)) {
                            // Find duplicates
                            boolean res = bmp1.sameAs(bmp2);
                            // Thumbnails are recycled after each comparison because one file may
                            // be decoded again for every bucket it is tested against.
                            bmp1.recycle();
                            bmp2.recycle();

                            if (res == true) {
                                // Found duplicate image
                                duplicateImgsVec.add(fp);
                                duplicateFoundInBucket = true;
                                // A file joins at most one bucket: the first match in the
                                // Hashtable's iteration order.
                                break;
                            }
                        }
                    }
                }
            }

            if (duplicateFoundInBucket == false) {
                // Focus Image not found in HashTable - add focus Image to HashTable
                bucketKey++;
                duplicateImgsVec = new Vector<>();
                duplicateImgsVec.add(fp);
                bucketDuplicateImgsStorage.put(bucketKey, duplicateImgsVec);
            }
        }

        // Traversing through all the buckets of bucketDuplicateImgsStorage (removing buckets of size 1, renumbering keys)
        int updatedBucketKey = 1;
        // Hashtable iteration order is not key order, so the new keys 1, 2, ... are contiguous but
        // need not follow the original bucket order.
        for (Map.Entry<Integer, Vector<File>> duplicateImgEntry : bucketDuplicateImgsStorage.entrySet()) {
            duplicateImgsVec = duplicateImgEntry.getValue();
            int bucketSize = duplicateImgsVec.size();
            // A bucket with one file holds no duplicate and is left out.
            if (bucketSize <= 1) {
                duplicateImgsVec.clear();
            } else {
                // Add non-repeating bucket into SUPER HashTab
                duplicateImagesBucketList.put(updatedBucketKey, duplicateImgsVec);
                updatedBucketKey++;
            }
        }

        bucketDuplicateImgsStorage.clear();
    }

    /**
     * Decodes a reduced copy of the image for comparison. The first decode reads only dimensions,
     * and the sample size is the smallest power of two not below min(width/400, height/300).
     * Example: 4000x3000 gives a ratio of 10, so scale goes 1, 2, 4, 8, 16 and the bitmap is about
     * 250x187. Returns null when decoding fails or throws, which callers treat as no match.
     */
    private Bitmap createImageThumbNail(File imagePath) {
        Bitmap bmp = null;

        try {
            BitmapFactory.Options bmpFactOptions = new BitmapFactory.Options();
            bmpFactOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath.getAbsolutePath(), bmpFactOptions);
            float ratio = Math.min((float)bmpFactOptions.outWidth/400, (float)bmpFactOptions.outHeight/300);

            int scale = 1;
            // If the width is under 400 or the height under 300, the ratio is below 1 and scale
            // stays 1, so the image is decoded at full size.
            while (scale < ratio) {
                scale *= 2;
            }
            bmpFactOptions.inSampleSize = scale;
            bmpFactOptions.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(imagePath.getAbsolutePath(), bmpFactOptions);


        } catch (Exception e) {
            bmp = null;
            Log.logExceptionWithSysout(e);
        }

        return bmp;
    }

    public static boolean containsKey(String key) {
        return false;
    }

    public static void putImagePathBitMap(String key, Bitmap bmap) {
    }

    public static Bitmap getImagePathBitMap(String key) {
        return null;
    }

    private void createExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Are you sure you want to exit?");
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                stopService(new Intent(DuplicateImagesActivity.this, RemoteService.class));

                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);

            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fills the three count fields first so the message and the Yes handler use the same values;
     * nothing is deleted unless Yes is pressed. Example: two selected buckets of 3 and 2 files
     * give 5 images and 3 duplicates.
     */
    private void createDeleteConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        numberOfImages = calculateNumberOfImagesFromSelectedBuckets();
        numberOfDuplicateImages = calculateNumberOfDuplicateImagesFromSelectedBuckets();
        memoryToFreeLenStr = calculateMemoryToFree();

        String alertMsg = "" + numberOfDuplicateImages + " duplicate images will be deleted out of " + numberOfImages + " (" + memoryToFreeLenStr + ")";
        alertMsg += "\n\nAre you sure you want to delete? \n\nThis action cannot be reverted back";

        builder.setMessage(alertMsg);
        // The dialog can only be left through Yes or No.
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // delete duplicates from all selected groups
                deleteDuplicateImagesFromSeletedGroups();
                // Deletion runs synchronously inside this click handler, so the finish screen
                // starts only after every delete has been attempted; the extra keys must match
                // those read there.
                Intent i = new Intent(DuplicateImagesActivity.this, DuplicateImagesFinishActivity.class);
                i.putExtra("numberOfDuplicateImages", numberOfDuplicateImages);
                i.putExtra("memoryFreedup", memoryToFreeLenStr);
                startActivity(i);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void createDeletePostConfirmationFancyDialog() {
        String alertSubTitle = "" + memoryToFreeLenStr + " of your space recovered";

        int imgResId = getResources().getIdentifier("drawable/success_round_tick",
                null,
                getPackageName());

        Drawable alertImg = getResources().getDrawable(imgResId);

        FancyAlertDialog.Builder builder = new FancyAlertDialog.Builder(this)
                .setTextSubTitle(alertSubTitle)
                .setImageDrawable(alertImg)
                .setPositiveColor(R.color.colorPositive)
                .setPositiveButtonText("Ok")
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View view, Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();

        builder.setButtonsGravity(FancyAlertDialog.PanelGravity.CENTER);
        builder.show();
    }

    /**
     * Counts all files in the selected buckets, originals included; a selected key with no bucket
     * would make size() throw NullPointerException.
     */
    private int calculateNumberOfImagesFromSelectedBuckets() {
        int selectedImagesCount = 0;
        for (Integer bucketKey : Global.copiedDuplicateBucketPathsAL) {
            Vector<File> selectedBucketImgsVec = duplicateImagesBucketList.get(bucketKey);
            selectedImagesCount += selectedBucketImgsVec.size();
        }

        return selectedImagesCount;
    }

    /**
     * Same walk but skipping index 0 in each bucket, so a bucket of n files adds n-1.
     */
    private int calculateNumberOfDuplicateImagesFromSelectedBuckets() {
        int duplicateImgsCount = 0;
        for (Integer bucketKey : Global.copiedDuplicateBucketPathsAL) {
            Vector<File> duplicateImgsVec = duplicateImagesBucketList.get(bucketKey);
            // First image not considered as duplicate image.Hence counting starts from item at index position 1
            for (int i = 1; i < duplicateImgsVec.size(); i++) {
                File fp = duplicateImgsVec.get(i);
                duplicateImgsCount++;
            }
        }

        return duplicateImgsCount;
    }

    /**
     * Sums the lengths of the files after index 0 in each selected bucket; for example, a bucket
     * of three 1000-byte files adds 2000. Lengths are read when the dialog opens, not when the
     * files are deleted.
     */
    private String calculateMemoryToFree() {
        long memoryToFreeLen = 0;
        for (Integer bucketKey : Global.copiedDuplicateBucketPathsAL) {
            Vector<File> duplicateImgsVec = duplicateImagesBucketList.get(bucketKey);
            // First image not considered as duplicate image.Hence counting starts from item at index position 1
            for (int i = 1; i < duplicateImgsVec.size(); i++) {
                memoryToFreeLen += duplicateImgsVec.get(i).length();
            }
        }

        String memoryToFreeLenStr = Util.humanReadableByteCount(memoryToFreeLen, true);

        return memoryToFreeLenStr;
    }

    /**
     * Keeps index 0 of each selected bucket and deletes the rest; the bucket table and dil are not
     * updated, so they still list removed files until a new scan.
     */
    private void deleteDuplicateImagesFromSeletedGroups() {
        for (Integer bucketKey : Global.copiedDuplicateBucketPathsAL) {
            Vector<File> duplicateImgsVec = duplicateImagesBucketList.get(bucketKey);
            // First image not considered as duplicate image.Hence counting starts from item at index position 1
            for (int i = 1; i < duplicateImgsVec.size(); i++) {
                File fp = duplicateImgsVec.get(i);
                System.out.println("Deleting bucket(" + bucketKey + "): " + fp);
                // The exists check skips files that are already gone.
                if (fp.exists()) {
                    fp.delete();
                }
            }
        }

        // Clearing the selection prevents a second pass with the same keys from reaching the
        // delete loop.
        Global.copiedDuplicateBucketPathsAL = new ArrayList<>();
    }


    /**
     * Hands the buckets to DuplicateImageActivityUtil, then binds dil to a new adapter, which also
     * serves as the list's scroll listener.
     */
    private void displayDuplicateImagesInUI() {
        DuplicateImageActivityUtil.fillDuplicateImagesView(duplicateImagesBucketList);

        adapter = new DuplicateImageArrayAdapter(this, R.layout.duplicate_images_view, dil);

        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
    }


}
