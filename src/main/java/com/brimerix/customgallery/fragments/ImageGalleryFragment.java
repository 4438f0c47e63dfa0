/*
 * Shows the images of one album in a three-column grid and lets the user pick one or several.
 * getInstance stores the Album in the arguments; onCreateView reads its bucket id and selection
 * limits, sets up a thumbnail LruCache and the adapter, and starts loader 1, whose query is
 * limited to that bucket. onLoadFinished refills list with WTDMedia items and messages a
 * main-looper handler that refreshes the grid. Selection lives in each item's isSelected flag, and
 * sendSelected gathers the flagged items and returns them to the calling activity as its result.
 */
package com.brimerix.customgallery.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.brimerix.customgallery.R;
import com.brimerix.customgallery.util.MediaDAO;
import com.brimerix.customgallery.util.Utility;
import com.brimerix.customgallery.util.model.Album;
import com.brimerix.customgallery.util.model.WTDMedia;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	GridView imagegrid;
	private static final String TAG = ImageGalleryFragment.class.getSimpleName();
	private List<WTDMedia> list = new ArrayList<WTDMedia>();
	private ImageAdapter imageAdapter;
	private LruCache<String, Bitmap> lThumbMap;
	private Album album;
	private Handler handler;
	private int count;
	/**
	 * onCreateView reads the "album" argument back without a null check, so the fragment needs
	 * these arguments to show anything.
	 */
	public static ImageGalleryFragment getInstance(Album album)
	{
		ImageGalleryFragment f = new ImageGalleryFragment();
		Bundle args = new Bundle();
		args.putSerializable("album", album);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.wtd_activity_custom_gallery, null);
		album = (Album) getArguments().getSerializable("album");
		isMultiple = album.isMultiple;
		maxSelection = album.maxSelection;
		rootView.findViewById(R.id.customactionbarid).setVisibility(View.GONE);
		
		// Maximum memory available to this app, in kilobytes.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// Worked example: a 64 MB heap gives maxMemory 65536 KB and a cache of 8192 KB; a 150x150
		// ARGB_8888 bitmap is 90000 bytes and counts as 87 KB.
		lThumbMap = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// Measured in kilobytes, like the cache size
				return bitmap.getByteCount() / 1024;
			}
		};
		imagegrid = (GridView) rootView.findViewById(R.id.PhoneImageGrid);
		imagegrid.setNumColumns(3);
		imageAdapter = new ImageAdapter();
		imagegrid.setAdapter(imageAdapter);
		
		// Runs on the main looper so the adapter is notified on the UI thread; it is skipped when
		// the last load had no rows.
		handler = new Handler(getActivity().getMainLooper(), new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				if(imageAdapter!=null)
				{
					if(count>0)
					{
						imageAdapter.notifyDataSetChanged();
					}
				}
				return false;
			}
		});
		getLoaderManager().initLoader(1, null, this);
		return rootView;
	}
	
	/**
	 * Copied from the album in onCreateView; a maxSelection of 0 means no limit, since
	 * canSelectMore then always returns true.
	 */
	private boolean isMultiple = false;
	private int maxSelection;
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String[] projection =
		{ MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.BUCKET_ID, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATA };
		// Only rows of this album's bucket are loaded, with the id passed as a string argument.
		String selection = MediaStore.Files.FileColumns.BUCKET_ID + " = ?";
		String[] selectionArgs =
		{ album.bucketid + "" };
		return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor imagecursor)
	{
		// count drives the adapter's getCount, so it has to be set from the same cursor that fills
		// list.
		count = imagecursor.getCount();
		String thumbPath = "";
		WTDMedia detail;
		// The loader owns the cursor and may hand the same one again: read it from the start, and leave it open.
		list.clear();
		imagecursor.moveToPosition(-1);
		while (imagecursor.moveToNext())
		{
			detail = Utility.getImageDetailsModel(imagecursor, thumbPath);
			list.add(detail);
		}
		// The refresh is posted through the handler rather than done here.
		handler.sendMessage(new Message());
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	/**
	 * Cached bitmaps and the item list are dropped with the view; the items are rebuilt by the
	 * next onLoadFinished.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		lThumbMap.evictAll();
		list.clear();
	}

	/**
	 * Reused buffer that sendSelected refills on each call.
	 */
	private ArrayList<WTDMedia> slist = new ArrayList<WTDMedia>();
	/**
	 * Holds a row's views and is stored as the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder
	{
		int id;
		ImageView imageview;
		public ImageView imageViewTick;
		public ImageView imageViewVideo;
	}

	public class ImageAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		public ImageAdapter()
		{
			mInflater = LayoutInflater.from(getActivity());
		}
		@Override
		public int getCount()
		{
			// The size comes from count, not list.size(), so getView assumes list holds at least
			// count items.
			return count;
		}
		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// Only a newly inflated row gets a click listener; recycled rows keep theirs and are
			// rebound below.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.wtd_galleryitem, null);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				holder.imageViewTick = (ImageView) convertView.findViewById(R.id.gcImageViewTick);
				holder.imageViewVideo = (ImageView) convertView.findViewById(R.id.gcImageViewVideo);
				holder.imageViewTick.setId(position);
				holder.imageview.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The image view's tag is the tick view and the tick's tag is the
						// WTDMedia, both set at the end of getView, so a recycled row acts on the
						// item it currently shows.
						ImageView selectimage = (ImageView) v.getTag();
						WTDMedia media = (WTDMedia)selectimage.getTag();
						// Below the limit a tap toggles the item; at the limit only a selected
						// item can be cleared. With maxSelection 3 and 3 selected, tapping a
						// selected image clears it and tapping another shows the toast.
						if (isMultiple)
						{
							if(canSelectMore())
							{
								media.isSelected = !media.isSelected; // Toggle
								if (media.isSelected)
								{
									selectimage.setVisibility(View.VISIBLE);
								}
								else
								{
									selectimage.setVisibility(View.INVISIBLE);
								}
							}
							else
							{
								if(media.isSelected)
								{
									media.isSelected = !media.isSelected; // Toggle
									if (media.isSelected)
									{
										selectimage.setVisibility(View.VISIBLE);
									}
									else
									{
										selectimage.setVisibility(View.INVISIBLE);
									}
								}
								else if(!canSelectMore())
								{
									Toast.makeText(getActivity(), "Cannot use more than "+maxSelection+" images", Toast.LENGTH_SHORT).show();
								}
							}
						}
						else
						{
							// In single mode the tapped item is handed straight to
							// Utility.finishSelect.
							if (!isMultiple)
							{
								Utility.finishSelect(getActivity(), media);
							}							
						}
					}
					// Counts the set flags across the whole list on each tap, e.g. 2 selected with
					// maxSelection 3 returns true.
					private boolean canSelectMore()
					{
						if(maxSelection!=0)
						{
							int selectedcount = 0;
							for (int i = 0; i < list.size(); i++)
							{
								if(list.get(i).isSelected)
								{
									selectedcount++;
								}
							}
							if(selectedcount<maxSelection)
								return true;
							return false;
						}
						else
						{
							return true;
						}
					}
				});
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final WTDMedia media = list.get(position);
			if (media.isSelected)
				holder.imageViewTick.setVisibility(View.VISIBLE);
			else
				holder.imageViewTick.setVisibility(View.INVISIBLE);
			holder.imageview.setId(position);
			
			// The thumbnail path is looked up once per item and kept on the media; when none is
			// found, the full image path stands in.
			if (media.thumbnailPath.isEmpty())
			{
				media.thumbnailPath = MediaDAO.getImageMediaThumbnailsPathByID(getActivity(), media._ID);
				if(media.thumbnailPath.isEmpty())
				{
					media.thumbnailPath=media.path;
				}
			}
			Bitmap bmp = null;
			// The cache is keyed by thumbnail path, so items sharing a path share one bitmap.
			if (lThumbMap.get(media.thumbnailPath) != null)
			{
				bmp = lThumbMap.get(media.thumbnailPath);
			}
			else
			{
				// When the full image stands in, its bounds are read first and it is decoded with
				// a sample size for about 150x150, avoiding a full-size decode; real thumbnails
				// are decoded as they are.
				if(media.path.equals(media.thumbnailPath))
				{
					final BitmapFactory.Options opts = new BitmapFactory.Options();
				    opts.inJustDecodeBounds = true;
				    BitmapFactory.decodeFile(media.thumbnailPath, opts);
	
				    // Calculate inSampleSize
				    opts.inSampleSize = Utility.calculateInSampleSize(opts, 150, 150);
				    opts.inJustDecodeBounds = false;
				    bmp =  BitmapFactory.decodeFile(media.thumbnailPath, opts);
				}
				else
				{
					bmp = BitmapFactory.decodeFile(media.thumbnailPath);
				}
				// A failed decode is not cached, so it is retried on the next bind while the
				// placeholder is shown.
				if (bmp != null )
				{
					lThumbMap.put(media.thumbnailPath, bmp);
				}
			}
			if (bmp != null)
			{
				holder.imageview.setImageBitmap(bmp);
			}
			else
			{
				holder.imageview.setImageResource(R.drawable.imagethumb);
			}
			// Tags are set on every bind so that the click listener finds the current item.
			holder.imageViewTick.setTag(media);
			holder.imageview.setTag(holder.imageViewTick);
			holder.id = position;
			return convertView;
		}
	}

	/**
	 * With at least one selected item, the activity finishes with RESULT_OK and the items as the
	 * "wtdmedialist" extra; otherwise a toast is shown and the activity stays open.
	 */
	public void sendSelected()
	{
		slist.clear();
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).isSelected)
			{
				slist.add(list.get(i));
			}
		}
		if (slist.size() > 0)
		{
			Intent data = new Intent();
			data.putParcelableArrayListExtra("wtdmedialist", slist);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
		else{
			Toast.makeText(getActivity(), "Please select atleast 1 file", Toast.LENGTH_SHORT).show();
		}
			
	}
}
