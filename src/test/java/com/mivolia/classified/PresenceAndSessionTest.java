/*
 * Checks presence and the chat session for one logged-in user. Opening a StatusActivity reports
 * the user online with a last-seen time. Closing a second screen keeps the user online; closing
 * the first one reports offline. Static state in BaseActivity, QBService and QBSessionService
 * survives between tests in the process, so it is reset before each part. A connectivity broadcast
 * then starts the session services; the test runs them until one broadcasts QB_LOGIN_RECEIVER,
 * then checks the login state and the current QB user.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.app;
import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mivolia.classified.models.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import server.Db;

@RunWith(HostTestRunner.class)
public class PresenceAndSessionTest {

    @Test
    public void reportsPresenceAndBringsUpTheChatSessionWhenTheNetworkComes() throws Exception {
        Db.User u = TestUtil.newUser("Ann Lee");
        // logIn returns the preferences, to which the user's qb_id is added here.
        TestUtil.logIn(u).edit().putInt("qb_id", 700003).commit();
        BaseActivity.screens = 0; // as at the start of the app's process
        ActivityController<StatusActivity> screen = Robolectric.buildActivity(StatusActivity.class).setup();
        waitFor("online on the server", () -> u.online && u.lastSeenMs > 0);
        long seen = u.lastSeenMs;
        // A second screen opens and closes while the first is still open.
        Robolectric.buildActivity(StatusActivity.class).setup().pause().stop().destroy(); // back to the first screen
        TestUtil.tasksRan(); // after the screens' reports
        assertTrue(u.online);
        screen.pause().stop().destroy();
        // Only closing the last screen reports offline, with a last-seen time no earlier than the
        // first one.
        waitFor("offline on the server", () -> !u.online && u.lastSeenMs >= seen);

        QBService.isRunning = false; // as at the start of the app's process
        QBSessionService.isRunning = false;
        List<Intent> logins = new ArrayList<>();
        // Collects every QB_LOGIN_RECEIVER broadcast.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logins.add(intent);
            }
        }, new IntentFilter("QB_LOGIN_RECEIVER"));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the session services", () -> {
            try {
                // Each poll runs the services started so far, including those started by other
                // services, until a login broadcast arrives. Any exception is rethrown as an
                // AssertionError.
                TestUtil.runStartedServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !logins.isEmpty();
        });
        // The first login broadcast carries no "Error" extra.
        assertFalse(logins.get(0).hasExtra("Error"));
        assertEquals(QBSessionService.USER_LOGIN_DONE, QBSessionService.LOGIN_STATE);
        assertEquals(700003, DataHolder.getInstance().getCurrentQbUser().getId().intValue());
        assertEquals("ok", QBService.STATUS);
    }
}
