/*
 * Gathers images, audio, videos, documents and installed packages from the device into Child or
 * Item lists for the app's screens, and shows a custom toast that stays up for a chosen time. Each
 * gathering method queries MediaStore or PackageManager and turns every row whose file still
 * exists on disk into a model with name, path, timestamp and size. Child lists are sorted with the
 * fixed comparators held in this singleton. Item lists for the file manager first drop files below
 * the size from FileExplorerActivityUtil, then are ordered by sortCategoryView according to
 * Global.SELECTED_SORT. The only mutable state is the current toast and its timer, which each
 * toast call replaces; the gathering methods print caught exceptions and return whatever was
 * collected so far.
 */
package ixdeno.client.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import ixdeno.client.Item;
import ixdeno.client.breezit.model.Child;
import ixdeno.client.breezit.model.TransferHistoryChild;
import ixdeno.client.preview.MimeTypes;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <b>CommonActivityUtil.java</b>
 * <p><b>DESCRIPTION: </b>
 * <br>1. Its a Singleton class.
 * <br>2. Handles the common tasks across the application.
 * <br>3. Provides wrapper methods using customized toast message.
 */
public class CommonActivityUtil {
	
	/**
	 *
	 * Singleton Object reference.
	 *
	 */
	public static CommonActivityUtil SINGLETON = new CommonActivityUtil(); 
	
	/**
	 * The toast currently shown, kept so the next call to showToastMessageOnSelectedPosition can
	 * cancel it; the timer callbacks also read this field rather than a captured toast.
	 */
	private Toast mToastToShow; 
	
	/**
	 * Timer that keeps re-showing mToastToShow. It is held so a later toast call can stop it; an
	 * old timer left running would re-show the new toast and then cancel it when the old duration
	 * ran out.
	 */
	private CountDownTimer mToastCountDown;
	
