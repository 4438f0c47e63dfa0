package com.mivolia.classified.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivolia.classified.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a picture from a URL or a local file in an ImageView. Pictures are fetched off the main
 * thread into a file cache; stub_id shows while loading and when loading fails.
 */
public class BuzzAppImageLoader {
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	public int stub_id = R.drawable.album_thumb;
	public boolean isSample;

	private final File cacheDir;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public BuzzAppImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, null);
	}

	public void DisplayImage(final String url, final ImageView imageView, final ProgressBar progressBar) {
		imageViews.put(imageView, url);
		final String key = (isSample ? "s:" : "f:") + url;
		Bitmap cached = url == null || url.isEmpty() ? null : memoryCache.get(key);
		if (cached != null) {
			show(imageView, cached, progressBar);
			return;
		}
		imageView.setImageResource(stub_id);
		if (url == null || url.isEmpty()) {
			show(imageView, null, progressBar);
			return;
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		final boolean sample = isSample;
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, sample);
				if (bitmap != null) {
					memoryCache.put(key, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							show(imageView, bitmap, progressBar);
						}
					}
				});
			}
		});
	}

	private void show(ImageView imageView, Bitmap bitmap, ProgressBar progressBar) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(stub_id);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/** The file a URL is cached in; a local path is its own file. */
	public String getImagePathbyURL(String url) {
		if (!url.startsWith("http")) {
			return url;
		}
		return new File(cacheDir, String.valueOf(url.hashCode())).getAbsolutePath();
	}

	private Bitmap load(String url, boolean sample) {
		try {
			File file = new File(getImagePathbyURL(url));
			if (url.startsWith("http") && file.length() == 0) {
				download(url, file);
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if (sample) {
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				opts.inSampleSize = Utility.calculateInSampleSize(opts, 300, 300);
				opts.inJustDecodeBounds = false;
			}
			return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			memoryCache.evictAll();
			return null;
		}
	}

	private void download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setInstanceFollowRedirects(true);
		File part = new File(file.getAbsolutePath() + ".part");
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			part.renameTo(file);
		} finally {
			conn.disconnect();
		}
	}
}
