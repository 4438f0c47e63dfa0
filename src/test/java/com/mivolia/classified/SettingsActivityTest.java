/*
 * Checks that the settings screen stores the chat and call preferences. tap() finds a row by its
 * preference key and clicks it, pickSound() answers the ringtone picker that a tap opens, and the
 * test then reads the default SharedPreferences.
 */
package com.mivolia.classified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HostTestRunner.class)
public class SettingsActivityTest {

    /** Taps the setting's row. */
    private static void tap(SettingsActivity a, String key) {
        ListView list = a.getListView();
        // Searches the adapter by key rather than by position, so rows moved by categories do not
        // break the test; an unknown key fails with an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                // Idling after the click lets the dialog or the started picker appear before the
                // caller looks for it.
                shadowOf(a.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    /** Taps a ringtone setting and picks that sound in the ringtone picker. */
    private static void pickSound(SettingsActivity a, String key, Uri sound) {
        tap(a, key);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // receiveResult delivers the picked URI to the activity as the picker's answer.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
    }

    @Test
    public void setsTheChatAndCallPreferences() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);

        tap(a, "conversation_tone_list");
        // Item 0 of the tone list must store a name that resolves to the default_incoming raw
        // resource.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(a.getMainLooper()).idle();
        String tone = pref.getString("conversation_tone_list", "");
        assertEquals(R.raw.default_incoming, a.getResources().getIdentifier(tone, "raw", a.getPackageName()));

        Uri notification = Uri.parse("content://media/internal/audio/media/7");
        Uri ring = Uri.parse("content://media/internal/audio/media/8");
        pickSound(a, "chat_notification", notification);
        pickSound(a, "video_call_ring", ring);
        // The fallback is returned only when the key is unset, so equality with the picked URI
        // proves it was stored.
        assertEquals(notification.toString(), pref.getString("chat_notification", "DEFAULT_RINGTONE_URI"));
        assertEquals(ring.toString(), pref.getString("video_call_ring", "DEFAULT_RINGTONE_URI"));

        // getBoolean falls back to true, so each assertion passes only if the tap stored false.
        for (String key : new String[] { "conversation_tone", "chat_vibrate", "video_vibrate" }) {
            tap(a, key);
            assertFalse(key, pref.getBoolean(key, true));
        }
    }
}
