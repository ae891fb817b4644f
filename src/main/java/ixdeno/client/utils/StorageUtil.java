package ixdeno.client.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Finds storage root paths from environment variables and app-specific directories.
 */
public class StorageUtil {
	private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

	/**
	 * A Set drops duplicate roots. The returned array keeps no particular order.
	 */
	static String[] getStorageDirectories(Context context) {
		final Set<String> rv = new HashSet<String>();

		// Primary physical SD-CARD (not emulated)
		final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");

		// All Secondary SD-CARDs (all exclude primary) separated by ":"
		final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");

		// Primary emulated SD-CARD
		final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			// Device has physical external storage; use plain paths.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Take the storage roots from the app specific external directories
				File[] files = context.getExternalFilesDirs(null);
				for (File file : files) {
					if (file != null) {
						String applicationSpecificAbsolutePath = file.getAbsolutePath();
						// Cuts the app-specific path at "Android/data" to get its storage root.
						// "/storage/emulated/0/Android/data/pkg/files" gives
						// "/storage/emulated/0/", with the trailing slash kept.
						String rootOfStorge = applicationSpecificAbsolutePath.substring(0, applicationSpecificAbsolutePath.indexOf("Android/data"));
						rv.add(rootOfStorge);
					}
				}
			} else {
				// Raw external storage is made up of multiple external mount points so use these.
				if (TextUtils.isEmpty(rawExternalStorage)) {
          /*
           * EXTERNAL_STORAGE undefined; falling back to default.
           * Check known physical paths from which either external SD-Cards or external USB storage can be mounted
           */
					String[] physicalPaths = getPhysicalPaths();

					// These fallback paths are added whether or not anything is mounted there.
					rv.addAll(Arrays.asList(physicalPaths));
				} else {
					rv.add(rawExternalStorage);
				}
			}
		} else {
			// Device has emulated storage; external storage paths should have userId burned into the path.
			String path = "";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				final String rawUserId;
				// The user id is the last segment of the external storage path, if numeric.
				// "/storage/emulated/0" gives "0", so the path becomes the emulated target + "/0".
				// A non-numeric segment leaves the target as it is.
				String folders[] = DIR_SEPARATOR.split(Environment.getExternalStorageDirectory().getAbsolutePath());
				String lastFolder = folders[folders.length - 1];
				boolean isDigit = false;
				try {
					Integer.valueOf(lastFolder);
					isDigit = true;
				} catch (NumberFormatException ignored) {
				}
				rawUserId = isDigit ? lastFolder : "";

				// /storage/emulated/0[1,2,...]
				if (TextUtils.isEmpty(rawUserId)) {
					path = rawEmulatedStorageTarget;
				} else {
					path = rawEmulatedStorageTarget + File.separator + rawUserId;
				}
			} else {
				path = rawEmulatedStorageTarget;
			}

			rv.add(path);
		}

		// Add all secondary storages
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// All Secondary SD-CARDs split into array
			Collections.addAll(rv, rawSecondaryStoragesStr.split(File.pathSeparator));
		}

		final String[] temp = new String[rv.size()];
		return rv.toArray(temp);
	}

	/**
	 * Known mount points for external SD cards and USB storage, used only when EXTERNAL_STORAGE is
	 * unset.
	 */
	private static String[] getPhysicalPaths() {
		return new String[]{
				"/storage/sdcard0",
				"/storage/sdcard1", // Motorola Xoom
				"/storage/extsdcard", // Samsung SGS3
				"/storage/sdcard0/external_sdcard", // User request
				"/mnt/extsdcard", "/mnt/sdcard/external_sd", // Samsung galaxy family
				"/mnt/external_sd", "/mnt/media_rw/sdcard1", // 4.4.2 on CyanogenMod S3
				"/removable/microsd", // Asus transformer prime
				"/mnt/emmc", "/storage/external_SD", // LG
				"/storage/ext_sd", // HTC One Max
				"/storage/removable/sdcard1", // Sony Xperia Z1
				"/data/sdext", "/data/sdext2", "/data/sdext3", "/data/sdext4", "/sdcard1",  //sony xperia z
				"/sdcard2", //HTC One M8s
				"/storage/microsd" //ASUS ZenFone 2
		};
	}

	/**
	 * Returns 0 when the path is unset. The size is block count times block size as longs:
	 * 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes.
	 */
	public static long getTotalInternalStorageSize() {
		if(Global.INTERNAL_STORAGE_PATH == null) return 0;

		StatFs statFs = new StatFs(Global.INTERNAL_STORAGE_PATH.getPath());
		long blockSize = statFs.getBlockSizeLong();
		long totalSize = statFs.getBlockCountLong() * blockSize;

		return  totalSize;
	}

	/**
	 * Uses the blocks available to apps, which can be fewer than the free blocks.
	 */
	public static long getAvailableInternalStorageSize() {
		if(Global.INTERNAL_STORAGE_PATH == null) return 0;

		StatFs statFs = new StatFs(Global.INTERNAL_STORAGE_PATH.getPath());
		long blockSize = statFs.getBlockSizeLong();
		long availableSize = statFs.getAvailableBlocksLong() * blockSize;

		return  availableSize;
	}

	/**
	 * Same as the internal total, for Global.SDCARD_PATH.
	 */
	public static long getTotalExternalStorageSize() {
		if(Global.SDCARD_PATH == null) return 0;

		StatFs statFs = new StatFs(Global.SDCARD_PATH.getPath());
		long blockSize = statFs.getBlockSizeLong();
		long totalSize = statFs.getBlockCountLong() * blockSize;

		return  totalSize;
	}

	public static long getAvailableExternalStorageSize() {
		if(Global.SDCARD_PATH == null) return 0;

		StatFs statFs = new StatFs(Global.SDCARD_PATH.getPath());
		long blockSize = statFs.getBlockSizeLong();
		long availableSize = statFs.getAvailableBlocksLong() * blockSize;

		return  availableSize;
	}

}
