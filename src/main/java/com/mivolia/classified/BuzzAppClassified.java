/*
 * Application class that initialises the Smack chat library with the application context when the
 * app process starts.
 */
package com.mivolia.classified;

import android.app.Application;
import android.content.Context;

import com.quickblox.module.chat.smack.SmackAndroid;

public class BuzzAppClassified extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SmackAndroid.init(getApplicationContext());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
}
