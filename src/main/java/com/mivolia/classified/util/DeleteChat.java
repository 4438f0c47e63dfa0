package com.mivolia.classified.util;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.classified.R;
import com.mivolia.classified.listeners.OnChatDeleteListener;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/** Deletes the given messages (comma-separated Chat_Msg_IDs) of the logged-in user on the server. */
public class DeleteChat extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final String ids;
	private final OnChatDeleteListener callback;

	public DeleteChat(Context context, String ids, OnChatDeleteListener callback) {
		this.context = context;
		this.ids = ids;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		int userId = PreferenceManager.getDefaultSharedPreferences(context).getInt("user_id", 0);
		String url = "http://chat-server.example/classifieds/API/api_delete_chat_message.php?User_ID=" + userId
				+ "&Chat_Msg_ID=" + ids;
		HttpCalls request = new HttpCalls();
		try {
			request.onGetExecute(url);
			JSONObject json = new JSONObject(request.contents);
			if (json.getString("status").equalsIgnoreCase("ok")) {
				return "";
			}
			return json.has("message") ? json.getString("message") : "Invalid response";
		} catch (ClientProtocolException e) {
			return context.getString(R.string.clientprotocol_error);
		} catch (IOException e) {
			return context.getString(R.string.io_error);
		} catch (JSONException e) {
			return context.getString(R.string.json_parsing_error);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.isEmpty()) {
			callback.onChatDeleted();
		} else {
			callback.onChatDeleteFail(result);
		}
	}
}
