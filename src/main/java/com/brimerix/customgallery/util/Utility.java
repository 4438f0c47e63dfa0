/*
 * Turns the cursor's current row into a WTDMedia. Columns are read by name, so a projection that
 * lacks one gives "" or 0 instead of failing. The video variant also reads the duration.
 * finishSelect sends one chosen row back to the calling activity and closes the picker.
 * calculateInSampleSize chooses a power-of-two sample size for decoding.
 */
package com.brimerix.customgallery.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.brimerix.customgallery.util.model.WTDMedia;

/**
 * Builds media rows from the gallery's cursors and returns a single pick to the caller.
 */
public class Utility {

	/**
	 * The cursor must already sit on a row; none of these readers move it.
	 */
	public static WTDMedia getImageDetailsModel(Cursor c, String thumbPath) {
		WTDMedia m = readCommon(c, thumbPath);
		m.isImage = true;
		return m;
	}

	public static WTDMedia getVideoDetailsModel(Cursor c, String thumbPath) {
		WTDMedia m = readCommon(c, thumbPath);
		m.isImage = false;
		m.duration = getLong(c, MediaStore.Video.Media.DURATION);
		return m;
	}

	private static WTDMedia readCommon(Cursor c, String thumbPath) {
		WTDMedia m = new WTDMedia();
		m._ID = getLong(c, MediaStore.MediaColumns._ID);
		m.title = getString(c, MediaStore.MediaColumns.TITLE);
		m.bucketName = getString(c, MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
		m.bucketId = getLong(c, MediaStore.Files.FileColumns.BUCKET_ID);
		m.size = getLong(c, MediaStore.MediaColumns.SIZE);
		m.path = getString(c, MediaStore.MediaColumns.DATA);
		m.thumbnailPath = thumbPath == null ? "" : thumbPath;
		m.isSelected = false;
		return m;
	}

	private static String getString(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// getColumnIndex returns -1 for a column missing from the projection.
		String s = i < 0 ? null : c.getString(i);
		return s == null ? "" : s;
	}

	private static long getLong(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// A missing column and a SQL NULL both read as 0.
		return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
	}

	/** The single-pick result: the file path under "path" and the row itself under "wtdmedia". */
	public static void finishSelect(Activity a, WTDMedia m) {
		Intent data = new Intent();
		data.putExtra(WTDGalleryKey.MEDIA_PATH, m.path);
		// The cast selects the Parcelable overload of putExtra. setResult must come before finish
		// for the caller to receive the result.
		data.putExtra(WTDGalleryKey.MEDIA, (Parcelable) m);
		a.setResult(Activity.RESULT_OK, data);
		a.finish();
	}

	/**
	 * Doubles the sample size while both halved dimensions still reach the target. For 4000x3000
	 * with 150x150, the halves are 2000 and 1500; the size goes 2, 4, 8, 16, then 1500/16 = 93 <
	 * 150 stops it. The result is 16, which decodes to about 250x187. A bitmap already no larger
	 * than the target, or one with non-positive bounds, gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
