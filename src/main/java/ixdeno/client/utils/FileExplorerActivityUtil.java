package ixdeno.client.utils;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import ixdeno.client.FileExplorerActivity;
import ixdeno.client.Item;
import ixdeno.client.LaunchActivity;
import ixdeno.client.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Listing, sorting, copying, renaming and deleting for the local explorer views. The listings are
 * written into the static lists of LaunchActivity (dir = folders, fls = files) and
 * FileExplorerActivity (dir = folders followed by files); both hold the same Item objects.
 */
public class FileExplorerActivityUtil {

	/**
	 * Progress (0-100) of the file being copied right now. Both copy methods reset it to 0 when they
	 * start; the progress dialogs poll it once a second.
	 */
	public static volatile int percentageCopied = 0;

	private static final int COPY_BUFFER_SIZE = 8 * 1024;
	private static final long ONE_MB = 1024L * 1024L;
	private static final String NO_FILES_FOUND = "No files found";

	/** Name, ignoring case, A to Z. */
	public static Comparator<Item> fileNameComparator_ASC = new Comparator<Item>() {
		@Override
		public int compare(Item item1, Item item2) {
			return item1.getName().toLowerCase().compareTo(item2.getName().toLowerCase());
		}
	};

	/** Size (child count for folders), largest first. */
	public static Comparator<Item> fileSizeComparator_DESC = new Comparator<Item>() {
		@Override
		public int compare(Item item1, Item item2) {
			return Long.compare(item2.getNoOfItemsOrFileSize(), item1.getNoOfItemsOrFileSize());
		}
	};

	/** Size (child count for folders), smallest first. */
	public static Comparator<Item> fileSizeComparator_ASC = new Comparator<Item>() {
		@Override
		public int compare(Item item1, Item item2) {
			return Long.compare(item1.getNoOfItemsOrFileSize(), item2.getNoOfItemsOrFileSize());
		}
	};

	/** Last modified, newest first. */
	public static Comparator<Item> fileDateComparator_DESC = new Comparator<Item>() {
		@Override
		public int compare(Item item1, Item item2) {
			return Long.compare(item2.getLastModified(), item1.getLastModified());
		}
	};

	/** Last modified, oldest first. */
	public static Comparator<Item> fileDateComparator_ASC = new Comparator<Item>() {
		@Override
		public int compare(Item item1, Item item2) {
			return Long.compare(item1.getLastModified(), item2.getLastModified());
		}
	};

	/**
	 * Minimum file size, in bytes, of the selected filter: -1 (none) gives 0, 0 gives 10 MB, 1 gives
	 * 100 MB and 2 gives 1 GB. Files smaller than this are left out of the listings.
	 */
	public static long calculateSelectedFilterFileSize() {
		switch (Global.SELECTED_FILTER) {
			case 0:
				return 10 * ONE_MB;
			case 1:
				return 100 * ONE_MB;
			case 2:
				return 1024 * ONE_MB;
			default:
				return 0;
		}
	}

	/**
	 * Lists the given directory for both explorer views: LaunchActivity.dir gets the folders,
	 * LaunchActivity.fls the files and FileExplorerActivity.dir both, folders first. Each group is
	 * sorted by Global.SELECTED_SORT and files below the selected filter size are skipped. An empty
	 * (or unreadable) directory gives the single "No files found" row.
	 */
	public static void fillExplorerView(File directory) {
		List<Item> folders = new ArrayList<Item>();
		List<Item> files = new ArrayList<Item>();
		listDirectory(directory, folders, files, true);

		List<Item> all = new ArrayList<Item>(folders);
		all.addAll(files);
		if (all.size() == 0) {
			Item placeholder = createNoFilesFoundItem();
			folders.add(placeholder);
			all.add(placeholder);
		}

		LaunchActivity.dir = folders;
		LaunchActivity.fls = files;
		FileExplorerActivity.dir = all;
	}

