/*
 * Writes verbose log lines under one fixed tag, only in debug builds.
 */
package com.mivolia.classified.util;

import android.util.Log;

import com.mivolia.classified.BuildConfig;

public class L {
	private static final String TAG = "BuzzApp";

	public static void v(String msg) {
		if (BuildConfig.DEBUG) {
			Log.v(TAG, msg);
		}
	}
}
