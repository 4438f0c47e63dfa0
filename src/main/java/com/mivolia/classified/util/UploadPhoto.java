/*
 * Uploads photos to an album in one multipart POST while a progress dialog is shown, then tells an
 * OnPhotoUploadListener how it went. One constructor takes a list of gallery items; the other
 * takes a single Photo, and only one of the two sources is set per instance. doInBackground sends
 * every file plus the album id, and extractJsonResponse keeps the reply's "Photos" text for the
 * success callback. Any exception during the request returns "Error", which onPostExecute reports
 * through onFailed after closing the dialog.
 */
package com.mivolia.classified.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mivolia.classified.listeners.OnPhotoUploadListener;
import com.mivolia.classified.models.Photo;
import com.brimerix.customgallery.util.model.WTDMedia;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhoto extends AsyncTask<HttpResponse, Integer, String> {

	private ProgressDialog pDialog;
	/**
	 * pathList holds the reply's "Photos" value as text; it is filled only on an "ok" status.
	 */
	private String urlStr, pathList;
	private String albumID;

	private Context context;
	private OnPhotoUploadListener callback;
	/**
	 * Set only by the list constructor; photo is set only by the single-photo constructor.
	 */
	private List<WTDMedia> photoList;
	private Photo photo;

	public UploadPhoto(Context context, String albumID, List<WTDMedia> photoList,
			OnPhotoUploadListener callback) {
		this.context = context;
		this.callback = callback;
		this.albumID = albumID;

		urlStr = "https://chat-service.example/classifieds/API/api_upload_album_photo.php";
		this.photoList = photoList;
	}

	public UploadPhoto(Context context, String albumID, Photo photo,
			OnPhotoUploadListener callback) {
		this.context = context;
		this.callback = callback;
		this.albumID = albumID;

		this.photo = photo;
		urlStr = "https://chat-service.example/classifieds/API/api_upload_album_photo.php";

	}

	protected void onPreExecute() {
		// Shown on the main thread before doInBackground starts; onPostExecute dismisses it.
		pDialog = ProgressDialog.show(context, "", "Uploading photo...");
	}

	@Override
	protected String doInBackground(HttpResponse... params) {

		HttpClient httpClient = new DefaultHttpClient();

		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(urlStr);

		try {
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
						}
					});

			if (photoList != null) {
				// j runs one ahead of i, so three items become parts Photo_1, Photo_2 and Photo_3.
				for (int i = 0, j = 1; i < photoList.size(); i++, j++) {

					Log.e("path", "path " + photoList.get(i).path);
					multipartContent.addPart("Photo_" + j, new FileBody(
							new File(photoList.get(i).path)));
				}
			} else if (photo != null && !photo.imagePath.equals("")) {
				multipartContent.addPart("Photo_1",
						new FileBody(new File(photo.imagePath)));
			}

			multipartContent.addPart("Album_ID", new StringBody(albumID));
			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost, httpContext);

			String serverResponse = EntityUtils.toString(response.getEntity());
			// The finally block shuts the client down after this return value is computed.
			return extractJsonResponse(serverResponse);

		} catch (Exception e) {
			// Every failure, whether network, I/O or a bad reply, is reduced to the fixed text
			// "Error", so the server's detail is lost here.
			e.printStackTrace();
			try {
				return "Error";
			} catch (Exception e2) {
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	private String extractJsonResponse(String serverResponse)
			throws JSONException {

		String result;
		Log.e("Uploadphoto", "resp " + serverResponse);
		JSONObject json = new JSONObject(serverResponse);

		// Case-insensitive. A missing "status" or "Photos" key throws JSONException, which
		// doInBackground turns into "Error".
		if (json.getString("status").equalsIgnoreCase("ok")) {

			pathList = json.getString("Photos");

			result = "success";

		} else if (json.getString("status").equalsIgnoreCase("fail")
				&& json.has("message")) {
			result = json.getString("message");
		} else {
			// Returned for any other status, and for "fail" without a "message".
			result = "Invalid response";
		}
		return result;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		// The dialog is closed before the callback runs, so the listener can start new UI without
		// it still showing.
		if (pDialog != null)
			pDialog.dismiss();
		pDialog = null;

		// Any result other than "success", including the server's message or "Error", goes to
		// onFailed unchanged.
		if (result != null) {
			if (result.equals("success")) {
				callback.onUploadedPhoto("Photo uploaded successfully",
						pathList);

			} else {
				callback.onFailed(result);
			}
		} else
			callback.onFailed(result);

	}
}
