/*
 * Pages a list of photos in a ViewPager, one zoomable image per page. instantiateItem inflates a
 * page, chooses where the image comes from using displayFrom and the photo path, and adds the page
 * to the pager. destroyItem removes pages, and isViewFromObject matches them by identity, so the
 * page view itself serves as the page key. Remote paths go to the image loader. Local files are
 * decoded at reduced size and kept in an in-memory LRU cache keyed by path, which outlives the
 * pages being destroyed and recreated.
 */
package com.mivolia.classified.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivolia.classified.R;
import com.mivolia.classified.customviews.TouchImageView;
import com.mivolia.classified.models.Photo;
import com.mivolia.classified.util.BuzzAppImageLoader;
import com.mivolia.classified.util.Utility;

import java.util.ArrayList;

public class PhotoPreviewAdapter extends PagerAdapter {

	private static final String TAG = PhotoPreviewAdapter.class
			.getSimpleName();
	private Activity activity;
	private ArrayList<Photo> list = new ArrayList<Photo>();
	private LayoutInflater inflater;
	private BuzzAppImageLoader iLoader;
	private String displayFrom = "server";
	/**
	 * Holds the bitmaps decoded from local files, keyed by file path, sized by
	 * Utility.cacheSize().
	 */
	private LruCache<String, Bitmap> lThumbMap;

	public PhotoPreviewAdapter(Activity a, ArrayList<Photo> list) {
		iLoader = new BuzzAppImageLoader(a);
		iLoader.stub_id = R.drawable.album_thumb;
		inflater = LayoutInflater.from(a);
		this.list = list;
		lThumbMap = new LruCache<String, Bitmap>(Utility.cacheSize());
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public void startUpdate(View container) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object instantiateItem(View collection, int position) {
		View v = inflater.inflate(R.layout.custom_imageview, null);
		final ProgressBar progressBar = (ProgressBar) v
				.findViewById(R.id.progress);
		TouchImageView imgDisplay = (TouchImageView) v
				.findViewById(R.id.imgDisplay);
		imgDisplay.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		Photo photo = list.get(position);
		// With the default "server", every path goes to the loader. Any other value sends only
		// paths starting with "http" there and treats the rest as local files.
		if (displayFrom.equals("server")) {
			iLoader.DisplayImage(photo.imagePath, imgDisplay, progressBar);
		} else if (photo.imagePath.startsWith("http")) {
			iLoader.DisplayImage(photo.imagePath, imgDisplay, progressBar);
		} else {
			// Local file: decode a downsampled copy and cache it
			progressBar.setVisibility(View.GONE);
			if (lThumbMap.get(photo.imagePath) != null) {
				Bitmap bmp = lThumbMap
						.get(photo.imagePath);
				imgDisplay.setImageBitmap(bmp);
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This first pass reads only the image dimensions into opts (decodeFile returns
				// null and no pixels are loaded), so the sample size can be chosen against a 500
				// by 500 target.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photo.imagePath, opts);
				// Example: if the helper returns 4, a 2000 by 1500 file decodes at 500 by 375.
				opts.inSampleSize = Utility.calculateInSampleSize(opts, 500,
						500);
				opts.inJustDecodeBounds = false;
				try {
					// If the file can't be decoded, decodeFile returns null, copy throws, and the
					// catch shows the placeholder instead. The RGB_565 copy uses two bytes per
					// pixel.
					Bitmap bmp = BitmapFactory.decodeFile(photo.imagePath,
							opts).copy(Bitmap.Config.RGB_565, true);
					imgDisplay.setImageBitmap(bmp);
					lThumbMap.put(photo.imagePath, bmp);
				} catch (Exception e) {
					e.printStackTrace();
					imgDisplay.setImageResource(R.drawable.album_thumb);
				}

			}
		}
		((ViewPager) collection).addView(v, 0);

		return v;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public Parcelable saveState() {
		// Returning null saves no pager state, so after a restore the pages are rebuilt from the
		// list alone.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public void finishUpdate(View container) {
	}

	/**
	 * Takes effect only for pages instantiated afterwards; pages already built keep the source
	 * they were given.
	 */
	public void setDisplayFrom(String displayFrom) {
		this.displayFrom = displayFrom;
	}

}
