package com.elnodex;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's photo and video folders on external storage. Both paths end in the separator, so
 * callers append a file name.
 */
public class FileManageSys {
	// Names photos and recordings by date and time, down to the millisecond.
	public static SimpleDateFormat y_sformat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);

	private static String get_root_path() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator + "Elnodex" + File.separator;
	}

	public static String get_snapshot_path() {
		return get_root_path() + "Photo" + File.separator;
	}

	public static String get_record_path() {
		return get_root_path() + "Video" + File.separator;
	}
}
