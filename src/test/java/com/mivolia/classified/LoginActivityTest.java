/*
 * Tests LoginActivity against users that TestUtil.newUser creates on the server. The first test
 * covers what a successful login stores in the default SharedPreferences and that it starts
 * QBSessionService. The second covers the server's message for a wrong password and both
 * forgot-password answers. The third covers the confirmation-code dialog that an unverified
 * account gets, including a wrong code and a resent one. logIn only types and clicks; each test
 * then waits for the outcome through TestUtil and RegisterUserActivityTest helpers.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import server.Db;

@RunWith(HostTestRunner.class)
public class LoginActivityTest {

    /**
     * Builds a new login screen, fills both fields and clicks login without waiting; the caller
     * waits for the result.
     */
    private static LoginActivity logIn(String username, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.username)).setText(username);
        ((EditText) a.findViewById(R.id.passwordEdit)).setText(password);
        a.findViewById(R.id.loginButton).performClick();
        return a;
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes one intent, so the loop drains everything
        // started so far and stops at null. Keeps the short class names.
        for (Intent i; (i = shadowOf(TestUtil.app()).getNextStartedService()) != null;) {
            names.add(i.getComponent().getShortClassName());
        }
        return names;
    }

    @Test
    public void logsInWithUsernameAndPassword() {
        Db.User u = TestUtil.newUser("Ann Lee");
        // The qb_id is set on the server row before login; the login must copy it into the
        // preferences.
        u.qbId = 700001;
        LoginActivity a = logIn(u.userName, "secret123");

        TestUtil.waitForStart(a, ClassifiedActivity.class);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(u.id, pref.getInt("user_id", 0));
        assertEquals(u.userName, pref.getString("username", ""));
        assertEquals("secret123", pref.getString("password", ""));
        assertFalse(TestUtil.sentInClear("api_login.php"));
        assertTrue(pref.getBoolean("isVerified", false));
        assertEquals(700001, pref.getInt("qb_id", 0));
        assertTrue(startedServices().contains(".QBSessionService"));
        waitFor("the device id on the server", () -> !u.deviceRegId.isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndForgotPasswordSendsTheReset() {
        Db.User u = TestUtil.newUser("Bob Stone");
        LoginActivity a = logIn(u.userName, "wrongpass1");
        // After the failed login, no user_id is saved and no screen starts.
        RegisterUserActivityTest.waitForMessage("Wrong username or password");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("user_id"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // Pairs of email to type and message to expect: an unknown address first, then the
        // account's own.
        String[][] asks = { { "nobody@mail.example", "No account has this email address" },
                { u.email, "Password reset instructions were sent to " + u.email } };
        for (String[] ask : asks) {
            a.findViewById(R.id.forgot_password).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(d).getView()).setText(ask[0]);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            RegisterUserActivityTest.waitForMessage(ask[1]);
        }
        // Only the second request, for the known address, is expected to leave a reset note on the
        // user.
        assertFalse(u.resetNote.isEmpty());
    }

    @Test
    public void anUnverifiedAccountIsAskedForItsCode() {
        Db.User u = TestUtil.newUser("Cy Young");
        u.verified = false;
        LoginActivity a = logIn(u.userName, "secret123");
        // Waits for a dialog that contains confirmButton, since the latest dialog may be a
        // different one until the code dialog appears.
        waitFor("the code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmButton) != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();

        // "1" is taken to be a wrong code; the dialog stays open and no screen starts.
        RegisterUserActivityTest.enterCode(confirm, "1");
        RegisterUserActivityTest.waitForMessage("The confirmation code is not correct");
        confirm.findViewById(R.id.resendConfrimButton).performClick();
        RegisterUserActivityTest.waitForMessage("New code sent");
        // After a resend, temp_view shows the server's current confirmation code.
        assertEquals(u.confirmCode, ((TextView) confirm.findViewById(R.id.temp_view)).getText().toString());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // Entering the right code marks the user verified both on the server and in the
        // preferences, then opens home.
        RegisterUserActivityTest.enterCode(confirm, u.confirmCode);
        TestUtil.waitForStart(a, ClassifiedActivity.class);
        assertTrue(u.verified);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("isVerified", false));
    }
}
