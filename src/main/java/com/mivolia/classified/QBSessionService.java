/*
 * Runs a background service that opens a QuickBlox session for the stored account and then logs
 * that user into QuickBlox chat, reporting each outcome by broadcasting a "QB_LOGIN_RECEIVER"
 * intent. onStartCommand creates the REST session. Its callback stores the current user in
 * DataHolder and passes it to loginMe, whose callback starts the video-chat message listener and
 * automatic presence. Progress is published through the static LOGIN_STATE and isRunning fields,
 * and getInstance returns the last created instance, so other classes read the state without
 * binding.
 */
package com.mivolia.classified;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.SessionCallback;
import com.quickblox.module.chat.smack.SmackAndroid;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.QBVideoChatController;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.mivolia.classified.models.DataHolder;

import org.jivesoftware.smack.XMPPException;

public class QBSessionService extends Service {

	private static final String TAG = QBSessionService.class.getSimpleName();
	/**
	 * Set in onStartCommand before the session exists, so a second start only broadcasts
	 * ISRUNNING; onDestroy clears it so a later start can log in again.
	 */
	public static boolean isRunning = false;

	public static final int USER_LOGIN_NO = 0;
	public static final int USER_LOGIN_DONE = 1;
	public static final int USER_LOGIN_PENDING = 2;
	public static final int USER_LOGIN_FAILED = 3;

	/**
	 * Holds one of the USER_LOGIN_ constants; before the first start it is the default 0, which
	 * equals USER_LOGIN_NO.
	 */
	public static int LOGIN_STATE;

	public static VideoChatConfig videoChatConfig;
	private static QBSessionService qbSessionService;
	public static boolean isCanceledVideoCall = false;

	public static boolean isShownCalling = false;
	
	static int countConnectTimeout;

	private SmackAndroid smackAndroid;

	/**
	 * Returns null until onCreate has run at least once.
	 */
	public static QBSessionService getInstance() {
		return qbSessionService;
	}

	private SharedPreferences pref;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers start the service and listen for the broadcast
		// instead.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		qbSessionService = this;
		countConnectTimeout = 0;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (isRunning != true) {
			isRunning = true;
			// Smack is initialised here, before any session or chat login is attempted.
			smackAndroid = SmackAndroid.init(getApplicationContext());
			LOGIN_STATE = USER_LOGIN_PENDING;
			// The QuickBlox login is the fixed prefix followed by the stored user_id, so user_id
			// 42 gives "gcquickblox42"; a missing user_id gives a 0 suffix.
			String qbuser = "gcquickblox" + pref.getInt("user_id", 0);
			String password = pref.getString("password", "");
			try {
				QBAuth.createSession(qbuser, password,
						new QBCallbackImpl() {
							@Override
							public void onComplete(Result result) {
								if (result.isSuccess()) {
									LOGIN_STATE = USER_LOGIN_PENDING;
									// The chat user is built from qb_id rather than user_id, with
									// the same stored password used for the session.
									DataHolder.getInstance()
											.setCurrentQbUser(
													pref.getInt("qb_id", 0),
													pref.getString("password",
															""));
									loginMe(DataHolder.getInstance()
											.getCurrentQbUser());
								} else {
									LOGIN_STATE = USER_LOGIN_FAILED;
									Intent qbLoginIntent = new Intent(
											"QB_LOGIN_RECEIVER");
									qbLoginIntent.putExtra("Error", result
											.getErrors().toString());
									sendBroadcast(qbLoginIntent);
									// Stopping the service runs onDestroy, which clears isRunning
									// so a later start can retry.
									stopSelf();
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				// Only this exact message is matched: QBService is restarted, and this service
				// keeps running with LOGIN_STATE left at pending.
				if ("You have missed the APPLICATION ID parameter for QBSettings."
						.equals(e.getMessage())) {
					stopService(new Intent(getContext(), QBService.class));
					startService(new Intent(getContext(), QBService.class));
				} else {
					LOGIN_STATE = USER_LOGIN_FAILED;
					sendBroadcast(new Intent("QB_LOGIN_RECEIVER").putExtra("Error", "Error " + e.getMessage()));
					stopSelf();
				}
			}
		} else {
			Intent qbLoginIntent = new Intent("QB_LOGIN_RECEIVER");
			qbLoginIntent.putExtra("ISRUNNING", true);
			sendBroadcast(qbLoginIntent);
			stopSelf();
		}
		// The return value tells Android the service may be recreated after being killed, without
		// redelivering the intent.
		return START_STICKY_COMPATIBILITY;
	}

	/*
	 * Login using existing quickblox account
	 */
	public void loginMe(QBUser qbuser) {
		QBChatService.getInstance().loginWithUser(qbuser, new SessionCallback() {
			@Override
			public void onLoginSuccess() {
				isRunning = true;
				LOGIN_STATE = USER_LOGIN_DONE;
				try {
					QBVideoChatController.getInstance()
							.initQBVideoChatMessageListener();
				} catch (XMPPException e) {
					e.printStackTrace();
				}
				// Presence is sent automatically from here on, with 60 as the interval argument.
				QBChatService.getInstance().startAutoSendPresence(60);
				sendBroadcast(new Intent("QB_LOGIN_RECEIVER"));
			}

			@Override
			public void onLoginError(String errorMessage) {
				LOGIN_STATE = USER_LOGIN_FAILED;
				Intent qbLoginIntent = new Intent("QB_LOGIN_RECEIVER");
				qbLoginIntent.putExtra("Error", "Error " + errorMessage);
				sendBroadcast(qbLoginIntent);
			}
		});
		// This runs right after the asynchronous login is issued, before either callback fires, so
		// it does not confirm the chat login.
		Log.d(TAG, "Session was successfully created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
	}

	private QBSessionService getContext() {
		return QBSessionService.this;
	}

}
