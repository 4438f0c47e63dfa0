package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Db;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void logsInWithUsernameAndPassword() {
        Db.User u = TestUtil.newUser("Ann Lee");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.username)).setText(u.userName);
        ((EditText) a.findViewById(R.id.passwordEdit)).setText("secret123");
        a.findViewById(R.id.loginButton).performClick();

        waitFor("the home screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ClassifiedActivity.class.getName(), TestUtil.nextStarted(a));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(u.id, pref.getInt("user_id", 0));
        waitFor("the device id on the server", () -> !u.deviceRegId.isEmpty());
    }
}
