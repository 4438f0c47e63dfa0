/*
 * Downloads files on a pool of five worker threads and writes each response body to a given file
 * while advancing a ProgressBar. It then reports the outcome to an OnDownloadListener on the UI
 * thread. queueFile bundles the request into a DownloadToLoad, submits a DownloadLoader, and
 * records the returned Future under the URL so abort can cancel it. BitmapDisplayer delivers the
 * callback and then drops that URL's entry. The ProgressBar's context must be an Activity, because
 * the result is posted through it.
 */
package com.mivolia.classified.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;

import com.mivolia.classified.listeners.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadManager {

	private static final String TAG = DownloadLoader.class.getSimpleName();

	private ExecutorService executorService;
	private OnDownloadListener callback;
	/**
	 * Unfinished downloads keyed by URL. Queuing the same URL twice replaces the earlier Future
	 * here, so abort then reaches only the latest one.
	 */
	private HashMap<String, Future<?>> queue = new HashMap<String, Future<?>>();

	public DownloadManager(Context context, OnDownloadListener callback) {
		// At most five downloads run at once; further submissions wait in the executor's own queue
		// until a thread frees up.
		executorService = Executors.newFixedThreadPool(5);
		this.callback = callback;
	}

	public void queueFile(ProgressBar progressBar, Object object, File file,
			String url) {
		DownloadToLoad p = new DownloadToLoad(progressBar, object, file, url);

		DownloadLoader d = new DownloadLoader(p);
		Future<?> future = executorService.submit(d);

		// Keyed by URL rather than by file, so abort and BitmapDisplayer must use the exact same
		// URL string.
		queue.put(url, future);
	}

	/**
	 * cancel(true) stops a queued task from starting or interrupts a running one; the entry is
	 * removed right away instead of waiting for BitmapDisplayer.
	 */
	public void abort(String key) {
		if (queue.containsKey(key)) {
			queue.get(key).cancel(true);
			queue.remove(key);
		}
	}

	class DownloadLoader implements Runnable {

		private DownloadToLoad downloadToLoad = null;
		private boolean isComplete;
		private String message;
		private FileOutputStream fileOutput = null;
		private HttpURLConnection urlConnection = null;
		private InputStream inputStream = null;

		DownloadLoader(DownloadToLoad downloadToLoad) {
			this.downloadToLoad = downloadToLoad;
		}

		/**
		 * Streams the URL into the file in 1 KB chunks, moving the progress bar after each chunk,
		 * then decides success and posts the result to the UI thread.
		 */
		public void run() {

			try {
				URL url = new URL(downloadToLoad.url);
				urlConnection = (HttpURLConnection) url.openConnection();
				downloadToLoad.file.createNewFile();

				urlConnection.connect();

				fileOutput = new FileOutputStream(downloadToLoad.file);

				inputStream = urlConnection.getInputStream();

				int totalSize = urlConnection.getContentLength();
				int downloadedSize = 0;

				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				downloadToLoad.progressBar.setMax(totalSize);

				// read returns -1 at end of stream; with a 1024-byte buffer it does not return 0,
				// so the loop ends only at end of stream.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;

					downloadToLoad.progressBar.setProgress(downloadedSize);
				}

				// Success when the length is unknown (-1) or the bytes on disk match it; for
				// example, a reported 2048 with 2048 written succeeds, but 1500 written fails.
				if (totalSize == -1 || totalSize == downloadToLoad.file.length()) {
					isComplete = true;
					message = "Download complete";
				} else {
					isComplete = false;
					message = "Download failed";
				}

			} catch (Exception e) {
				e.printStackTrace();
				isComplete = false;
				message = "Download failed";
			} finally {
				try {
					if (fileOutput != null) {
						fileOutput.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			BitmapDisplayer bd = new BitmapDisplayer(downloadToLoad, isComplete,
					message);
			// Outside the try, so if the context is not an Activity the cast throws out of run and
			// no callback is delivered.
			Activity a = (Activity) downloadToLoad.progressBar.getContext();
			a.runOnUiThread(bd);
		}
	}

	private class DownloadToLoad {
		private File file;
		private ProgressBar progressBar;
		private Object object;
		private String url;

		public DownloadToLoad(ProgressBar p, Object object, File file,
				String url) {
			this.file = file;
			this.progressBar = p;
			this.object = object;
			this.url = url;
		}
	}

	/**
	 * Runs on the UI thread: it calls exactly one listener method and then forgets the URL, so the
	 * map holds only downloads still pending.
	 */
	private class BitmapDisplayer implements Runnable {
		private File file;
		private ProgressBar progressBar;
		private boolean isComplete;
		private String message = "";
		private Object object;
		private String url = "";

		public BitmapDisplayer(DownloadToLoad downloadToLoad, boolean isComplete,
				String message) {
			this.isComplete = isComplete;
			this.progressBar = downloadToLoad.progressBar;
			this.message = message;
			this.file = downloadToLoad.file;
			this.object = downloadToLoad.object;
			this.url = downloadToLoad.url;
		}

		public void run() {
			if (isComplete) {
				callback.onDownloadCompleted(object, file);
			} else {
				callback.onDownloadFailed(object, message);
			}

			if (queue.containsKey(url)) {
				queue.remove(url);
			}
		}
	}
}
