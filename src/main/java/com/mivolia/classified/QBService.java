package com.mivolia.classified;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.auth.QBAuth;

/**
 * Sets up the QuickBlox application session. STATUS records how that went: "" until it answers,
 * "ok", the error, or "bad timestamp" when QuickBlox refuses the device's clock.
 */
public class QBService extends Service {
	public static boolean isRunning = false;
	public static String STATUS = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isRunning) {
			isRunning = true;
			QBAuth.createSession(new QBCallbackImpl() {
				@Override
				public void onComplete(Result result) {
					if (result.isSuccess()) {
						STATUS = "ok";
					} else {
						String error = result.getErrors().toString();
						STATUS = error.contains("bad timestamp") ? "bad timestamp" : error;
					}
				}
			});
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
	}
}
