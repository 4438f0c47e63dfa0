/*
 * Covers Facebook sign-in from the splash screen. The system property "facebook.user" holds the
 * Facebook account as JSON. Without it the login is cancelled and nothing starts. With it, a new
 * Facebook id leads to RegisterUserActivity, and after the preferences are cleared the same id
 * leads to LoginActivity and then home. signOut clears the property after each test so later tests
 * begin without a Facebook user.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import server.Db;

@RunWith(HostTestRunner.class)
public class FacebookSignInTest {

    @After
    public void signOut() {
        System.clearProperty("facebook.user");
    }

    /** Splash's Facebook button, through the stand-in's login screen; returns where Splash went. */
    private static Intent signInWithFacebook(Class<?> next) {
        // Returns the intent the splash screen started for `next`, once the Facebook login result
        // has been delivered.
        return TestUtil.waitForStart(facebookLogin(), next);
    }

    /**
     * Clicks the Facebook button, waits for com.facebook.LoginActivity to start, builds it from
     * that intent, and hands its result code and data back to the splash screen. The splash screen
     * is returned so the caller can see what it starts next.
     */
    private static SplashActivity facebookLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.authButton).performClick();
        Intent login = TestUtil.waitForStart(splash, com.facebook.LoginActivity.class);
        com.facebook.LoginActivity fb = Robolectric.buildActivity(com.facebook.LoginActivity.class, login).setup().get();
        shadowOf(splash).receiveResult(login, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        return splash;
    }

    @Test
    public void aNewUserRegistersAndThenSignsInWithFacebook() {
        TestUtil.db();
        TestUtil.signApp();
        SplashActivity cancelled = facebookLogin(); // no Facebook user: the login is cancelled
        // Idles the main looper so that any reaction to the cancelled result has run before the
        // check that nothing started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(cancelled).getNextStartedActivity());

        // The id is made unique with nanoTime, so registration meets no user left by an earlier
        // run.
        String fbid = String.valueOf(System.nanoTime());
        System.setProperty("facebook.user", "{\"id\":\"" + fbid + "\",\"name\":\"Dee Fox\",\"email\":\"dee" + fbid
                + "@mail.example\",\"friends\":[{\"id\":\"11\"},{\"id\":\"12\"}]}");

        Intent toRegister = signInWithFacebook(RegisterUserActivity.class);
        // The friends' ids are passed on comma-joined, in the order they appear in the JSON.
        assertEquals("11,12", toRegister.getStringExtra("fb_friends_id"));
        RegisterUserActivity reg = RegisterUserActivityTest.open(toRegister);
        assertEquals("Dee Fox", ((EditText) reg.findViewById(R.id.nameEdit)).getText().toString());
        String username = RegisterUserActivityTest.unique("dee");
        ((EditText) reg.findViewById(R.id.username)).setText(username);
        ((EditText) reg.findViewById(R.id.passwordEdit)).setText("secret123");
        ((EditText) reg.findViewById(R.id.phoneEdit)).setText("5551234567");
        AlertDialog confirm = RegisterUserActivityTest.submit(reg, username);
        Db.User u = RegisterUserActivityTest.user(username);
        // The server records this account with register type "f", together with the Facebook id
        // and email.
        assertEquals("f", u.registerType);
        assertEquals(fbid, u.facebookId);
        assertEquals("dee" + fbid + "@mail.example", u.email);
        RegisterUserActivityTest.enterCode(confirm, u.confirmCode);
        TestUtil.waitForStart(reg, ClassifiedActivity.class);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(reg);
        // Clears the session that registration saved, so the second sign-in, for an id the server
        // now knows, is expected to go to LoginActivity.
        pref.edit().clear().commit();
        Intent toLogin = signInWithFacebook(LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        TestUtil.waitForStart(login, ClassifiedActivity.class);
        assertEquals(u.id, pref.getInt("user_id", 0));
        assertTrue(pref.getBoolean("isFacebookUser", false));
        assertEquals(fbid, pref.getString("fbid", ""));
        // The device id reaches the server after home starts, so it is polled rather than checked
        // once.
        waitFor("the device id on the server", () -> !u.deviceRegId.isEmpty());
    }
}
