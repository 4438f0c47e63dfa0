/*
 * Checks the splash screen's two paths: with no stored login it shows the sign-in choices and
 * starts the register or login screen on a tap; with a stored verified login it hides register and
 * later moves on to the classifieds and finishes. setUp gives the app a signing certificate before
 * each test.
 */
package com.mivolia.classified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(HostTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestUtil.signApp();
    }

    @Test
    public void loggedOutOffersRegisterSignInAndFacebook() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.authButton).getVisibility());

        a.findViewById(R.id.register).performClick();
        assertEquals(RegisterUserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.sign_in).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredVerifiedLoginGoesOnToTheClassifieds() {
        // Stored before the activity is built, so the screen finds the login at creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("user_id", 7)
                .putString("username", "annlee01").putBoolean("isVerified", true).commit();
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.register).getVisibility());

        // Advances 1.5 s of looper time so the delayed start has run before it is read.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ClassifiedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
