/*
 * Sends one chat message to the server off the UI thread and reports the outcome to an
 * OnChatTextSent listener. doInBackground passes the SingleChat to HttpCalls and parses the JSON
 * left in its contents field. The result is either "sent" or an error text. onPostExecute then
 * runs on the UI thread, sets the message's mediaStatus and calls the success or failure method.
 */
package com.mivolia.classified.util;

import android.content.Context;
import android.os.AsyncTask;

import com.mivolia.classified.listeners.OnChatTextSent;
import com.mivolia.classified.models.SingleChat;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SendLocationTextMessage extends AsyncTask<Void, Void, String> {

	private OnChatTextSent callback;
	private SingleChat chatMsg;
	
	public SendLocationTextMessage(Context context,SingleChat msg, OnChatTextSent callback) {
		this.callback = callback;
		this.chatMsg = msg;
	}
	
	@Override
	protected String doInBackground(Void... params) {

		String msg = null;
		HttpCalls requests = new HttpCalls();
		try {
			requests.onSendSingleMessage(chatMsg);
			// A network or parse exception is caught below, and its message becomes the result,
			// which onPostExecute treats as a failure.
			msg = onParseJson(requests.contents);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			msg = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			msg = e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			msg = e.getMessage();
		}
		return msg;
	}

	private String onParseJson(String response) throws JSONException {
		
		JSONObject json = new JSONObject(response);
		String msg = "";
		// The status match is case-sensitive. On "ok", the server's id is written into the shared
		// SingleChat before the callback receives it.
		if (json.getString("status").equals("ok")) {
			chatMsg.id = json.getString("Chat_Msg_ID");
			msg = "sent";
		} else {
			if (json.has("message"))
				msg = json.getString("message");
			else
				msg = "Invalid response";
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Only the exact text "sent" counts as success. A null result, from an exception without a
		// message, reaches the listener as "null" through the string concatenation below.
		if (result != null && result.equals("sent")) {
			chatMsg.mediaStatus = result;
			callback.onChatTextSent(chatMsg);
		} else {
			chatMsg.mediaStatus = "send";
			callback.onTextSendFailure(chatMsg,""+result);
		}
	}
}
