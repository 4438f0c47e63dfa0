/*
 * Shows one chat image full screen, downloading it first when no local copy exists, then decoding
 * it at a size reduced to fit the display. onCreate works out the local file; an existing file is
 * shown at once. Otherwise the thumbnail is shown while an AsyncTask fetches the file, and on
 * success the image is shown and registered with the media store. The imageFile and isDownloadNew
 * fields link these steps to onBackPressed. That method returns the new local path to the caller
 * only when a download finished.
 */
package com.mivolia.classified;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mivolia.classified.util.BuzzAppImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FullImageActivity extends BaseActivity {
	private static final String TAG = FullImageActivity.class.getSimpleName();
	private String pathName;
	private String chatID;
	private Bitmap bitmap;
	private BuzzAppImageLoader iLoader;
	private ImageView imageView;
	/**
	 * Set only in onPostExecute after a successful download.
	 */
	private boolean isDownloadNew;
	private ProgressBar progressBar;
	/**
	 * The local file that is shown. It is either the passed path itself or a file in the media
	 * directory that the download writes into.
	 */
	private File imageFile;
	private boolean isGroup=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullimage);
		
		progressBar = (ProgressBar) findViewById(R.id.progress);
		imageView = (ImageView) findViewById(R.id.imageView);
		 
		iLoader = new BuzzAppImageLoader(getContext());
		iLoader.stub_id = R.drawable.album_thumb;
		
		Bundle extra = getIntent().getExtras();
		pathName = extra.getString("path");
		String thumbPath = extra.getString("thumbPath");
		chatID = extra.getString("chatID");
		String type="";
		if(extra.containsKey("type")){
			type = extra.getString("type");
		}
		
		String media = "";
		// A missing or "downloaded" type uses "/media/images"; any other non-empty type uses
		// "/media/images/sent".
		if (!type.isEmpty() && !type.equals("downloaded")) { // coming from sender end
			media = "/media/images/sent";
		} else {
			media = "/media/images";
		}

		// determine the main files directory
		File filesDir = null;
		// With external storage mounted, files go under a folder named after the app; otherwise
		// they go in the app cache directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // we can write on sd card
			filesDir = new File(
					Environment.getExternalStorageDirectory().getAbsolutePath(),
					getString(R.string.app_name));
		} else {
			filesDir = new File(getCacheDir().getAbsolutePath());
		}

		File directory = new File(filesDir, media);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		
		// The path must contain a dot. The extension keeps the dot, so "a/b.jpg" gives ".jpg",
		// which is reused for any local file name.
		int index = pathName.lastIndexOf(".");
		String ext = pathName.substring(index);
		
		
		// For group chats an http path maps to a file named from the URL's hashCode. The same URL
		// therefore finds the same cached file on a later open.
		if (getIntent().getExtras().containsKey("isGroup")) {
			isGroup = getIntent().getExtras().getBoolean("isGroup");
				if(pathName.startsWith("http")){
					String filename = String.valueOf(pathName.hashCode())+ext;
					imageFile = new File(directory.getAbsolutePath(), filename);
				} else{
					imageFile = new File(pathName);
				}
		} else {
			imageFile = new File(pathName);
		}

		if (imageFile.exists()) {
			progressBar.setVisibility(View.GONE);

			try {
				showImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The thumbnail fills the view until the download replaces it.
			iLoader.DisplayImage(thumbPath, imageView);
			if (isGroup) {
				String filename = String.valueOf(pathName.hashCode())+ext;
				imageFile = new File(directory.getAbsolutePath(), filename);
			} else {
				// Non-group downloads get a fresh name from the current time in
				// "IMG-yyyyMMdd-hhmmss" form, plus the extension.
				Calendar c = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-hhmmss");
				String filename = "IMG-"
						+ sdf.format(c.getTime())+ext;
				imageFile = new File(directory.getAbsolutePath(), filename);
			}
			downloadFile(pathName);

		}

	}
	
	@Override
	public void onBackPressed() {
		if(isDownloadNew){
			Intent data = new Intent();
			data.putExtra("path", imageFile.getAbsolutePath());
			data.putExtra("original", pathName);
			data.putExtra("chatID", chatID);
			// The caller gets the local path, original path and chat id only after a successful
			// download.
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if(bitmap!=null){
				bitmap.recycle();
				bitmap=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	@SuppressLint("NewApi")
	private void showImage() throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// load the bitmap once to read its size
		bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width;
		int height;
		display.getSize(size);
		width = size.x;
		height = size.y;

		// Get the dimensions of the bitmap

		int width_tmp = bitmap.getWidth(), height_tmp = bitmap.getHeight();
		int scale = 1;

		// Halves both sides until either falls below the display. Example: a 4000x3000 image on a
		// 1080x1920 screen gives 2000x1500 after one halving, 1500 < 1920, so scale is 2.
		while (true) {
			if (width_tmp < width || height_tmp < height)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		bitmap.recycle();
		bitmap = null;

		// Decode bitmap with inSampleSize set
		opts.inSampleSize = scale;
		// The decoded image is copied into a mutable RGB_565 bitmap, which uses two bytes per
		// pixel.
		bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts).copy(
				Bitmap.Config.RGB_565, true);

		imageView.setImageBitmap(bitmap);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}
	
	private void downloadFile(final String pathName){
		
		new AsyncTask<Void, Void, String>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(progressBar!=null & progressBar.getVisibility()==View.GONE){
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String result=null;
				try {
					// createNewFile returns false when the file already exists. That case is
					// reported as "Unable to create new file" without downloading.
					if(imageFile.createNewFile()){
						URL imageUrl = new URL(pathName);
						URLConnection ucon = imageUrl.openConnection();
			            InputStream inputStream = null;
		                HttpURLConnection httpConn = (HttpURLConnection) ucon;
		                httpConn.setRequestMethod("GET");
		                httpConn.connect();
		                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		                      inputStream = httpConn.getInputStream();
		                }
		                FileOutputStream fos =new FileOutputStream(imageFile);
			            // Reads the response in chunks of up to 1 MiB.
			            int size = 1024*1024;
		                byte[] buf = new byte[size] ;
		    			int byteRead=0;
		    			try {
		    				while ((byteRead=inputStream.read(buf)) != -1)
		    				{
		    					fos.write(buf,0,byteRead);
		    				}
		    			} finally {
		    				fos.close();
		    				if (inputStream != null)
		    					inputStream.close();
		    				httpConn.disconnect();
		    			}

		    			if(imageFile.exists()){
		    				Log.i("FD", "download path "+ imageFile.getAbsolutePath());
		    				// An empty string signals success; null or any message means failure
		    				// in onPostExecute.
		    				return "";
		    			}
					} else{
						result = "Unable to create new file";
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Removes the partly written file, so a later attempt can create it again.
					imageFile.delete();
					result = e.getMessage();
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(progressBar!=null & progressBar.getVisibility()==View.VISIBLE){
					progressBar.setVisibility(View.GONE);
				}
				// Success requires a non-null, empty result. It marks the download as new so
				// onBackPressed returns the path, then shows the full image.
				if(imageView!=null &  (result!=null && (result.isEmpty()))){
					isDownloadNew=true;
					try {
						showImage();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					   // notify media scanner about the new file so that it is immediately available to the user.
			         ContentValues values = new ContentValues(4);
			         long current = System.currentTimeMillis();
			         values.put(MediaStore.Audio.Media.TITLE, imageFile.getName());
			         values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
			         values.put(MediaStore.Audio.Media.MIME_TYPE, "image/*");
			         values.put(MediaStore.Audio.Media.DATA, imageFile.getAbsolutePath());
			         ContentResolver contentResolver = getContentResolver();

			         Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			         Uri newUri = contentResolver.insert(base, values);

			         sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));

				} else{
					// Failure messages appear as a long toast; a null result shows nothing.
					if(result!=null)
					Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
				}
			}
			
		}.execute();
		
		
		
	}
	


	
  private FullImageActivity getContext() {
		return FullImageActivity.this;
	}
	
}
