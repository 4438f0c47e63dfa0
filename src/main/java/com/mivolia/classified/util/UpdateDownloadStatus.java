/*
 * Asks the server, through a GET built from a chat message id and a storage location, where a chat
 * message's media file lives. The outcome goes to an OnUpdateDownloadStatusListener. On success,
 * parseJson stores the returned file path and storage location in fields and returns an empty
 * string. onPostExecute reads those fields on the UI thread, so doInBackground must set them
 * first. Any non-empty result is an error text: the server's message, "Invalid response", or a
 * localized string chosen by exception type.
 */
package com.mivolia.classified.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mivolia.classified.R;
import com.mivolia.classified.listeners.OnUpdateDownloadStatusListener;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDownloadStatus extends AsyncTask<Void, Void, String> {

	private static final String TAG = UpdateDownloadStatus.class.getSimpleName();
	
	private OnUpdateDownloadStatusListener callback;
	private String serverChatID;
	private String storageType;
	/**
	 * An opaque caller value that is handed back unchanged on success.
	 */
	private Object object;
	private Context context;
	/**
	 * Filled only by a successful parseJson and read in onPostExecute.
	 */
	private String path;

	public UpdateDownloadStatus(Context context, String serverChatID,
			String storageType, OnUpdateDownloadStatusListener callback,
			Object object) {

		this.context = context;
		this.serverChatID = serverChatID;
		this.storageType = storageType;
		this.callback = callback;
		this.object = object;
	}

	@Override
	protected String doInBackground(Void... params) {
		String msg = null;
		String url = "http://api.example/classifieds/API/api_download_chat_media.php?Chat_Msg_ID="
				+ this.serverChatID + "&Storage_Location=" + this.storageType;
		HttpCalls requests = new HttpCalls();
		try {
			requests.onGetExecute(url);
			msg = parseJson(requests.contents);
		} catch (JSONException e) {
			msg = context.getString(R.string.json_parsing_error);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			msg = context.getString(R.string.clientprotocol_error);
			e.printStackTrace();
		} catch (IOException e) {
			msg = context.getString(R.string.io_error);
			e.printStackTrace();
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// The empty string is the success signal. On success the callback receives the parsed path
		// and the storage type. Any other text goes to onUpdateStatusFail.
		if (result != null && result.isEmpty())
			callback.onUpdateStatusSuccess(serverChatID, path, storageType,
					object);
		else if(result == null)
			callback.onUpdateStatusFail("Something happen wrong");
		else
			callback.onUpdateStatusFail(result);
	}

	private String parseJson(String response) throws JSONException {

		Log.e(TAG, "resp " + response);

		JSONObject json = new JSONObject(response);
		String msg = "";
		// A status match here ignores case, so "OK" also counts as success.
		if (json.getString("status").equalsIgnoreCase("ok")) {
			path = json.getString("Media_File");
			// The storage type the server reports replaces the one requested, and that replacement
			// is what the success callback receives.
			storageType = json.getString("Storage_Location");
			msg = "";
		} else {
			if (json.has("message")) {
				msg = json.getString("message");
			} else {
				msg = "Invalid response";
			}
		}
		return msg;
	}
}
