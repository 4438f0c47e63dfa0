/*
 * Base for the app's activities that tells the server whether the logged-in user is online. A
 * static count of live screens, shared by every subclass, rises in each onCreate, which also
 * reports online. It falls in each onDestroy, and offline is reported only when the count returns
 * to zero.
 */
package com.mivolia.classified;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;

public class BaseActivity extends FragmentActivity {
	private static final String TAG = BaseActivity.class.getSimpleName();
	private static boolean isFromStart;
	private SharedPreferences pref;
	private Calendar cal;
	public static final int LOGOFF_REQUEST = 4321;
	static int screens; // the app's screens created and not yet destroyed
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		screens++;
		onLastSeen(true);
	}
	
	@Override
	protected void onDestroy() {
		// The decrement runs before super; for example, with two screens open, closing one leaves
		// 1 and sends nothing.
		if (--screens == 0)
			onLastSeen(false);
		super.onDestroy();
	}
	
	// Reports the logged-in user's online state and last-seen time to the server
	private void onLastSeen(final boolean isOnline) {
		// A user_id of 0 or less, including the default when none is stored, means no one is
		// logged in and no request is made.
		if(pref.getInt("user_id", 0) > 0) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... params) {
					HttpCalls request = new HttpCalls();
					String url = "http://api.example/classifieds/API/api_setlastseen.php?User_ID=" +
							pref.getInt("user_id", 0) + "&Lastseen=" + System.currentTimeMillis() +
							"&Online=" + (isOnline ? "Yes" : "No");
					// The request runs off the main thread, and network errors are only printed,
					// with no retry.
					try {
						request.onGetExecute(url);
						onParseJson(request.contents);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				private void onParseJson(String contents) {
					Log.d("BuzzApp", contents);
				}
			}.execute();
		}
	}
}
