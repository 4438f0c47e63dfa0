/*
 * Marks a chat message as read on the server. Each intent that arrives with EXTRA_MESSAGE_ID leads
 * to a GET request carrying that id, and the response is only logged. onHandleIntent hands the
 * request to an AsyncTask.
 */
package com.mivolia.classified;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ChatStatusUpdateService extends IntentService {

	/**
	 * Keys a caller uses to build the intent: the action string, and the extra that holds the
	 * message id.
	 */
	public static final String ACTION_SET_READ_MSG = "com.mivolia.buzzapp.action.FOO";

	public static final String EXTRA_MESSAGE_ID = "com.mivolia.buzzapp.extra.PARAM1";

	/**
	 * The name given to the IntentService worker thread.
	 */
	public ChatStatusUpdateService() {
		super("ChatStatusUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is skipped, so no request is sent.
		if (intent != null) {
			intent.getAction();
			final String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
			handleActionSetReadMsg(messageId);
		}
	}

	/**
	 * Marks the given message as read on the server in the background.
	 */
	private void handleActionSetReadMsg(final String messageId) {
		// The task returns the exception message if the request fails and null if it succeeds.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String errorMsg = null;
				HttpCalls request = new HttpCalls();
				// The id is appended as it is, so a missing extra is sent as the text "null".
				String address = "http://chat-server.example/classifieds/API/setMessageReadStatus.php?Message_ID=" + messageId;
				try {
					request.onGetExecute(address);
					onParseJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				return errorMsg;
			}
			
			private void onParseJson(String response) {
				Log.i("ReadServcie", response);
			}
		}.execute();
	}

}
