/*
 * Resolves media store rows to file paths through one helper, firstString. That helper reads a
 * single column with one "=?" argument and returns the first row's value. It returns "" when there
 * is no row, a null value, a null cursor or any exception, and it closes the cursor in every case.
 * The bucket lookups work in two steps: find one media _ID in the bucket, then that id's
 * thumbnail. The image variant falls back to the image's own DATA path when there is no thumbnail
 * row.
 */
package com.brimerix.customgallery.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Thumbnail lookups in the media store. Each returns "" when nothing is found.
 */
public class MediaDAO {

	public static String getImageMediaThumbnailsPathByID(Context context, long imageId) {
		return firstString(context, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.DATA,
				MediaStore.Images.Thumbnails.IMAGE_ID + "=?", imageId);
	}

	public static String getVideoMediaThumbnailsPathByID(Context context, long videoId) {
		return firstString(context, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.DATA,
				MediaStore.Video.Thumbnails.VIDEO_ID + "=?", videoId);
	}

	public static String getVideoMediaThumbnailsPathByBucket(Context context, long bucketId) {
		String id = firstString(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID,
				MediaStore.Video.Media.BUCKET_ID + "=?", bucketId);
		// _ID came back as text from the cursor, so it is parsed again for the id lookup.
		return id.isEmpty() ? "" : getVideoMediaThumbnailsPathByID(context, Long.parseLong(id));
	}

	/** The thumbnail of the bucket's first image, else the image file itself. */
	public static String getImageMediaThumbnailsPathByBucket(Context context, long bucketId) {
		String id = firstString(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_ID + "=?", bucketId);
		if (id.isEmpty()) {
			return "";
		}
		String thumb = getImageMediaThumbnailsPathByID(context, Long.parseLong(id));
		// With no thumbnail row, the image file itself is used, queried by the same _ID.
		return thumb.isEmpty() ? firstString(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID + "=?", Long.parseLong(id)) : thumb;
	}

	/** The file that a media store content Uri stands for; a file Uri's own path. */
	public static String getPathByUri(Context context, Uri uri) {
		// For a content Uri, the last segment is taken as an image _ID, so a Uri ending in "/42"
		// reads the DATA of image 42. Any other scheme returns the Uri's own path.
		return "content".equals(uri.getScheme()) ? firstString(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID + "=?", uri.getLastPathSegment()) : uri.getPath();
	}

	private static String firstString(Context context, Uri uri, String column, String selection, Object arg) {
		Cursor c = null;
		try {
			// String.valueOf lets a long id or a Uri segment serve as the one selection argument.
			// With no sort order, the provider decides which row comes first.
			c = context.getContentResolver().query(uri, new String[] { column }, selection, new String[] { String.valueOf(arg) }, null);
			if (c != null && c.moveToFirst()) {
				String s = c.getString(0);
				return s == null ? "" : s;
			}
		} catch (Exception e) {
			// no media provider, or no such table: nothing found
		} finally {
			// The finally block closes the cursor on the early return and after an exception as
			// well.
			if (c != null) {
				c.close();
			}
		}
		return "";
	}
}
