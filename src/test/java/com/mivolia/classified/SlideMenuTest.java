/*
 * Checks the slide menu opened from the classifieds home for a logged-in new server user. The
 * header shows the stored name, status and picture. Because a tap finishes or leaves the menu, a
 * fresh menu is built from the same intent before each one. Row taps hand their choice back to
 * home as an activity result, and home starts the screen. The name and settings buttons start
 * screens from the menu itself, and the last row logs out.
 */
package com.mivolia.classified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

import server.Db;

@RunWith(HostTestRunner.class)
public class SlideMenuTest {

    private static SlideMenuActivity menu(Intent intent) {
        return Robolectric.buildActivity(SlideMenuActivity.class, intent).setup().get();
    }

    @Test
    public void theMenuOpensEachScreenTheProfileSettingsAndLogsOut() throws Exception {
        Db.User u = TestUtil.newUser("Ann Lee");
        SharedPreferences pref = TestUtil.logIn(u);
        // Status and picture path are stored before the menu is built, since its header reads them
        // at creation; commit() writes them at once.
        pref.edit().putString("status", "Busy").putString("imagepath", TestUtil.picture().getPath()).commit();
        ClassifiedActivity home = Robolectric.buildActivity(ClassifiedActivity.class).setup().get();
        home.getActionBar().getCustomView().findViewById(R.id.slide_menu_btn).performClick();
        Intent toMenu = TestUtil.waitForStart(home, SlideMenuActivity.class);

        SlideMenuActivity m = menu(toMenu);
        assertEquals("Ann Lee", ((TextView) m.findViewById(R.id.name)).getText().toString());
        assertEquals("Busy", ((TextView) m.findViewById(R.id.status)).getText().toString());
        // With a stored picture path, the picture shows and the default picture is hidden.
        assertEquals(View.VISIBLE, m.findViewById(R.id.profile_pic).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.default_profile_pic).getVisibility());

        Class<?>[] screens = { ClassifiedActivity.class, ClassifiedPostNewAdsActivity.class, ChatListActivity.class,
                AdsBannerListActivity.class, AdsPackageListActivity.class, StorageActivity.class };
        // Row i must lead to screens[i]; row 0 is home itself, so no new screen is expected and
        // nextStarted gives "".
        for (int row = 0; row < screens.length; row++) {
            m = menu(toMenu);
            ((ListView) m.findViewById(R.id.list)).performItemClick(null, row, row);
            assertTrue(m.isFinishing());
            // Forwards the finished menu's result to home, as the system would.
            shadowOf(home).receiveResult(toMenu, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
            assertEquals(row == 0 ? "" : screens[row].getName(), TestUtil.nextStarted(home));
        }

        int[] buttons = { R.id.name, R.id.settings };
        Class<?>[] opened = { UpdateProfileActivity.class, SettingsActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            m = menu(toMenu);
            m.findViewById(buttons[i]).performClick();
            // A second of looper time lets the click's posted work start the screen before it is
            // read.
            shadowOf(m.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(opened[i].getName(), TestUtil.nextStarted(m));
        }

        m = menu(toMenu);
        ListView rows = m.findViewById(R.id.list);
        // The last row logs out: it must start the splash screen, clear the stored id and
        // username, stop the session service and finish.
        rows.performItemClick(null, rows.getCount() - 1, rows.getCount() - 1);
        assertEquals(SplashActivity.class.getName(), TestUtil.nextStarted(m));
        assertFalse(pref.contains("user_id"));
        assertFalse(pref.contains("username"));
        assertEquals(QBSessionService.class.getName(), shadowOf(TestUtil.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }
}
