/*
 * Robolectric tests for the ad detail screen. An ad is reached the way a user reaches it: search
 * its unique title on the home screen, click the first row, then build `ClassifiedDetailActivity`
 * from the intent that click started. The tests check the text fields and the picture pager with
 * its full-screen preview. They also check the contact dialog's Email and Call choices and the
 * chat menu item, which asks for a login first.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivolia.classified.models.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import server.Db;

@RunWith(HostTestRunner.class)
public class ClassifiedDetailActivityTest {
    private final Db.User bob = TestUtil.newUser("Bob Stone");

    @Test
    public void showsAnAdWithPicturesContactAndChat() throws Exception {
        // The nanosecond suffix makes the title unique, so the search in `open()` finds only this
        // ad.
        Db.Listing l = TestUtil.newListing("Red bike " + System.nanoTime(), "12", "12", bob, 2);
        synchronized (TestUtil.db()) {
            l.phone = "555 0100";
        }
        ClassifiedDetailActivity d = open(l);

        // The five fields are joined with "|" so that a single assert compares them all.
        assertEquals(String.join("|", l.title, "About " + l.title, "Bob Stone, Phone: 555 0100", "11/14/2023", "Texas, USA"),
                texts(d, R.id.title, R.id.description_view, R.id.posted_by_view, R.id.posted_on_view, R.id.location_by_view));
        ViewPager pager = d.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, d.findViewById(R.id.titles_page_indicator).getVisibility());
        // Pictures load in the background, so the test polls until pages 40 and 41 wide are both
        // in the pager.
        waitFor("both pictures", () -> picture(pager, 40) != null && picture(pager, 41) != null);
        // Clicking the second picture starts the full preview, and that activity opens on the
        // clicked page, index 1.
        picture(pager, 41).performClick();
        Intent full = shadowOf(d).getNextStartedActivity();
        ViewPager fullPager = Robolectric.buildActivity(FullPreviewActivity.class, full).setup().get().findViewById(R.id.pager);
        assertEquals(1, fullPager.getCurrentItem());
        waitFor("the photos full screen", () -> picture(fullPager, 40) != null && picture(fullPager, 41) != null);

        assertArrayEquals(new String[] { "Email", "Call" }, contact(d));
        Intent mail = pick(d, 0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Email sends to the poster's address.
        assertArrayEquals(new String[] { bob.email }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The dialog is opened again so the latest alert dialog offers both choices before Call is
        // picked.
        contact(d);
        assertEquals("tel:555 0100", pick(d, 1).getData().toString());

        shadowOf(d).clickMenuItem(R.id.buzz_user);
        // Without a login, the chat item leads to the login screen.
        assertEquals(LoginActivity.class.getName(), TestUtil.nextStarted(d));
        // Once another user is logged in, the same item opens a chat whose friend is the poster.
        TestUtil.logIn(TestUtil.newUser("Ann Lee"));
        shadowOf(d).clickMenuItem(R.id.buzz_user);
        Intent chat = shadowOf(d).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.id, ((Users) chat.getSerializableExtra("friend"))._ID);
    }

    /** Call is offered whenever there is a phone, with or without an email. */
    @Test
    public void contactOffersCallOnlyWithAPhone() throws Exception {
        Db.Listing noPhone = TestUtil.newListing("Old chair " + System.nanoTime(), "5", "", bob, 0);
        // No phone was set, so only Email is offered.
        assertArrayEquals(new String[] { "Email" }, contact(open(noPhone)));
        Db.Listing noEmail = TestUtil.newListing("New chair " + System.nanoTime(), "5", "", bob, 0);
        synchronized (TestUtil.db()) {
            noEmail.phone = "555 0101";
            noEmail.email = "";
        }
        // Email is still offered when the ad's email is empty.
        assertArrayEquals(new String[] { "Email", "Call" }, contact(open(noEmail)));
    }

    /** The ad opened from its row in the home screen's search. */
    private static ClassifiedDetailActivity open(Db.Listing l) {
        ClassifiedActivity home = Robolectric.buildActivity(ClassifiedActivity.class).setup().get();
        ClassifiedActivityTest.search(home, l.title);
        // Idling lets the search results fragment settle before its first row is clicked.
        shadowOf(home.getMainLooper()).idle();
        shadowOf(ClassifiedActivityTest.list(home.getSupportFragmentManager().findFragmentById(R.id.classified_container)))
                .performItemClick(0);
        return Robolectric.buildActivity(ClassifiedDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The page showing the picture of that width. */
    private static View picture(ViewPager pager, int width) {
        // Only the pages the pager has attached are scanned, and null lets `waitFor` keep polling
        // until the picture appears.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (PhotosTest.width(pager.getChildAt(i)) == width) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String[] contact(ClassifiedDetailActivity d) {
        d.findViewById(R.id.dir_link_btn).performClick();
        // The choices are read from the alert dialog that the contact button has just opened.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        return IntStream.range(0, items.getCount()).mapToObj(i -> items.getItem(i).toString()).toArray(String[]::new);
    }

    private static Intent pick(ClassifiedDetailActivity d, int which) {
        // Clicking a choice returns the intent it started, or null if it started nothing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return shadowOf(d).getNextStartedActivity();
    }

    private static String texts(ClassifiedDetailActivity d, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> ((TextView) d.findViewById(id)).getText().toString())
                .collect(Collectors.joining("|"));
    }
}