	/**
	 * Orders Items by name ignoring case, ascending, so "apple" comes before "Banana". If either
	 * name is null or anything else throws, the trace is printed and the result is -1, which puts
	 * file1 first.
	 */
	private Comparator<Item> itemFileNameComparator = new Comparator<Item>() {
    	public int compare(Item file1, Item file2) {
    		int retValue = -1;
    		try {
    			retValue = file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());    			
			} catch (Throwable th) {
				th.printStackTrace();
			}
    		return retValue;
    	}
	};
	
	/**
	 * Same case-insensitive ascending name order for Child entries; getAllApksFromDevice sorts
	 * with it, and any failure yields -1.
	 */
	private Comparator<Child> childFileNameComparator = new Comparator<Child>() {
    	public int compare(Child file1, Child file2) {
    		int retValue = -1;
    		try {
    			retValue = file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
			} catch (Throwable th) {
				th.printStackTrace();
			}
    		return retValue;
    	}
	};
	
	/**
	 * Orders Child entries by first-created time, newest first. Comparing date2 to date1 reverses
	 * the natural order, so entries with times 1000 and 2000 sort with the 2000 entry ahead. The
	 * year buckets in getCameraImagesFromDeviceByYear use it.
	 */
	private Comparator<Child> childFileCreateDateComparator = new Comparator<Child>() {
    	public int compare(Child file1, Child file2) {
    		int retValue = -1;
    		try {
    			Date date1 = new Date(file1.getFirstCreated());
    			Date date2 = new Date(file2.getFirstCreated());
    			retValue = date2.compareTo(date1);
			} catch (Throwable th) {
				th.printStackTrace();
			}
    		return retValue;
    	}
	};
	
	/**
	 * Newest-first by last-modified time for Child entries. The camera, other-image, audio, video
	 * and document lists are sorted with it; any failure yields -1.
	 */
	private Comparator<Child> childFileModifiedDateComparator = new Comparator<Child>() {
    	public int compare(Child file1, Child file2) {
    		int retValue = -1;
    		try {
    			Date date1 = new Date(file1.getLastModified());
    			Date date2 = new Date(file2.getLastModified());
    			retValue = date2.compareTo(date1);
			} catch (Throwable th) {
				th.printStackTrace();
			}
    		return retValue;
    	}
	};
	
	/**
	 * Newest-first by last-modified time for Items, using the same reversed comparison as the
	 * Child date comparators.
	 */
	private Comparator<Item> itemFileModifiedDateComparator = new Comparator<Item>() {
    	public int compare(Item file1, Item file2) {
    		int retValue = -1;
    		try {
    			Date date1 = new Date(file1.getLastModified());
    			Date date2 = new Date(file2.getLastModified());
    			retValue = date2.compareTo(date1);
			} catch (Throwable th) {
				th.printStackTrace();
			}
    		return retValue;
    	}
	};
	
	/**
	 * Public so other classes can sort transfer history entries newest first by last-modified
	 * time; any failure during comparison yields -1.
	 */
	public Comparator<TransferHistoryChild> transferHistoryDateComparator = new Comparator<TransferHistoryChild>() {
    	public int compare(TransferHistoryChild file1, TransferHistoryChild file2) {
    		int retValue = -1;
    		try {
    			Date date1 = new Date(file1.getLastModified());
    			Date date2 = new Date(file2.getLastModified());
    			retValue = date2.compareTo(date1);
			} catch (Throwable th) {
				th.printStackTrace();
			}
    		return retValue;
    	}
	};
	
	/**
	 * Private constructor - Thus making it Singleton class.
	 */
	private CommonActivityUtil() {}
	
	/**
	 * 
	 * Helper method to show the toast message with custom UI.
	 */
	public void showToastMessageOnSelectedPosition(Context context, String message, int activitySpecificTextSize, int gravity, int duration) {
		// Cancelling the previous toast first means at most one of these toasts is on screen at a
		// time.
		if (mToastToShow != null) { // if there's already a toast, cancel it
            mToastToShow.cancel();
        }
		// Stops the earlier timer before a new toast is assigned, because that timer's onTick and
		// onFinish act on whatever mToastToShow holds.
		if (mToastCountDown != null) {
			mToastCountDown.cancel();
		}
		mToastToShow = Toast.makeText(context, message, Toast.LENGTH_LONG);
		// The message view is looked up in the toast's default layout; the text size, centring and
		// placement below apply only when that view is found.
		TextView textView = (TextView) mToastToShow.getView().findViewById(android.R.id.message);
		if(textView != null) {
			textView.setTextSize(activitySpecificTextSize);
			textView.setGravity(Gravity.CENTER);
			// Places the toast at the caller's gravity with no horizontal shift and a fixed
			// vertical offset of 200 pixels.
			mToastToShow.setGravity(gravity, 0, 200);
		}
        
        // Keeps re-showing the toast until the given duration has elapsed.
        final CountDownTimer toastCountDown;
        // Ticks about every 1000 ms until duration milliseconds pass, calling show again on each
        // tick so the toast stays visible past a single long toast. For duration 6000 it is
        // re-shown about six times, then onFinish cancels it.
        toastCountDown = new CountDownTimer(duration, 1000 /*Tick duration*/) {
			public void onTick(long millisUntilFinished) {				
				mToastToShow.show();
			}
			public void onFinish() {
				mToastToShow.cancel();
			}
		};
		
        // Shows the toast at once, so the message appears before the timer takes over keeping it
        // up.
        mToastToShow.show();
        // Stored before start so that the next call can cancel this timer.
        mToastCountDown = toastCountDown;
        toastCountDown.start();
	}
	
	/**
	 * 
	 * Method to get the camera images from device.
	 */
	public List<Child> getCameraImagesFromDevice(Context context){
    	// Starts empty and is returned as is when the cursor is null or the query fails early.
    	List<Child> cameraImagesList = new ArrayList<Child>();
    	try{
        	Uri allImagesuri;        	
        	allImagesuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        	
        	// Selects only images whose stored path contains Global.GALLERY_PATH anywhere, since
        	// the argument is wrapped in % on both sides. Column 0 is the path and column 1 the
        	// display name.
        	Cursor  cur = context.getContentResolver().query(allImagesuri,
        			new String[] { MediaStore.Images.ImageColumns.DATA ,MediaStore.Images.Media.DISPLAY_NAME}, //Select columns
        			MediaStore.Images.ImageColumns.DATA + " LIKE ?",
	                new String[] {"%" + Global.GALLERY_PATH + "%"}, //Values for selectionArgument
	                null); 
        	if (cur!=null) { 
        		try {
        		while(cur.moveToNext()) { 
           			Child item = new Child();     				
     				String path = cur.getString(0);
     				String fileName = cur.getString(1);
     				
     				File file = new File (path);
     				// Rows whose file no longer exists on disk are skipped, so the list can be
     				// shorter than the cursor.
     				if(file.exists()) {
     					String fileSizeStr = Util.humanReadableByteCount(file.length(), false);
     					long lastModified = file.lastModified();
     					     					
     					item.setName(fileName);
     					item.setPath(path);
     					item.setLastModified(lastModified);        					
     					item.setFileSize(fileSizeStr);
     					item.setChecked(false);
     					     					
     					cameraImagesList.add(item);
     				}
        		}
        		} finally {
        			// Closing in finally releases the cursor even when building an item throws.
        			cur.close();
        		}
        	}
        	
        	//Sort the items by last modified date.
        	Collections.sort(cameraImagesList,childFileModifiedDateComparator);	        	    		
        	System.out.println("cameraImagesList.size(): "+cameraImagesList.size());
    	} catch(Exception ex) {
    		// An exception ends the scan; the items gathered so far are returned, possibly
    		// unsorted or empty.
    		ex.printStackTrace();
		}
    	return cameraImagesList;
    }
	
	public List<Item> getCameraImagesFromDeviceForFileManager(Context context){
    	List<Item> cameraImagesList = new ArrayList<Item>();
    	try{        		        		        		        	    
    		// Minimum size in bytes chosen by the file manager's filter, read once before the
    		// query and applied to every row.
    		long givenSizeInBytes = FileExplorerActivityUtil.calculateSelectedFilterFileSize();    		
    		
    		Uri allImagesuri;        	
        	allImagesuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        	
        	Cursor  cur = context.getContentResolver().query(allImagesuri,
        			new String[] { MediaStore.Images.ImageColumns.DATA ,MediaStore.Images.Media.DISPLAY_NAME}, //Select columns
        			MediaStore.Images.ImageColumns.DATA + " LIKE ?",
	                new String[] {"%" + Global.GALLERY_PATH + "%"}, //Values for selectionArgument
	                null); 
        	if (cur!=null) { 
        		try {
        		while(cur.moveToNext()) { 
           			Item item = new Item();     				
     				String path = cur.getString(0);
     				String fileName = cur.getString(1);
     				
     				File file = new File (path);
     				if(file.exists()) {
     					long fileInBytes = file.length();
     					// Files strictly smaller than the threshold are dropped; a threshold of 0
     					// keeps every file. For a threshold of 1048576, a 500000-byte image is
     					// skipped and one of exactly 1048576 bytes is kept.
     					if(fileInBytes < givenSizeInBytes){
     						continue;
     					}
     					
     					String fileSizeStr = Util.humanReadableByteCount(fileInBytes, false);
     					long lastModified = file.lastModified();
     					
     					item.setName(fileName);
     					item.setPath(path);
     					item.setLastModified(lastModified);        					
     					item.setFileSizeHumanReadable(fileSizeStr);
     					// Both the raw byte count and its formatted form are stored on the Item,
     					// next to the human-readable size.
     					item.setNoOfItemsOrFileSize(fileInBytes);
     					item.setNoOfItemsOrFileSizeStr(fileSizeStr);
     					
     					item.setChecked(false);
     					item.setImageType("file_icon");
     					     					
     					cameraImagesList.add(item);
     				}
        		}
        		} finally {
        			cur.close();
        		}
        	}
        	// Order comes from the user's sort setting through sortCategoryView, not from a fixed
        	// comparator.
        	sortCategoryView(cameraImagesList);
        	System.out.println("cameraImagesList.size(): "+cameraImagesList.size());	     	
    	} catch(Exception ex) {
    		ex.printStackTrace();
		}
    	return cameraImagesList;
    }
	
	/**
	 * Helper method to load camera images from device storage based on year display.
	 */
	public Map<String, List<Child>> getCameraImagesFromDeviceByYear(Context context){
		// LinkedHashMap keeps insertion order, so keys come out as current year, previous year,
		// then older images.
		Map<String, List<Child>> cameraImagesByYear = new LinkedHashMap<String, List<Child>>();
		List<Child> currentYearList = new ArrayList<Child>();
		List<Child> previousYearList = new ArrayList<Child>();
		List<Child> priorDateYearList = new ArrayList<Child>();
		try{						

			Uri allImagesuri;        	
			allImagesuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;        	
			
			Cursor  cur = context.getContentResolver().query(allImagesuri,
					new String[] { MediaStore.Images.ImageColumns.DATA ,MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN}, //Select columns
	                MediaStore.Images.ImageColumns.DATA + " LIKE ?", //Select column constraints
	                new String[] {"%" + Global.GALLERY_PATH + "%"}, //Values for selectionArgument
	                null); 
			
			// One Calendar is reused for every row to extract the year in the device's default
			// time zone; the current year comes from a separate instance.
			Calendar myCalendar = Calendar.getInstance();			
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        	if (cur!=null) { 
        		try {
        		while(cur.moveToNext()) { 
        			Child item = new Child();     				
     				String path = cur.getString(0);
     				String fileName = cur.getString(1);
     				// Column 2 holds DATE_TAKEN in milliseconds, which becomes the item's
     				// first-created time.
     				long firstCreated = cur.getLong(2);
    				
     				File file = new File (path);
     				if(file.exists()) {
     					String fileSizeStr = Util.humanReadableByteCount(file.length(), false);
     					long lastModified = file.lastModified();     					
     					// Without this fallback an image with no taken date would read as the year
     					// 1970 and land in the oldest bucket.
     					if(firstCreated <= 0){
     						firstCreated = lastModified;
     					}
     					
     					item.setName(fileName);
     					item.setPath(path);
     					item.setFirstCreated(firstCreated);
     					item.setLastModified(lastModified);        					
     					item.setFileSize(fileSizeStr);
     					item.setChecked(false);     					     				
     					
     					myCalendar.setTimeInMillis(firstCreated);
     					int year = myCalendar.get(Calendar.YEAR);
	     				// With current year Y, images from Y go to the first list, Y-1 to the
	     				// second, and every other year, including any later than Y, to the third.
	     				if(year == currentYear) {
	     					currentYearList.add(item);
	     				} else if(year == currentYear-1) {
	     					previousYearList.add(item);
	     				} else {
	     					priorDateYearList.add(item);
	     				}     				
     				}
        		}        		
        		} finally {
        			cur.close();
        		}
        	}
        	// Empty buckets get no key, so the map holds zero to three entries.
        	if(currentYearList.size() > 0) {        		
        		Collections.sort(currentYearList,childFileCreateDateComparator);
        		// The key carries the count, such as "Camera - Year Y (12)" for twelve images, so
        		// callers that look up a bucket by key must rebuild the same string.
        		String currentYearKey = "Camera - Year " +currentYear+ " ("+currentYearList.size()+")";
        		cameraImagesByYear.put(currentYearKey, currentYearList);
        	}        	
        	if(previousYearList.size() > 0) {        		
        		Collections.sort(previousYearList,childFileCreateDateComparator);
        		String previousYearKey = "Camera - Year " +(currentYear-1)+ " ("+previousYearList.size()+")";
        		cameraImagesByYear.put(previousYearKey, previousYearList);
        	}
        	if(priorDateYearList.size() > 0) {        		
        		Collections.sort(priorDateYearList,childFileCreateDateComparator);
        		// The older bucket is labelled with Y-1 and holds every image whose year is
        		// neither Y nor Y-1.
        		String priorYearKey = "Camera - Prior to " +(currentYear-1)+ " ("+priorDateYearList.size()+")";
        		cameraImagesByYear.put(priorYearKey, priorDateYearList);
        	}
    	} catch(Exception ex) {
    		// On failure the map holds only the buckets added before the exception, often none.
    		ex.printStackTrace();
		}
    	return cameraImagesByYear;
	}
	
	/**
	 * 
	 * Method to get the other (non-camera) images from device.
	 */
	public List<Child> getOtherImagesFromDevice(Context context){
    	List<Child> otherImagesList = new ArrayList<Child>();
    	try{
        	Uri allImagesuri;        	
        	allImagesuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        	
        	// NOT LIKE with the same pattern selects the complement of the camera queries: every
        	// image whose path does not contain Global.GALLERY_PATH.
        	Cursor  cur = context.getContentResolver().query(allImagesuri,
        			new String[] { MediaStore.Images.ImageColumns.DATA ,MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN}, //Select columns
        			MediaStore.Images.ImageColumns.DATA + " NOT LIKE ?",
	                new String[] {"%" + Global.GALLERY_PATH + "%"}, //Values for selectionArgument
	                null); 
        	
        	if (cur!=null) { 
        		try {
        		while(cur.moveToNext()) { 
        			Child item = new Child();     				
     				String path = cur.getString(0);
     				String fileName = cur.getString(1);
     				long firstCreated = cur.getLong(2);
    				
     				File file = new File (path);
     				if(file.exists()) {
     					String fileSizeStr = Util.humanReadableByteCount(file.length(), false);
     					long lastModified = file.lastModified();
     					// Same fallback as the year grouping: a zero or negative DATE_TAKEN
     					// becomes the last-modified time. The list is still sorted by
     					// last-modified, not by this value.
     					if(firstCreated <= 0){
     						firstCreated = lastModified;
     					}
     					
     					item.setName(fileName);
     					item.setPath(path);
     					item.setFirstCreated(firstCreated);
     					item.setLastModified(lastModified);        					
     					item.setFileSize(fileSizeStr);
     					item.setChecked(false);
     					     					
     					otherImagesList.add(item);
     				}
        		}
        		} finally {
        			cur.close();
        		}
        	}
        	
        	//Sort the items by last modified date.
        	Collections.sort(otherImagesList,childFileModifiedDateComparator);	        	    		
        	System.out.println("otherImagesList.size(): "+otherImagesList.size());
    	} catch(Exception ex) {
    		ex.printStackTrace();
		}
    	return otherImagesList;
    }
	
	/**
	 * Method to retrieve all the audios from device.
	 */
	public List<Child> getAllAudioFromDevice(Context context){
		List<Child> audios = new ArrayList<Child>();
		try {			
			Uri allAudiosUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;    	    	

			// The pattern "%%" matches any non-null path, so every audio row that has a path is
			// returned.
			Cursor  cur = context.getContentResolver().query(allAudiosUri,
					new String[] { MediaStore.Audio.Media.DATA ,MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID}, //Select columns
					MediaStore.Audio.Media.DATA + " LIKE ?",
	                new String[] {"%%"}, //Values for selectionArgument
	                null); 
			
			if (cur!=null) {							
				try {
				while(cur.moveToNext()) { 
					Child item = new Child();     				
					String path = cur.getString(0);
					String fileName = cur.getString(1);  
					String album = cur.getString(2);
					String artist = cur.getString(3);
					long albumId = cur.getLong(4);
					
					// The album art address is built by appending the row's ALBUM_ID to the
					// album-art content URI, so id 42 ends in /albumart/42; whether art exists
					// there is not checked.
					Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
					
					File file = new File (path);
					// Only rows whose file still exists become items.
					if(file.exists()) {
						String fileSizeStr = Util.humanReadableByteCount(file.length(), false);
						long lastModified = file.lastModified();


						item.setName(fileName);
						item.setPath(path);     					
						item.setLastModified(lastModified);        					
						item.setFileSize(fileSizeStr);
						item.setChecked(false);             
						item.setAlbumArtURI(albumArtUri);

						audios.add(item);
					}
				}
				} finally {
					cur.close();
				}
			}
			
			//Sort the items by last modified date.
        	Collections.sort(audios,childFileModifiedDateComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return audios;
	}
	
	public List<Item> getAllAudioFromDeviceForFileManager(Context context){
		List<Item> audios = new ArrayList<Item>();
		try {	
			// Size threshold from the file manager filter, read once for the whole audio scan.
			long givenSizeInBytes = FileExplorerActivityUtil.calculateSelectedFilterFileSize();    		
			
			Uri allAudiosUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;    	    	

			Cursor  cur = context.getContentResolver().query(allAudiosUri,
					new String[] { MediaStore.Audio.Media.DATA ,MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID}, //Select columns
					MediaStore.Audio.Media.DATA + " LIKE ?",
	                new String[] {"%%"}, //Values for selectionArgument
	                null); 
			
			if (cur!=null) { 
				try {
				while(cur.moveToNext()) { 
					Item item = new Item();     				
					String path = cur.getString(0);
					String fileName = cur.getString(1);  
					String album = cur.getString(2);
					String artist = cur.getString(3);
					long albumId = cur.getLong(4);
					
					Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
					
					File file = new File (path);
					if(file.exists()) {
						long fileInBytes = file.length();
     					// Audio files below the threshold are skipped; a file of exactly that size
     					// is kept.
     					if(fileInBytes < givenSizeInBytes){
     						continue;
     					}
						String fileSizeStr = Util.humanReadableByteCount(file.length(), false);
						long lastModified = file.lastModified();
						
						item.setName(fileName);
						item.setPath(path);     					
						item.setLastModified(lastModified);        					
						item.setFileSizeHumanReadable(fileSizeStr);
						item.setNoOfItemsOrFileSize(fileInBytes);
						item.setNoOfItemsOrFileSizeStr(fileSizeStr);
						
     					item.setChecked(false);
						item.setAlbumArtURI(albumArtUri);
						item.setImageType("file_icon");
						audios.add(item);
					}
				}
				} finally {
					cur.close();
				}
			}
			
        	// Sorted by the user's chosen order through sortCategoryView.
        	sortCategoryView(audios);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return audios;
	}
	
	/**
	 * Retrieve all the videos from the device on demand.
	 */
	public List<Child> getAllVideosFromDevice(Context context){
		List<Child> videos = new ArrayList<Child>();
		try {
			Uri allVideosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;    	
						
			// Same all-paths "%%" query against the video table; only the path and display name
			// are stored on items.
			Cursor cur = context.getContentResolver().query(allVideosUri,
					new String[] { MediaStore.Video.Media.DATA ,MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.ARTIST}, //Select columns
					MediaStore.Video.Media.DATA + " LIKE ?",
	                new String[] {"%%"}, //Values for selectionArgument
	                null);
			
			if (cur!=null) { 
				try {
				while(cur.moveToNext()) { 
					Child item = new Child();     				
					String path = cur.getString(0);
					String fileName = cur.getString(1);  
					String album = cur.getString(2);
					String artist = cur.getString(3);
					File file = new File (path);
					// Rows whose file has been removed are skipped.
					if(file.exists()) {
						String fileSizeStr = Util.humanReadableByteCount(file.length(), false);
						long lastModified = file.lastModified();
						item.setName(fileName);
						item.setPath(path);     					
						item.setLastModified(lastModified);        					
						item.setFileSize(fileSizeStr);
						item.setChecked(false);             
						videos.add(item);
					}
				}
				} finally {
					cur.close();
				}
			}			

			//Sort the items by last modified date.
			Collections.sort(videos,childFileModifiedDateComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}
	
	public List<Item> getAllVideosFromDeviceForFileManager(Context context){
		List<Item> videos = new ArrayList<Item>();
		try {
		// Size threshold for the video scan, read once before the query.
		long givenSizeInBytes = FileExplorerActivityUtil.calculateSelectedFilterFileSize();    		
			
			Uri allVideosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;    	
						
			Cursor cur = context.getContentResolver().query(allVideosUri,
					new String[] { MediaStore.Video.Media.DATA ,MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.ARTIST}, //Select columns
					MediaStore.Video.Media.DATA + " LIKE ?",
	                new String[] {"%%"}, //Values for selectionArgument
	                null);
			
			if (cur!=null) { 
				try {
				while(cur.moveToNext()) { 
					Item item = new Item();     				
					String path = cur.getString(0);
					String fileName = cur.getString(1);  
					String album = cur.getString(2);
					String artist = cur.getString(3);
					File file = new File (path);
					if(file.exists()) {
						long fileInBytes = file.length();
     					// Videos below the threshold are skipped; a threshold of 0 keeps all.
     					if(fileInBytes < givenSizeInBytes){
     						continue;
     					}
     					
						String fileSizeStr = Util.humanReadableByteCount(fileInBytes, false);
						long lastModified = file.lastModified();
						
						item.setName(fileName);
						item.setPath(path);     					
						item.setLastModified(lastModified);        					
						item.setFileSizeHumanReadable(fileSizeStr);
						item.setNoOfItemsOrFileSize(fileInBytes);
						item.setNoOfItemsOrFileSizeStr(fileSizeStr);
						
     					item.setChecked(false);
						item.setImageType("file_icon");
						
						videos.add(item);
					}
				}
				} finally {
					cur.close();
				}
			}			

			// Order comes from Global.SELECTED_SORT through sortCategoryView.
			sortCategoryView(videos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}
	
	/**
	 * Get all the applications installed from device.
	 */
	public List<Child> getAllApksFromDevice(Context context){
		List<Child> apks = new ArrayList<Child>();
		try {												
			PackageManager packageManager = context.getPackageManager();
            // Every installed application is listed, then filtered below by where its package file
            // lives.
            List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo appInfo : applicationInfoList) {
                // Only packages whose public source path starts with /data/app/ are kept, so
                // packages stored elsewhere, such as on the system partition, are left out.
                if (appInfo.publicSourceDir.startsWith("/data/app/")) {
                	Child item = new Child();    
                		                	
                	String path = appInfo.publicSourceDir;
                    CharSequence label = packageManager.getApplicationLabel(appInfo);
                    String fileName = label != null ? label.toString() : null;
                    Drawable icon = packageManager.getApplicationIcon(appInfo);
                    
                    // Packages without a label are skipped because the label becomes the item's
                    // name.
                    if(fileName == null) {
                    	continue;
                    }

					File file = new File (path);
					// The package path must exist and be a regular file; its length gives the
					// displayed size.
					if(file.exists() && !file.isDirectory()) {
						String fileSizeStr = Util.humanReadableByteCount(file.length(), false);
						long lastModified = file.lastModified();
						item.setName(fileName);
						item.setPath(path);     					
						item.setLastModified(lastModified);        					
						item.setFileSize(fileSizeStr);
						item.setChecked(false);
						item.setApkIcon(icon);

						apks.add(item);
					}
                }
            }	
			
			//Sort the items by name.
			Collections.sort(apks,childFileNameComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apks;
	}
	
public List<Item> getAllApksFromDeviceForFileManager(Context context){
	List<Item> apks = new ArrayList<Item>();
	try {	
		// Size threshold applied to each package file below.
		long givenSizeInBytes = FileExplorerActivityUtil.calculateSelectedFilterFileSize();    		
		PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : applicationInfoList) {
            if (appInfo.publicSourceDir.startsWith("/data/app/")) {
            	Item item = new Item();    
            		                	
            	String path = appInfo.publicSourceDir;
                CharSequence label = packageManager.getApplicationLabel(appInfo);
                String fileName = label != null ? label.toString() : null;
                Drawable icon = packageManager.getApplicationIcon(appInfo);
                
                if(fileName == null) {
                	continue;
                }

				File file = new File (path);
				if(file.exists() && !file.isDirectory()) {
					long fileInBytes = file.length();
 					// Package files smaller than the threshold are left out of the file manager
 					// list.
 					if(fileInBytes < givenSizeInBytes){
 						continue;
 					}
 					
					String fileSizeStr = Util.humanReadableByteCount(file.length(), false);
					long lastModified = file.lastModified();
					item.setName(fileName);
					item.setPath(path);     					
					item.setLastModified(lastModified);        					
					item.setFileSizeHumanReadable(fileSizeStr);
					item.setNoOfItemsOrFileSize(fileInBytes);
					item.setNoOfItemsOrFileSizeStr(fileSizeStr);
					
 					item.setChecked(false);
					item.setApkIcon(icon);
					item.setImageType("file_icon");
					apks.add(item);
				}
            }
        }	

		// Order comes from the user's sort setting through sortCategoryView.
		sortCategoryView(apks);
	} catch (Exception e) {
		e.printStackTrace();
	}
	return apks;
}
	
	public List<Child> getAllDocumentsFromDevice(Context context){
		List<Child> documents = new ArrayList<Child>();
		try {
            // MediaStore.Files covers all indexed files on external storage, not just media, so
            // documents are picked out by MIME type.
            Uri allVideosUri = MediaStore.Files.getContentUri("external");	

            String[] projection = {
               MediaStore.Files.FileColumns.DATA 
            };

            MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
            // Each extension is mapped to a MIME type through the platform MimeTypeMap. The eight
            // values fill the eight placeholders of the IN clause, so adding an extension also
            // needs one more "?".
            String [] mimetypes = {
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"), 
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"), 	            	
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"), 	
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"),
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"),
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("html"),
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("xml"),};
            String selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN (?, ?, ?, ?, ?, ?, ?, ?)";
            String[] selectionArgs = mimetypes;
			
            Cursor cur = context.getContentResolver().query(allVideosUri, 
            		projection, 
            		selection, 
            		selectionArgs, 
            		null); 
            // A null cursor returns the empty list at once.
            if(cur == null) {
            	return documents;
            }
			if (cur!=null) { 
				try {
				while(cur.moveToNext()) { 
					Child item = new Child();     				
					String path = cur.getString(0);
					// The name is the last segment of the path, because only the DATA column is
					// projected.
					String fileName = new File(path).getName();  
					File file = new File (path);
					// Only existing regular files are listed; directories are skipped.
					if(file.exists() && !file.isDirectory()) {
						String fileSizeStr = Util.humanReadableByteCount(file.length(), false);
						long lastModified = file.lastModified();
						item.setName(fileName);
						item.setPath(path);     					
						item.setLastModified(lastModified);        					
						item.setFileSize(fileSizeStr);
						item.setChecked(false);             
						documents.add(item);
					}
				}
				} finally {
					cur.close();
				}
			}			

			//Sort the items by last modified date.
			Collections.sort(documents,childFileModifiedDateComparator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return documents;
	}
	
	public List<Item> getAllDocumentsFromDeviceForFileManager(Context context){
		List<Item> documents = new ArrayList<Item>();
		try {
			// Size threshold from the file manager filter, read once for the document scan.
			long givenSizeInBytes = FileExplorerActivityUtil.calculateSelectedFilterFileSize();    		
			
            Uri allVideosUri = MediaStore.Files.getContentUri("external");	

            String[] projection = {
               MediaStore.Files.FileColumns.DATA 
            };
            
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
            // Eight MIME types that pair one-to-one with the eight placeholders in the selection
            // below.
            String [] mimetypes = {
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"), 
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"), 	            	
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"), 	
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"),
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"),
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("html"),
	            	MimeTypeMap.getSingleton().getMimeTypeFromExtension("xml"),};
            
            String selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN (?, ?, ?, ?, ?, ?, ?, ?)";
            String[] selectionArgs = mimetypes;
            Cursor cur = context.getContentResolver().query(allVideosUri, 
            		projection, 
            		selection, 
            		selectionArgs, 
                    null); 
            // A null cursor returns the empty list immediately.
            if(cur == null) {
            	return documents;
            }
			if (cur!=null) { 
				try {
				while(cur.moveToNext()) { 
					Item item = new Item();     				
					String path = cur.getString(0);
					// The file name is taken from the path, since the projection holds only DATA.
					String fileName = new File(path).getName();  
					File file = new File (path);
					if(file.exists() && !file.isDirectory()) {
						long fileInBytes = file.length();
 						// Documents smaller than the threshold are skipped; one of exactly that
 						// size is kept.
 						if(fileInBytes < givenSizeInBytes){
 							continue;
 						}
 					
						String fileSizeStr = Util.humanReadableByteCount(file.length(), false);
						long lastModified = file.lastModified();
						
						item.setName(fileName);
						item.setPath(path);     					
						item.setLastModified(lastModified);        					
						item.setFileSizeHumanReadable(fileSizeStr);
						item.setNoOfItemsOrFileSize(fileInBytes);
						item.setNoOfItemsOrFileSizeStr(fileSizeStr);
						
     					item.setChecked(false);
						item.setImageType("file_icon");
						
						documents.add(item);
					}
				}
				} finally {
					cur.close();
				}
			}			

			// Sorted by the user's chosen order through sortCategoryView.
			sortCategoryView(documents);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return documents;
	}
	
	/**
	 * Sort the category view on the basis of settings changed.
	 */
	private static void sortCategoryView(List<Item> dirDocuments) {
		// Maps Global.SELECTED_SORT to a comparator from FileExplorerActivityUtil: -1 uses the
		// name comparator, 0 and 1 the two size comparators, 2 and 3 the two date comparators. Any
		// other value leaves the list in the order it was built.
		if (Global.SELECTED_SORT == -1) {
			Collections.sort(dirDocuments, FileExplorerActivityUtil.fileNameComparator_ASC);
		} else if (Global.SELECTED_SORT == 0) {
			Collections.sort(dirDocuments, FileExplorerActivityUtil.fileSizeComparator_DESC);
		} else if (Global.SELECTED_SORT == 1) {
			Collections.sort(dirDocuments, FileExplorerActivityUtil.fileSizeComparator_ASC);
		} else if (Global.SELECTED_SORT == 2) {
			Collections.sort(dirDocuments, FileExplorerActivityUtil.fileDateComparator_DESC);
		} else if (Global.SELECTED_SORT == 3){
			Collections.sort(dirDocuments, FileExplorerActivityUtil.fileDateComparator_ASC);
		}
	}
	
	/**
	 * Helper method to get the date format in a specified pattern/dateFormat.
	 * @param dateInMillis - Pass the date in milli seconds for conversion.
	 * @param dateFormatString  - Pass the SimpleDateFormat pattern that you require.
	 */
	public String getSpecifiedDateFormatFromMillis(long dateInMillis, String dateFormatString) {
		// Locale.US fixes month and day names regardless of device language, while the time zone
		// is the device default. For example, pattern "HH:mm" with 3600000 ms gives "01:00" on a
		// device set to UTC.
		SimpleDateFormat spdf = new SimpleDateFormat(dateFormatString, Locale.US);
   	    Calendar calendar = Calendar.getInstance();
   	    calendar.setTimeInMillis(dateInMillis);
   	    String requiredDateFormateString = spdf.format(calendar.getTime());
		return requiredDateFormateString;		
	}
	
	public String getURIForFilePath(String filePath){
		// Returns a resource-style name "drawable/<icon>". The unknown-type icon is kept for
		// missing paths, blank extensions, extensions with no icon, and any exception.
		String uri = "drawable/type_unknown";//Default Icon.
		try {            
			File file = new File(filePath);
        	// A path that does not exist returns the default icon name at once.
        	if(!file.exists()){
        		return uri;
        	}
        	
        	if(file.isFile()){        		
        		String imageExtension = Util.getFileExtension(file);
        		// The extension is trimmed before the blank check and lowercased before lookup, so
        		// "PDF" and "pdf" resolve to the same icon.
        		if(imageExtension.trim().length() > 0){        			
        			String mime = MimeTypes.getIconForExt(imageExtension.toLowerCase());
                    // A null icon name from MimeTypes keeps the default.
                    if(mime != null){
                    	uri = "drawable/" + mime;	
                    } 	                 							
        		}
        	} else {//Directory.
        		// Anything that exists but is not a regular file gets the directory icon.
        		uri = "drawable/directory_icon";
        	}
		} catch (Exception e) {
		}
		return uri;
	}

}
