package com.mivolia.classified;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The chat and call settings: conversation_tone, conversation_tone_list, chat_notification,
 * chat_vibrate, video_call_ring and video_vibrate, kept in the default preferences.
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
