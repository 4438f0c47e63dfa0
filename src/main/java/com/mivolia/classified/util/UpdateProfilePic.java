/*
 * Uploads a profile picture as a multipart POST, together with the user id from the default
 * SharedPreferences, while a progress dialog is shown. onPreExecute shows the dialog.
 * doInBackground posts the form, parses the JSON reply and saves any returned Profile_Picture
 * under "imagepath" in preferences. onPostExecute dismisses the dialog and calls onSuccess or
 * onFailure. Only the result "success" counts as success. Every other value, such as "fail",
 * "Invalid response" or a localized error string, goes to onFailure.
 */
package com.mivolia.classified.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.classified.R;
import com.mivolia.classified.listeners.OnUpdateProfilePicture;

import java.io.File;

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

public class UpdateProfilePic extends AsyncTask<HttpResponse, Integer, String> {

	private ProgressDialog pDialog;

	private SharedPreferences pref;
	private String path;

	private OnUpdateProfilePicture callback;

	private Context context;

	public UpdateProfilePic(Context context, String path,
			final OnUpdateProfilePicture callback) {

		this.context = context;

		pref = PreferenceManager.getDefaultSharedPreferences(context);
		this.callback = callback;
		this.path = path;
	}

	@Override
	protected void onPreExecute() {

		// Runs on the UI thread before the upload starts, so context must be one that can display
		// a dialog.
		pDialog = ProgressDialog.show(context, "", "Updating profile picture");
	}

	@Override
	protected String doInBackground(HttpResponse... params) {

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost("http://api.example/classifieds/API/api_update_picture.php");
		String msg = null;

		try {
			// The progress listener is empty, so transferred byte counts are ignored.
			CustomMultiPartEntity entity = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
						}
					});

			//Profile Pic
			if (!this.path.equals(""))
				entity.addPart("Photo", new FileBody(new File(this.path)));

			//User ID
			entity.addPart("User_ID", new StringBody("" + pref.getInt("user_id", 0)));
			// When path is empty, no Photo part is added and only User_ID is sent. A missing
			// user_id preference sends "0".
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			String json = EntityUtils.toString(response.getEntity());

			L.v("profile pic" + json);
			msg = extractJsonResponse(json);

		} catch (Exception e) {
			e.printStackTrace();
			// Every exception type lands here. JSONException maps to the parsing message, and all
			// others map to the I/O message, including network errors and an unreadable photo
			// file.
			msg = context.getString(e instanceof JSONException ? R.string.json_parsing_error : R.string.io_error);
		} finally {
			// The connection manager is shut down in both the success and the exception case.
			httpClient.getConnectionManager().shutdown();
		}
		return msg;
	}

	private String extractJsonResponse(String response) throws JSONException {

		JSONObject json = new JSONObject(response);
		String msg = "";
		if (json.getString("status").equalsIgnoreCase("ok")) {

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = pref.edit();

			if (json.has("Profile_Picture"))
				edit.putString("imagepath",
						json.getString("Profile_Picture"));

			// The commit runs on the background thread and happens even when no Profile_Picture
			// key came back.
			edit.commit();
			msg = "success";
		} else {
			// Statuses other than ok or fail, matched ignoring case, give "Invalid response". A
			// body without any "status" key throws instead and ends in the parsing-error message.
			if (json.getString("status").equalsIgnoreCase("fail")) {
				msg = "fail";
			} else {
				msg = "Invalid response";
			}
		}

		return msg;
	}

	@Override
	protected void onPostExecute(String msg) {
		super.onPostExecute(msg);

		// The dialog is dismissed before any callback, and the field is cleared so it is not
		// reused.
		if (pDialog != null)
			pDialog.dismiss();
		pDialog = null;

		if (msg != null) {
			if (msg.equals("success")) {
				callback.onSuccess("success");
			} else {
				callback.onFailure(msg);
			}
		} else {
			callback.onFailure(msg);
		}
	}

}