	/**
	 * Fills FileExplorerActivity.dir with the search results, in the order given. The selection to
	 * send starts empty again.
	 */
	public static void fillSearchView(ArrayList<File> searchResult) {
		Global.selectedPathsToSendAL = new ArrayList<String>();
		List<Item> results = new ArrayList<Item>();
		try {
			for (File file : searchResult) {
				if (file.isDirectory()) {
					results.add(createFolderItem(file));
				} else {
					results.add(createFileItem(file, file.length()));
				}
			}
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
		if (results.size() == 0) {
			results.add(createNoFilesFoundItem());
		}
		FileExplorerActivity.dir = results;
	}

	/**
	 * At the WhatsApp media root only its folders (Images, Video, Audio, ...) are shown:
	 * LaunchActivity.dir gets them, sorted, and LaunchActivity.fls is emptied.
	 */
	public static void fillWhatsAPPCategories(File whatsAppMediaDir) {
		List<Item> folders = new ArrayList<Item>();
		listDirectory(whatsAppMediaDir, folders, new ArrayList<Item>(), false);
		if (folders.size() == 0) {
			folders.add(createNoFilesFoundItem());
		}
		LaunchActivity.dir = folders;
		LaunchActivity.fls = new ArrayList<Item>();
	}

	/**
	 * Lists a folder below the WhatsApp media root into LaunchActivity.dir (folders) and
	 * LaunchActivity.fls (files), sorted and filtered as in fillExplorerView.
	 */
	public static void fillExplorerView_ForWhatsApp(File directory) {
		List<Item> folders = new ArrayList<Item>();
		List<Item> files = new ArrayList<Item>();
		listDirectory(directory, folders, files, true);
		if (folders.size() == 0 && files.size() == 0) {
			folders.add(createNoFilesFoundItem());
		}
		LaunchActivity.dir = folders;
		LaunchActivity.fls = files;
	}

	/**
	 * Re-sorts LaunchActivity.dir and LaunchActivity.fls in place by Global.SELECTED_SORT, without
	 * reading the directory again. fls may be null.
	 */
	public static void sortExplorerView() {
		try {
			if (LaunchActivity.dir != null) {
				sortItems(LaunchActivity.dir);
			}
			if (LaunchActivity.fls != null) {
				sortItems(LaunchActivity.fls);
			}
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
	}

	/**
	 * Copies source to target on internal storage. Returns false on any error; a partly written
	 * target is removed then.
	 */
	public static boolean copyFileUsingStream(File source, File target) {
		percentageCopied = 0;
		InputStream is = null;
		OutputStream os = null;
		boolean success = false;
		try {
			is = new FileInputStream(source);
			os = new FileOutputStream(target);
			copyStream(is, os, source.length());
			success = true;
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}
		if (!success && os != null) {
			target.delete();
		}
		return success;
	}

	/**
	 * Copies source to target on the SD card through the granted document tree. The target file
	 * and any missing parent folders are created in the tree. Returns false without a tree or on
	 * any error.
	 */
	public static boolean copyFileToSDCardUsingStream(Context context, Uri treeUri, File source, File target) {
		percentageCopied = 0;
		if (treeUri == null) {
			return false;
		}
		DocumentFile targetDocument = getDocumentFileForTarget(treeUri, target, context, false, true);
		if (targetDocument == null) {
			return false;
		}
		InputStream is = null;
		OutputStream os = null;
		boolean success = false;
		try {
			is = new FileInputStream(source);
			os = context.getContentResolver().openOutputStream(targetDocument.getUri(), "wt");
			if (os != null) {
				copyStream(is, os, source.length());
				success = true;
			}
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}
		if (!success) {
			targetDocument.delete();
		}
		return success;
	}

	public static boolean renameSelectedFileOrFolder(File source, File target) {
		try {
			return source.renameTo(target);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Renames a file listed from the media store (gallery, videos, music, documents, apps) and
	 * moves its media store row to the new path, so the category lists show the new name. When
	 * the row cannot be updated directly, both paths are scanned again.
	 */
	public static boolean renameSelectedFileOrFolder_OfMediaStore(Context context, File source, File target) {
		if (!renameSelectedFileOrFolder(source, target)) {
			return false;
		}
		int updatedRows = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
			updatedRows = context.getContentResolver().update(MediaStore.Files.getContentUri("external"), values,
					MediaStore.MediaColumns.DATA + "=?", new String[]{source.getAbsolutePath()});
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
		if (updatedRows <= 0) {
			try {
				MediaScannerConnection.scanFile(context, new String[]{source.getAbsolutePath(), target.getAbsolutePath()}, null, null);
			} catch (Exception e) {
				Log.logExceptionWithSysout(e);
			}
		}
		return true;
	}

	/**
	 * Renames the file or folder in place inside the granted document tree; newName is a name, not
	 * a path.
	 */
	public static boolean renameDocumentOnSDCard(Context context, Uri treeUri, File file, String newName) {
		if (treeUri == null) {
			return false;
		}
		try {
			DocumentFile document = getDocumentFileForTarget(treeUri, file, context, file.isDirectory(), false);
			return document != null && document.renameTo(newName);
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
			return false;
		}
	}

	/**
	 * Deletes the file or folder (with its contents) through the granted document tree.
	 */
	public static boolean deleteDocumentFromSDCard(Context context, Uri treeUri, File file) {
		if (treeUri == null) {
			return false;
		}
		try {
			DocumentFile document = getDocumentFileForTarget(treeUri, file, context, file.isDirectory(), false);
			return document != null && document.delete();
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
			return false;
		}
	}

	/**
	 * Finds the document for target inside the granted tree. The target's path is taken relative to
	 * the storage it lives on (Global.SDCARD_PATH, else Global.INTERNAL_STORAGE_PATH) and then to
	 * the folder the tree was granted for, and walked one name at a time. With create, missing
	 * folders are created on the way and a missing last name becomes a folder (isDirectory) or an
	 * empty file. Returns null when the target is outside the tree, missing (without create) or
	 * cannot be created.
	 */
	public static DocumentFile getDocumentFileForTarget(Uri treeUri, File target, Context context, boolean isDirectory, boolean create) {
		try {
			List<String> names = getPathNamesInsideTree(treeUri, target);
			if (names == null) {
				return null;
			}
			DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
			for (int i = 0; document != null && i < names.size(); i++) {
				String name = names.get(i);
				boolean isLast = (i == names.size() - 1);
				DocumentFile child = document.findFile(name);
				if (child == null && create) {
					if (!isLast || isDirectory) {
						child = document.createDirectory(name);
					} else {
						child = document.createFile(getMimeTypeForName(name), name);
					}
				}
				document = child;
			}
			return document;
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
			return null;
		}
	}

	/**
	 * The names leading from the tree's root folder to target, e.g. ["Music", "a.mp3"] for
	 * <sdcard>/Music/a.mp3 in a tree granted for the whole card. Empty for the root itself, null
	 * when target is not inside the tree.
	 */
	private static List<String> getPathNamesInsideTree(Uri treeUri, File target) {
		String targetPath = target.getAbsolutePath();
		String relativePath = null;
		if (Global.SDCARD_PATH != null) {
			relativePath = getRelativePath(Global.SDCARD_PATH.getAbsolutePath(), targetPath);
		}
		if (relativePath == null && Global.INTERNAL_STORAGE_PATH != null) {
			relativePath = getRelativePath(Global.INTERNAL_STORAGE_PATH.getAbsolutePath(), targetPath);
		}
		if (relativePath == null) {
			return null;
		}

		// A tree document id is "<volume>:<folder inside the volume>"; the folder part is empty when
		// the whole volume was granted.
		String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
		int colon = treeDocumentId.indexOf(':');
		String treeFolder = trimSlashes(colon >= 0 ? treeDocumentId.substring(colon + 1) : "");
		if (treeFolder.length() > 0) {
			relativePath = getRelativePath(treeFolder, relativePath);
			if (relativePath == null) {
				return null;
			}
		}

		List<String> names = new ArrayList<String>();
		for (String name : relativePath.split("/")) {
			if (name.length() > 0) {
				names.add(name);
			}
		}
		return names;
	}

	/** path relative to base without leading or trailing "/", or null when path is not under base. */
	private static String getRelativePath(String base, String path) {
		base = trimSlashes(base);
		path = trimSlashes(path);
		if (path.equals(base)) {
			return "";
		}
		if (base.length() == 0) {
			return path;
		}
		if (path.startsWith(base + "/")) {
			return path.substring(base.length() + 1);
		}
		return null;
	}

	private static String trimSlashes(String path) {
		int start = 0;
		int end = path.length();
		while (start < end && path.charAt(start) == '/') {
			start++;
		}
		while (end > start && path.charAt(end - 1) == '/') {
			end--;
		}
		return path.substring(start, end);
	}

	private static String getMimeTypeForName(String name) {
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && dot < name.length() - 1) {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
			if (mimeType != null) {
				return mimeType;
			}
		}
		return "application/octet-stream";
	}

	private static void copyStream(InputStream is, OutputStream os, long totalBytes) throws IOException {
		byte[] buffer = new byte[COPY_BUFFER_SIZE];
		long copiedBytes = 0;
		int length;
		while ((length = is.read(buffer)) > 0) {
			os.write(buffer, 0, length);
			copiedBytes += length;
			if (totalBytes > 0) {
				percentageCopied = (int) Math.min(100, copiedBytes * 100 / totalBytes);
			}
		}
		os.flush();
		percentageCopied = 100;
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.logExceptionWithSysout(e);
			}
		}
	}

	/**
	 * Adds the directory's non-hidden entries: folders always, files only when withFiles and not
	 * below the selected filter size. Both lists are sorted by Global.SELECTED_SORT.
	 */
	private static void listDirectory(File directory, List<Item> folders, List<Item> files, boolean withFiles) {
		try {
			File[] entries = directory.listFiles();
			if (entries == null) {
				return;
			}
			long minimumFileSize = calculateSelectedFilterFileSize();
			for (File entry : entries) {
				if (entry.getName().startsWith(".")) {
					continue;
				}
				if (entry.isDirectory()) {
					folders.add(createFolderItem(entry));
				} else if (withFiles) {
					long length = entry.length();
					if (length < minimumFileSize) {
						continue;
					}
					files.add(createFileItem(entry, length));
				}
			}
			sortItems(folders);
			sortItems(files);
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
	}

	/**
	 * -1 sorts by name ascending, 0 and 1 by size descending and ascending, 2 and 3 by date
	 * descending and ascending (as CommonActivityUtil.sortCategoryView). Any other value keeps the
	 * order.
	 */
	private static void sortItems(List<Item> items) {
		if (Global.SELECTED_SORT == -1) {
			Collections.sort(items, fileNameComparator_ASC);
		} else if (Global.SELECTED_SORT == 0) {
			Collections.sort(items, fileSizeComparator_DESC);
		} else if (Global.SELECTED_SORT == 1) {
			Collections.sort(items, fileSizeComparator_ASC);
		} else if (Global.SELECTED_SORT == 2) {
			Collections.sort(items, fileDateComparator_DESC);
		} else if (Global.SELECTED_SORT == 3) {
			Collections.sort(items, fileDateComparator_ASC);
		}
	}

	/** A folder row: its non-hidden child count as size, shown as "1 item" / "n items". */
	private static Item createFolderItem(File folder) {
		int count = 0;
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!child.getName().startsWith(".")) {
					count++;
				}
			}
		}
		String countStr = count + (count == 1 ? " item" : " items");
		return new Item(folder.getName(), count, countStr, folder.lastModified(), folder.getAbsolutePath(), "directory_icon", false);
	}

	private static Item createFileItem(File file, long length) {
		return new Item(file.getName(), length, Util.humanReadableByteCount(length, false), file.lastModified(), file.getAbsolutePath(), "file_icon", false);
	}

	/** The placeholder row; its path and icon are null, and the adapters recognise it by name. */
	private static Item createNoFilesFoundItem() {
		return new Item(NO_FILES_FOUND, (long) 0, null, 0, null, null, false);
	}
}
