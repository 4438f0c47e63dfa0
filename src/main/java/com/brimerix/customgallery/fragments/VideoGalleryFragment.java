/*
 * Shows the videos of one media-store bucket in a three-column grid, where a tap either toggles a
 * tick or ends the selection with that video. getInstance packs the album and mode into the
 * fragment's arguments, and onCreateView reads them back, builds the thumbnail cache and a
 * main-looper handler, then starts loader 1. onCreateLoader queries video rows for the album's
 * bucket, and onLoadFinished rebuilds the shared list and count before messaging the handler. The
 * handler then attaches or refreshes the adapter, whose getView reads that list, resolves
 * thumbnail paths lazily and caches bitmaps by path. onDestroyView empties the cache and the list.
 */
package com.brimerix.customgallery.fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brimerix.customgallery.R;
import com.brimerix.customgallery.util.MediaDAO;
import com.brimerix.customgallery.util.Utility;
import com.brimerix.customgallery.util.model.Album;
import com.brimerix.customgallery.util.model.WTDMedia;

import java.util.ArrayList;
import java.util.List;

public class VideoGalleryFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = VideoGalleryFragment.class.getSimpleName();

	private Album album;

	private ImageAdapter imageAdapter;

	/**
	 * Row count of the last load; getCount returns it and getView indexes list by position, so it
	 * must match the list's size.
	 */
	private int count;

	GridView imagegrid;

	/**
	 * Thumbnail bitmaps keyed by resolved thumbnail path, with sizes counted in kilobytes.
	 */
	private LruCache<String, Bitmap> lThumbMap;

	private List<WTDMedia> list = new ArrayList<WTDMedia>();

	private Handler handler;

	/**
	 * When true a tap toggles the tick; when false a tap finishes selection with the tapped video.
	 */
	private boolean isMultiple = false;

	/**
	 * Arguments are kept when the fragment is recreated, so onCreateView reads the album and mode
	 * from them rather than from fields.
	 */
	public static VideoGalleryFragment getInstance(Album album,
			boolean isMultiple) {
		VideoGalleryFragment fragment = new VideoGalleryFragment();
		Bundle args = new Bundle();
		args.putSerializable("album", album);
		args.putBoolean("isMultiple", isMultiple);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.wtd_activity_custom_gallery, null);
		album = (Album) getArguments().getSerializable("album");
		isMultiple = getArguments().getBoolean("isMultiple");
		View customActionBarView = view.findViewById(R.id.customactionbarid);

		// The custom action bar is shown only in multiple-selection mode.
		if (isMultiple) {
			customActionBarView.setVisibility(View.VISIBLE);
		} else {
			customActionBarView.setVisibility(View.GONE);
		}

		// Maximum memory available to this app, in kilobytes.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); 

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// Example: with a 256 MB heap, maxMemory is 262144 KB and the cache holds 32768 KB of
		// thumbnails.
		lThumbMap = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Measured in kilobytes, matching the cache size unit
				return value.getByteCount() / 1024;
			}
		};
		imagegrid = (GridView) view.findViewById(R.id.PhoneImageGrid);
		imagegrid.setNumColumns(3);
		// The first message for each view creates and attaches the adapter; later messages only
		// refresh the grid, and only when the load found rows.
		handler = new Handler(getActivity().getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {

				if (imagegrid.getAdapter() != null) {
					if (count > 0)
						imageAdapter.notifyDataSetChanged();
				} else {
					imageAdapter = new ImageAdapter();
					imagegrid.setAdapter(imageAdapter);
				}

				return false;
			}
		});
		// The album must already be read above, because onCreateLoader uses album.bucketid.
		getLoaderManager().initLoader(1, null, this);
		return view;

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final String[] projection = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media.BUCKET_ID,
				MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION };

		String[] selectionArgs;
		// The bucket id is bound as a string argument, so a bucketid of 42 becomes "42"; a null
		// sort order leaves the provider's default order.
		final String selection = MediaStore.Video.Media.BUCKET_ID + " = ?";
		selectionArgs = new String[] { "" + album.bucketid };

		return new CursorLoader(getActivity(),
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
				selectionArgs, null);
	}

	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		count = cursor.getCount();

		Log.e(TAG, "video count " + count);
		WTDMedia mediaDetail;
		// The same empty string is passed to every row's model.
		String thumbData = "";

		// The loader owns the cursor and may hand the same one again: read it from the start, and leave it open.
		list.clear();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			mediaDetail = Utility.getVideoDetailsModel(cursor, thumbData);
			Log.e(TAG, "duration " + mediaDetail.duration);
			list.add(mediaDetail);
		}

		// The handler runs on the main looper, so the adapter is created or refreshed on the UI
		// thread.
		handler.sendMessage(new Message());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cached bitmaps are dropped with the grid, and the list is emptied so the next load
		// rebuilds it from scratch.
		lThumbMap.evictAll();
		list.clear();
	}

	/**
	 * Reads the fragment's count and list directly, so it reflects each finished load after
	 * notifyDataSetChanged.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = LayoutInflater.from(getActivity());

		}

		public int getCount() {
			return count;

		}

		/**
		 * Returns the position itself, not the media item.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;

			// Only a newly inflated cell gets a click listener; the listener finds its media
			// through tags reset on every bind, so a recycled cell acts on the item it now shows.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.wtd_galleryitem, null);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				holder.imageViewTick = (ImageView) convertView
						.findViewById(R.id.gcImageViewTick);
				holder.imageViewVideo = (ImageView) convertView
						.findViewById(R.id.gcImageViewVideo);
				holder.imageViewTick.setId(position);
				holder.imageview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Tag chain: the thumbnail's tag is the tick view, and the tick's tag is
						// the bound WTDMedia.
						ImageView selectimage = (ImageView) v.getTag();
						WTDMedia media = (WTDMedia) selectimage.getTag();
						if (isMultiple) {
							// The flag lives on the model, so the tick survives recycling because
							// each bind reapplies it from isSelected.
							media.isSelected = !media.isSelected;
							if (media.isSelected) {
								selectimage.setVisibility(View.VISIBLE);
							} else {
								selectimage.setVisibility(View.INVISIBLE);
							}

						} else {
							Utility.finishSelect(getActivity(), media);
						}

					}
				});

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			WTDMedia media = list.get(position);
			if (media.isSelected) {
				holder.imageViewTick.setVisibility(View.VISIBLE);
			} else {
				holder.imageViewTick.setVisibility(View.INVISIBLE);
			}
			holder.imageview.setId(position);

			Bitmap bitmap = null;
			String thumbPath = media.thumbnailPath;
			// The fallback order is the stored path, then the media-store thumbnail for the ID,
			// then the video file path; saving the result on the model lets later binds skip the
			// lookup.
			if (thumbPath.isEmpty()) {
				thumbPath = (MediaDAO.getVideoMediaThumbnailsPathByID(
						getActivity(), media._ID));
				if (thumbPath.isEmpty())
					thumbPath = media.path;

				media.thumbnailPath = thumbPath;
			} else
				media.thumbnailPath = thumbPath;
			Log.e(TAG, "video " + position + " thumb path"
					+ media.thumbnailPath);
			if (lThumbMap.get(media.thumbnailPath) != null)
				bitmap = lThumbMap.get(media.thumbnailPath);
			else {
				// When the path is the video file itself, decoding usually yields null, so a mini
				// thumbnail is then built from the video.
				bitmap = BitmapFactory.decodeFile(media.thumbnailPath);

				if (bitmap == null)
					bitmap = ThumbnailUtils.createVideoThumbnail(media.path,
							MediaStore.Images.Thumbnails.MINI_KIND);

				// Failures are not cached, so they are retried on each bind and show the
				// placeholder meanwhile.
				if (bitmap != null)
					lThumbMap.put(media.thumbnailPath, bitmap);
			}
			if (bitmap != null)
				holder.imageview.setImageBitmap(bitmap);
			else
				holder.imageview.setImageResource(R.drawable.imagethumb);

			// Rebound on every call so a reused cell's listener acts on this position's media.
			holder.imageViewTick.setTag(media);
			holder.imageview.setTag(holder.imageViewTick);
			holder.id = position;

			return convertView;

		}
	}

	/**
	 * Holds a cell's child views so recycled cells skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView imageview;
		int id;
		public ImageView imageViewTick;
		public ImageView imageViewVideo;
	}
}
