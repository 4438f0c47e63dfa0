/*
 * Handles push intents handed over by GcmBroadcastReceiver, parsing the "Message" extra as JSON
 * and routing it to one of three paths: read receipts, video-call signals or chat messages. Read
 * receipts and call-ending signals become broadcasts. A chat message from the friend whose
 * ChatActivity is open is broadcast straight to it. A message from anyone else first triggers a
 * background user lookup over HTTP, then an inbox-style notification. Unread counts and lists are
 * static, so they carry over between service instances; nothing here lowers unreadCount.
 */
package com.mivolia.classified;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivolia.classified.models.SingleChat;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.HttpCalls;
import com.mivolia.classified.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	private static final int CURRENT_VERSION = Build.VERSION.SDK_INT;
	private static final int LOLLIPOP_VERSION = Build.VERSION_CODES.LOLLIPOP;
	/**
	 * Caps sound rather than lines: a sound is set only while unreadCount is below 11, so
	 * notifications 1 to 10 get one and the eleventh onward does not.
	 */
	private static final int NOTIFICATION_MAX_SIZE = 11;

	static 
	{
		// Load AsyncTask on the main thread so its handler is bound to the main looper
		Handler mainloophandler = new Handler(Looper.getMainLooper());

		// The post is asynchronous, so the class is loaded only when the main looper gets to this
		// runnable, not during static initialization itself.
		mainloophandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Class.forName("android.os.AsyncTask");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static final String TAG = GcmIntentService.class.getSimpleName();

	public static int NOTIFICATION_ID = 1;
	public static int counter = 0;
	/**
	 * Every chat notification uses this one id, so each new notification replaces the previous one
	 * instead of stacking.
	 */
	public static int NOTIFICATION_NEWMSG_ID = 2121;

	private NotificationManager mNotificationManager;
	/**
	 * Loaded lazily in onHandleIntent and read in sendNewMsgNotification for the ringtone and
	 * vibrate settings.
	 */
	private SharedPreferences pref;
	/**
	 * Counts messages notified in the current batch; it also serves as the PendingIntent request
	 * code and the content-info number.
	 */
	public static int unreadCount = 0;

	/**
	 * Parallel to unreadUserList: index i holds the text of the i-th unread message, and
	 * unreadUserList holds its sender's name.
	 */
	public static List<String> unreadList = new ArrayList<String>();
	public static List<String> unreadUserList = new ArrayList<String>();
	/**
	 * Distinct sender ids in the current batch; its size is the number of conversations shown in
	 * the summary.
	 */
	public static List<String> idList = new ArrayList<String>();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		Log.e("msg type", "type "+messageType);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Ignore any message
			 * types that are not handled here.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.i(TAG, extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.i(TAG, extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, messageType);

				String extrasText = extras.toString();
				Log.i(TAG, "Bundle resp " + extrasText);
				// If the "Message" extra is missing or is not JSON, the JSONObject constructor
				// throws and the catch below swallows it.
				String data = extras.getString("Message");

				try {
					JSONObject json = new JSONObject(data);
					// A "Type" key is checked first. The later branches test the whole bundle
					// text, not the JSON. Requiring no "Media_Path" keeps video chat messages,
					// which carry one, out of the call path and in the chat-message branch.
					if (json.has("Type")) {
						if (json.getString("Type").equalsIgnoreCase(
								"read_message")) {
							onChatMessageRead(json);
						}
					} else if (extrasText.contains("Message_Type")
							&& extrasText.contains("video")
							&& !extrasText.contains("Media_Path")) {
						// Throws if the JSON itself lacks "Message_Type" even though the bundle
						// text contained it; the catch below handles that.
						if (json.getString("Message_Type").equalsIgnoreCase(
								"video")) {
							onJsonParseReceiveVideoCall(json);
						}

					} else if (extrasText.contains("status")
							&& extrasText.contains("Receiver_User_ID")
							&& extrasText.contains("Sender_User_ID")) {
						onJsonParseSingleMsg(json);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * getLong also accepts a numeric string, so the server id may arrive quoted; a missing
	 * "Chat_Msg_ID" throws to the caller's catch.
	 */
	private void onChatMessageRead(JSONObject json) throws JSONException,
	Exception {
		long id = json.getLong("Chat_Msg_ID");
		Intent intent = new Intent("action_message_chat_read");
		intent.putExtra("msg_server_id", id);
		sendBroadcast(intent);
	}

	/**
	 * Matches substrings of the "Message" text in this order, so text containing both "calling"
	 * and "busy" starts a call. The no-answer, missed and busy texts, and an IsIncomingCall of "0"
	 * or "1", all send the same finish broadcast; anything else is ignored.
	 */
	private void onJsonParseReceiveVideoCall(JSONObject json)
			throws JSONException {

		String sender = json.getString("Sender_User_ID");

		if (json.getString("Message").contains("calling")) {
			getUserDetails(sender, "calling");

		} else if (json.getString("Message").contains("no answer")) {
			Intent finishintent = new Intent("action_didnot_answer_finish");
			sendBroadcast(finishintent);
		} else if (json.getString("Message").contains("Missed call")) {
			Intent finishintent = new Intent("action_didnot_answer_finish");
			sendBroadcast(finishintent);
		} else if (json.getString("Message").contains("busy")) {
			Intent finishintent = new Intent("action_didnot_answer_finish");
			sendBroadcast(finishintent);
		} else if (json.has("IsIncomingCall")) {
			if (json.getString("IsIncomingCall").equals("0")
					|| json.getString("IsIncomingCall").equals("1")) {
				Intent finishintent = new Intent("action_didnot_answer_finish");
				sendBroadcast(finishintent);
			}
		}

	}

	private void onJsonParseSingleMsg(JSONObject json) throws JSONException,
	Exception {

		SingleChat chatMsg = new SingleChat();
		chatMsg.isMyMsg = false;
		chatMsg.msg = json.getString("Message");
		chatMsg.id = json.getString("Chat_Msg_ID");

		String mediaPath = json.getString("Media_Path");
		chatMsg.messageType = json.getString("Message_Type");

		if (chatMsg.messageType.equalsIgnoreCase("image")) {

			chatMsg.mediaPath = mediaPath + json.getString("Media_File");
			chatMsg.mediaThumbPath = mediaPath
					+ json.getString("Media_File_Thumb");
			// For media types the text is replaced by a label, and that label is what the
			// notification line shows.
			chatMsg.msg = "Image";
			chatMsg.mediaStatus = "download";
			chatMsg.mediaName = json.getString("Media_File_Name");
			chatMsg.mediaSize = json.getLong("Media_File_Size");

		} else if (chatMsg.messageType.equalsIgnoreCase("audio")) {
			chatMsg.mediaPath = mediaPath + json.getString("Media_File");
			chatMsg.msg = "Audio";
			chatMsg.mediaStatus = "download";
			chatMsg.mediaName = json.getString("Media_File_Name");
			chatMsg.mediaSize = json.getLong("Media_File_Size");
			chatMsg.mediaDuration = json.getString("Media_File_Duration");

		} else if (chatMsg.messageType.equalsIgnoreCase("video")) {

			chatMsg.mediaPath = mediaPath + json.getString("Media_File");
			chatMsg.mediaThumbPath = mediaPath
					+ json.getString("Media_File_Thumb");
			chatMsg.msg = "Video";
			chatMsg.mediaStatus = "download";
			chatMsg.mediaName = json.getString("Media_File_Name");
			chatMsg.mediaSize = json.getLong("Media_File_Size");

			if (!json.getString("Media_File_Duration").isEmpty()) {
				chatMsg.mediaDuration = json.getString("Media_File_Duration");
			}

		} else if (chatMsg.messageType.equalsIgnoreCase("other_media")) {

			chatMsg.mediaPath = mediaPath + json.getString("Media_File");
			chatMsg.msg = "File";
			chatMsg.mediaStatus = "download";
			chatMsg.mediaName = json.getString("Media_File_Name");

			// getLong throws on an empty string, so the size is read only when present; for image
			// and audio, size is required.
			if (!json.getString("Media_File_Size").isEmpty()) {
				chatMsg.mediaSize = json.getLong("Media_File_Size");
			}

			if (!json.getString("Media_File_Duration").isEmpty()) {
				chatMsg.mediaDuration = json.getString("Media_File_Duration");
			}

			if (!json.getString("Media_File_Thumb").isEmpty()) {
				chatMsg.mediaThumbPath = mediaPath
						+ json.getString("Media_File_Thumb");
			}

		} else if (chatMsg.messageType.equalsIgnoreCase("location")) {
			chatMsg.location = json.getString("Location");
			chatMsg.placeAddress = json.getString("Place");
			chatMsg.isLocation = true;
		}

		// An empty DateTime falls back to the device clock; otherwise
		// Utility.getUniversalTimestamp converts the server time.
		if (json.getString("DateTime").isEmpty()) {
			chatMsg.msgTime = System.currentTimeMillis();
		} else {
			long timestamp = Utility.getUniversalTimestamp(json
					.getString("DateTime"));
			chatMsg.msgTime = timestamp;
		}

		chatMsg.sender = json.getString("Sender_User_ID");
		chatMsg.receiver = json.getString("Receiver_User_ID");

		// ChatActivity.friendID is static; when it matches the sender, the open chat receives the
		// message directly and no notification is made.
		if (chatMsg.sender.equals(ChatActivity.friendID)) {
			Intent intentRecMsg = new Intent("action_chat_single_msg_receive");
			intentRecMsg.putExtra("chat_msg_id", chatMsg.id);
			intentRecMsg.putExtra("chat_msg", chatMsg);
			sendBroadcast(intentRecMsg);

		} else {
			getUserDetails(chatMsg.sender, chatMsg);

		}
		Log.e(TAG, "json " + json.toString());
	}

	/**
	 * onPreExecute runs on the thread that calls execute, here the service worker thread.
	 * doInBackground runs on the task's pool, and onPostExecute runs on the main thread set up by
	 * the static block.
	 */
	private void getUserDetails(final String sender, final SingleChat chatMsg) {

		new AsyncTask<Void, Void, String>() {
			private Users friendUser;
			private SharedPreferences pref;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				pref = PreferenceManager.getDefaultSharedPreferences(GcmIntentService.this);
			}

			@Override
			protected String doInBackground(Void... params) {

				// An unset user id is sent as 0; the sender id is URL-encoded because it comes
				// from push data.
				String url = "http://api.example/classifieds/API/api_list_user.php?User_ID="
						+ pref.getInt("user_id", 0)
						+ "&Receiver_User_ID=" + Uri.encode(sender);
				HttpCalls request = new HttpCalls();

				String status;
				try {
					request.onGetExecute(url);
					// The response body is read from request.contents after onGetExecute returns.
					status = extractJson(request.contents);

				} catch (ClientProtocolException e) {
					e.printStackTrace();

					status = "Error";

				} catch (IOException e) {
					e.printStackTrace();

					status = "Error";

				} catch (JSONException e) {
					e.printStackTrace();

					status = "Error";
				}

				return status;
			}

			// An empty string means success and "Error" means failure. Status "ok" is compared
			// case-insensitively. When several users come back, the last one wins, and an empty
			// array leaves friendUser null, so it reports "Error".
			private String extractJson(String contents) throws JSONException 
			{
				Log.e("GCMService", contents);

				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					JSONArray jarr = json.getJSONArray("users");

					for (int i = 0; i < jarr.length(); i++) {

						friendUser = BuzzUtils.jsonToUser(jarr.getJSONObject(i));
					}

					return friendUser == null ? "Error" : "";

				} else {
					return "Error";
				}

			}

			@Override
			protected void onPostExecute(String result) {

				// Only a successful lookup posts the notification and the list-refresh broadcast;
				// any failure drops the message silently.
				if (result.isEmpty()) {
					sendNewMsgNotification(friendUser, chatMsg);

					Intent intentRecMsg = new Intent("action_chat_new_msg_receive");
					sendBroadcast(intentRecMsg);
				}
			}
		}.execute();
	}

	/**
	 * Does the same lookup as the chat variant, but its result decides whether to start the
	 * incoming-call screen.
	 */
	private void getUserDetails(final String sender, final String videoType) {

		new AsyncTask<Void, Void, String>() {
			private Users friendUser;
			private SharedPreferences pref;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				pref = PreferenceManager.getDefaultSharedPreferences(GcmIntentService.this);
			}

			@Override
			protected String doInBackground(Void... params) {

				String url = "http://api.example/classifieds/API/api_list_user.php?User_ID="
						+ pref.getInt("user_id", 0)
						+ "&Receiver_User_ID=" + Uri.encode(sender);
				HttpCalls request = new HttpCalls();

				String status;
				try {
					request.onGetExecute(url);
					status = extractJson(request.contents);

				} catch (ClientProtocolException e) {
					e.printStackTrace();

					status = "Error";

				} catch (IOException e) {
					e.printStackTrace();

					status = "Error";

				} catch (JSONException e) {
					e.printStackTrace();

					status = "Error";
				}

				return status;
			}

			private String extractJson(String contents) throws JSONException 
			{
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					JSONArray jarr = json.getJSONArray("users");

					for (int i = 0; i < jarr.length(); i++) {

						friendUser = BuzzUtils
								.jsonToUser(jarr.getJSONObject(i));
					}

					return friendUser == null ? "Error" : "";

				} else {
					return "Error";
				}

			}

			@Override
			protected void onPostExecute(String result) {

				if (result.isEmpty()) {
					if (videoType.equals("calling")) {
						// While a call is already running, the new caller is only announced with a
						// toast and no second call screen opens.
						if (VideoChatActivity.isVCallRunning) {

							Toast.makeText(getApplicationContext(),
									"Incoming video call from "+friendUser.fullName,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent vintent = new Intent(GcmIntentService.this,
									VideoCalledActivity.class);
							vintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// NEW_TASK is needed because the activity is started from a service
							// context rather than an activity.
							vintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							vintent.putExtra("friend", friendUser);
							startActivity(vintent);
						}
					}

				}
			}
		}.execute();
	}

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void sendNewMsgNotification(Users user,	SingleChat chatMsg) 
	{				
		// The increment comes before the check below, so the first message of a new batch sees 1
		// and clears the previous batch's lists.
		unreadCount++;

		// a new count (the conversations were opened) starts new lists
		if (unreadCount == 1)
		{
			unreadList.clear();
			unreadUserList.clear();
			idList.clear();
		}

		String ticker = "Message from " + user.fullName;
		String title = "Global Classifieds";
		String content = chatMsg.msg;

		// call this for adding unread items to individual list
		if (!idList.contains(chatMsg.sender)) 
		{
			idList.add(chatMsg.sender);
		}

		unreadList.add(chatMsg.msg);
		unreadUserList.add(user.fullName);

		// In every branch below the intent opens ChatActivity for the sender of this latest
		// message.
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("friend", user);

		if (unreadCount == 1) 
		{
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("friend", user);
		} 
		else if (idList.size() == 1) 
		{
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("friend", user);
		} 

		// The request code changes with each message, so a fresh PendingIntent is made rather than
		// reusing an earlier one. FLAG_ONE_SHOT lets it fire once.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				unreadCount, intent, PendingIntent.FLAG_ONE_SHOT);

		// The builder keeps the last small icon set, so logo1 replaces ic_launcher, and on API 21
		// and up app_notify_icon replaces both.
		NotificationCompat.Builder mBuilder = 
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setTicker(ticker) 
		.setContentTitle(title)
		.setContentText(content).setAutoCancel(true)
		.setSmallIcon(R.drawable.logo1)
		.setContentInfo(String.valueOf(unreadCount))
		.setContentIntent(contentIntent)
		.setWhen(System.currentTimeMillis());

		if(CURRENT_VERSION >= LOLLIPOP_VERSION)
		{
			mBuilder.setColor(Color.rgb(212, 25, 0));
			mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
			// Passing the content intent as a full-screen intent with high priority lets the
			// notification show as a heads-up on API 21 and up.
			mBuilder.setFullScreenIntent(contentIntent, true);
			mBuilder.setSmallIcon(R.drawable.app_notify_icon);
		}

		if (mNotificationManager == null) 
		{
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		// notification style
		NotificationCompat.InboxStyle notifyStyle = new NotificationCompat.InboxStyle(mBuilder);

		// Walks the list newest first. With one conversation only the text is shown; otherwise
		// lines look like "Bob: yo" then "Ann: hi". unreadCount is at least 1 here, so only
		// idList.size() decides.
		for (int i = unreadList.size() - 1; i >= 0; i--) 
		{
			if (unreadCount >= 1 && idList.size() == 1) 
			{
				notifyStyle.addLine(unreadList.get(i));
			}
			else 
			{
				notifyStyle.addLine(unreadUserList.get(i) + ": "
						+ unreadList.get(i));

			}
		}

		// Summary examples: count 1 gives "1 new message."; three from one sender give "3 new
		// messages."; five from two senders give "5 messages from 2 conversations."
		if (unreadCount == 1) 
		{
			notifyStyle.setBigContentTitle(user.fullName);
			notifyStyle.setSummaryText(unreadCount + " new message.");
		}
		else if (idList.size() == 1) 
		{
			notifyStyle.setBigContentTitle(user.fullName);
			notifyStyle.setSummaryText(unreadCount + " new messages.");
		} 
		else 
		{
			notifyStyle.setBigContentTitle("Global Classifieds");
			notifyStyle.setSummaryText(unreadCount + " messages from " + idList.size()
					+ " conversations.");
		}

		// custom sound setting//get uri from settings
		Uri chatUri = Uri.parse(pref.getString("chat_notification",
				"DEFAULT_RINGTONE_URI"));
		try 
		{
			boolean chatVibrate = pref.getBoolean("chat_vibrate", true);

			Notification notification = mBuilder.build();

			if (chatVibrate) 
			{
				// OR-ing into defaults keeps any other defaults already set by build().
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			// Example: at unreadCount 11 neither branch runs, so no sound is set, though vibration
			// still applies.
			if (!chatUri.toString().equals("DEFAULT_RINGTONE_URI") && unreadCount < NOTIFICATION_MAX_SIZE) {
				notification.sound = chatUri;

			} 
			else if (unreadCount < NOTIFICATION_MAX_SIZE) {
				notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			}

			// Notifying with the shared id replaces the previous chat notification with this
			// rebuilt inbox view.
			mNotificationManager.notify(NOTIFICATION_NEWMSG_ID, notification);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
