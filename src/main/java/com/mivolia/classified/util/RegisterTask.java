/*
 * Registers a new account by sending a multipart POST to the URL the caller supplies, with the
 * user's details and an optional photo, behind a progress dialog. On an "ok" reply it copies the
 * server-assigned id, confirm code and any picture paths or status into the Users object. It then
 * stores them with Utility.storeLoginDetails. doInBackground returns "success" or an error text,
 * and onPostExecute sends that to the listener.
 */
package com.mivolia.classified.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.classified.R;
import com.mivolia.classified.listeners.OnRegisterListener;
import com.mivolia.classified.models.Users;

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

public class RegisterTask extends AsyncTask<HttpResponse, Integer, String>{
	
	private Context context;
	private ProgressDialog pDialog;
	private Users user;
	private String urlStr;
	private OnRegisterListener callback;
	
	public RegisterTask(Context context, String urlServer, Users user, OnRegisterListener callback) {
		this.context = context;
		this.user = user;
		this.urlStr = urlServer;
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		pDialog = ProgressDialog.show(context, "","Creating your account please wait...");
	}
	
	@Override
	protected String doInBackground(HttpResponse... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(urlStr);
		
		try {
			
			// The progress listener is empty, so upload progress is not reported anywhere.
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
						}
					});

			// The photo part is sent only when imagePath is non-empty; a null imagePath throws
			// here and is reported as the I/O error message.
			if (!user.imagePath.equals("")) {
				multipartContent.addPart("Photo",new FileBody(new File(user.imagePath)));
			}
			multipartContent.addPart("User_Name", new StringBody(
					user.username));
			multipartContent.addPart("User_Email", new StringBody(
					user.email));
			multipartContent.addPart("User_Password", new StringBody(
					user.password));
			multipartContent.addPart("Name", new StringBody(user.fullName));

			multipartContent.addPart("MobileNo", new StringBody(
					user.phone));

			multipartContent.addPart("Anchor_Username", new StringBody(
					user.anchor_id));

			multipartContent.addPart("Country_ID", new StringBody(
					user.countries.ID));
			multipartContent.addPart("State_ID", new StringBody(
					user.state.ID));

			// "f" marks a Facebook registration and "o" any other.
			multipartContent.addPart("Register_Type", new StringBody(
					user.isFacebookUser ? "f" : "o"));
			
			// Replacing null with "" means Facebook_Id is always sent, and the change persists in
			// the caller's Users object.
			if (user._FBID == null)
				user._FBID = "";
			
			multipartContent.addPart("Facebook_Id", new StringBody(
					user._FBID));
			
			httpPost.setEntity(multipartContent);
		
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			String serverResponse = EntityUtils.toString(response.getEntity());
			
			return extractJsonResponse(serverResponse);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including non-I/O runtime errors, becomes the I/O error message unless
			// it is a JSONException.
			return context.getString(e instanceof JSONException ? R.string.json_parsing_error : R.string.io_error);
		} finally {
			// Runs after the return value is computed, on success and on failure alike.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Unlike PurchasePackTask, status is compared ignoring case. On "ok" the user is updated and
	 * saved before "success" is returned, so the stored login details already hold the new id when
	 * the listener runs.
	 */
	private String extractJsonResponse(String serverResponse) throws JSONException {
		String msg = "";
		JSONObject json = new JSONObject(serverResponse);
		
		if (json.getString("status").equalsIgnoreCase("ok")) {
			user._ID = json.getInt("User_ID");
			user.isVerified = false;
			user.confirmCode = json.getString("Confirm_Code");
			
			if (json.has("Profile_Picture")) {
				// The server's picture path overwrites the local file path that was just uploaded.
				user.imagePath = json.getString("Profile_Picture");
			}
			if (json.has("Profile_Picture_Thumb")) {
				user.imageThumbPath = json.getString("Profile_Picture_Thumb");
			}
			if (json.has("Status")) {
				user.status = json.getString("Status");
			}

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

			Utility.storeLoginDetails(user, pref);

			msg = "success";
		} else if (json.getString("status").equalsIgnoreCase("fail") && json.has("message")) {
			msg = json.getString("message");
		} else {
			msg = "Invalid response";
		}
		
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if (pDialog != null) {
			pDialog.dismiss();
		}
		pDialog = null;
		
		if (result != null) {
			// Only the exact text "success" counts as registered; every other text is shown to the
			// listener as the failure reason.
			if(result.equals("success")) {
				callback.onRegistered();
			} else {
				callback.onFailure(result);
			}
		} else {
			callback.onFailure(result);
		}
	}
}
