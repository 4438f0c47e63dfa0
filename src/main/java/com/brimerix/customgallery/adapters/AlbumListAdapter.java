/*
 * Shows each album as a grid cell with a thumbnail, its bucket name and its counter. getView
 * reuses cells through a ViewHolder kept in the view's tag, and looks up a missing thumbnail path
 * in the media store, writing the result back into the Album. It then decodes a bitmap scaled down
 * toward 150 by 150 and keeps it in an LRU cache keyed by file path, which all cells share. The
 * Album is stored as the image's tag, so the single click listener added when a cell is inflated
 * always opens the album the cell currently shows.
 */
package com.brimerix.customgallery.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimerix.customgallery.ChooseFileActivity;
import com.brimerix.customgallery.R;
import com.brimerix.customgallery.util.MediaDAO;
import com.brimerix.customgallery.util.Utility;
import com.brimerix.customgallery.util.model.Album;

import java.util.List;

/**
 * Grid adapter for image albums. Tapping a thumbnail opens that album through ChooseFileActivity.
 */
public class AlbumListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	public List<Album> albumlist;
	private LruCache<String, Bitmap> lThumbMap;
	public final Activity context;

	private class ViewHolder {
		private ImageView imageView;
		private TextView textViewServiceTitle;
		private TextView counterView;
	}

	public AlbumListAdapter(Activity context, List<Album> albumlist) {
		this.context = context;
		this.albumlist = albumlist;
		inflater = LayoutInflater.from(context);
		// sizes in KiB: an eighth of the heap for thumbnails
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
		// sizeOf must use the same unit as cacheSize (KiB). A 150 by 150 bitmap at 4 bytes a pixel
		// is 90000 bytes, which counts as 87 against the limit.
		lThumbMap = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public int getCount() {
		return albumlist.size();
	}

	public Object getItem(int position) {
		return albumlist.get(position);
	}

	public long getItemId(int position) {
		// The bucket id serves as the stable item id for each album.
		return albumlist.get(position).bucketid;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (null == convertView) {
			vi = inflater.inflate(R.layout.wtd_album_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) vi.findViewById(R.id.gcImageViewService);
			holder.textViewServiceTitle = (TextView) vi.findViewById(R.id.gcTextViewServiceTitle);
			holder.counterView = (TextView) vi.findViewById(R.id.gcTextCounter);
			// Added once, when the cell is inflated. It reads the album from the image's tag at
			// click time, so a recycled cell opens the album it shows now. It does nothing unless
			// the host is ChooseFileActivity.
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (context instanceof ChooseFileActivity) {
						((ChooseFileActivity) context).startImageList((Album) v.getTag());
					}
				}
			});
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		Album album = albumlist.get(position);
		if (album.path.isEmpty()) {
			// The result is written into the Album, so later calls for this album skip the query.
			// A bucket with no image keeps "" and is looked up again on each call.
			album.path = MediaDAO.getImageMediaThumbnailsPathByBucket(context, album.bucketid);
		}
		Bitmap bmp = album.path.isEmpty() ? null : lThumbMap.get(album.path);
		if (bmp == null && !album.path.isEmpty()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the bounds, so the sample size can be chosen before any
			// pixels are allocated.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(album.path, opts);
			opts.inSampleSize = Utility.calculateInSampleSize(opts, 150, 150);
			opts.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(album.path, opts);
			// decodeFile returns null for an unreadable file; nothing is cached and the
			// placeholder is shown.
			if (bmp != null) {
				lThumbMap.put(album.path, bmp);
			}
		}
		if (bmp != null) {
			holder.imageView.setImageBitmap(bmp);
		} else {
			// The placeholder must be set explicitly, or a recycled cell would keep the previous
			// album's bitmap.
			holder.imageView.setImageResource(R.drawable.imagethumb);
		}
		holder.textViewServiceTitle.setText(album.bucketname);
		holder.counterView.setText(album.counter + "");
		// This must run on every call, because the click listener reads the album from this tag.
		holder.imageView.setTag(album);
		return vi;
	}
}
