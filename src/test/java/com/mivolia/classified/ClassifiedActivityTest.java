/*
 * Robolectric tests for the home screen of the classified app. Each test first adds its own ads to
 * the shared server `Db` through `TestUtil`, then launches `ClassifiedActivity` with `home()`. It
 * then moves through the fragments in `classified_container` and reads their `ListView` rows.
 * Every helper works on the activity held in `a`, so `home()` must run before any of them. Titles
 * end in a per-instance `tag`, which keeps this test's rows apart from ads that other tests left
 * in the same database.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.classified.fragment.ClassifiedCategoryFragment;
import com.mivolia.classified.fragment.ClassifiedCountryFragment;
import com.mivolia.classified.fragment.ClassifiedListingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import server.Db;

@RunWith(HostTestRunner.class)
public class ClassifiedActivityTest {
    /**
     * The fragment classes that `page()` uses to pick one page out of the two-page pager.
     */
    private static final Class<?> CATS = ClassifiedCategoryFragment.class, PLACES = ClassifiedCountryFragment.class,
            ADS = ClassifiedListingFragment.class;
    /**
     * A new user who posts every ad added by `ad()`.
     */
    private final Db.User bob = TestUtil.newUser("Bob Stone");
    /**
     * Nanosecond time makes the suffix unique to this test instance, and `mine()` keeps only the
     * rows that end with it.
     */
    private final String tag = " t" + System.nanoTime();
    private ClassifiedActivity a;

    @Test
    public void browsesByCategory() throws Exception {
        ad("Flat", "221", "13", 0);
        ad("Job", "3", "13", 0);
        home();
        assertEquals(List.of("Vehicles", "Real Estate", "Jobs", "Electronics", "Services"), rows(current()));
        // Picking a top-level category opens a pager whose category page lists subcategories and
        // whose ads page lists that category's ads.
        click(current(), 1);
        assertEquals(List.of("Houses for Sale", "For Rent"), rows(page(CATS)));
        assertEquals(List.of("Flat" + tag), mine(page(ADS)));
        // Picking a subcategory on the category page goes one level deeper inside the same pager.
        click(page(CATS), 1);
        assertEquals(List.of("Apartments", "Rooms"), rows(page(CATS)));
        a.onBackPressed();
        assertEquals(List.of("Houses for Sale", "For Rent"), rows(page(CATS)));
        // This press returns to the top level, so the next click starts again from the five root
        // categories.
        a.onBackPressed();
        click(current(), 2);
        assertEquals(List.of("Job" + tag), mine(current()));
        a.onBackPressed();
        assertEquals(5, rows(current()).size());
        // Back at the root level, this press ends the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void browsesByLocation() throws Exception {
        ad("Car", "11", "112", 0);
        ad("Boat", "13", "4", 0);
        home();
        // The location button swaps the container to the country list.
        a.findViewById(R.id.by_location).performClick();
        assertEquals(List.of("USA", "India", "United Kingdom", "Monaco"), rows(current()));
        click(current(), 0);
        assertEquals(List.of("California", "Texas", "New York"), rows(page(PLACES)));
        assertEquals(List.of("Car" + tag), mine(page(ADS)));
        click(page(PLACES), 0);
        assertEquals(List.of("Los Angeles", "San Francisco"), rows(page(PLACES)));
        // Picking a leaf place puts a plain ad list in the container rather than a pager.
        click(page(PLACES), 1);
        assertEquals(List.of("Car" + tag), mine(current()));
        // Pressing the button again restarts from the country list.
        a.findViewById(R.id.by_location).performClick();
        click(current(), 3);
        assertEquals(List.of("Boat" + tag), mine(current()));
    }

    @Test
    public void listsAllAdsAndSearches() throws Exception {
        ad("Lamp", "5", "", 2);
        ad("Desk", "5", "22", 0);
        home();
        a.findViewById(R.id.all_ads).performClick();
        // The list shows the newest ads first, so the two ads added last lead it with Desk ahead
        // of Lamp.
        assertEquals(List.of("Desk" + tag, "Lamp" + tag), rows(current()).subList(0, 2));
        View lamp = list(current()).getChildAt(1);
        assertEquals("Posted by: Bob Stone", text(lamp, R.id.posted_by_view));
        assertEquals("Posted on: 11/14/2023", text(lamp, R.id.posted_on_view));
        // Pictures load in the background, so the test polls until the row's image view shows a
        // picture 40 wide.
        waitFor("the first picture", () -> PhotosTest.width(lamp.findViewById(R.id.dir_imageView)) == 40);

        // A lowercase keyword still matches "Lamp", so the search ignores case.
        search(a, "lamp" + tag);
        assertEquals(List.of("Lamp" + tag), rows(current()));
        search(a, "none" + tag);
        assertEquals(0, list(current()).getCount());
        TextView empty = current().getView().findViewById(R.id.empty_msg_view);
        // With no matches, the list is empty and the empty message is both shown and set to its
        // string resource.
        assertTrue(empty.isShown() && empty.getText().toString().equals(a.getString(R.string.classified_empty_list_msg)));
    }

    /** A keyword typed before browsing narrows a category's and a location's ads; All Ads clears it. */
    @Test
    public void keywordNarrowsCategoryAndLocationListings() throws Exception {
        ad("Sofa", "221", "111", 0);
        ad("Bike", "21", "111", 0);
        ad("Sofa bed", "12", "211", 0);
        home();
        search(a, "sofa");
        a.findViewById(R.id.by_category).performClick();
        click(current(), 1);
        assertEquals(List.of("Sofa" + tag), mine(page(ADS)));
        a.findViewById(R.id.by_location).performClick();
        click(current(), 1);
        assertEquals(List.of("Sofa bed" + tag), mine(page(ADS)));
        a.findViewById(R.id.all_ads).performClick();
        // The All Ads button drops the keyword, so all three ads appear, newest first.
        assertEquals(List.of("Sofa bed" + tag, "Bike" + tag, "Sofa" + tag), mine(current()));
    }

    /** Leaving lists whose loads then fail (rows the server cannot list) leaves the app running. */
    @Test
    public void leavingListsWhoseLoadsFailKeepsTheAppRunning() throws Exception {
        // Uncaught exceptions from any thread are collected here instead of ending the run, and
        // the last assert checks that there are none.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // The place has no name and sits under the root id, and it goes at the front of the list.
        Db.Node place = new Db.Node();
        place.id = "999";
        place.parentId = "0";
        Db.Listing broken = TestUtil.newListing("Broken", "11", "13", bob, 0);
        // The database is shared, so it is changed only while holding its lock.
        synchronized (TestUtil.db()) {
            broken.title = null;
            TestUtil.db().locations.add(0, place);
        }
        try {
            home();
            synchronized (TestUtil.db()) { // the lists load once the user has left them
                a.findViewById(R.id.by_location).performClick();
                // `current()` idles the main looper, so each switch is committed while the loads
                // stay blocked on the lock.
                current();
                a.findViewById(R.id.all_ads).performClick();
                current();
                a.findViewById(R.id.by_category).performClick();
                current();
            }
            // With the lock released the held-back loads can finish, and idling the looper runs
            // whatever they posted before the checks.
            TestUtil.tasksRan();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The category list that is left on screen still shows its five root rows.
            assertEquals(5, rows(current()).size());
            assertEquals(List.of(), crashes);
        } finally {
            // The handler is restored and the added place and listing are removed even when an
            // assert fails, so later tests see the database unchanged.
            Thread.setDefaultUncaughtExceptionHandler(was);
            synchronized (TestUtil.db()) {
                TestUtil.db().locations.remove(place);
                TestUtil.db().listings.remove(broken);
            }
        }
    }

    private void home() {
        // `setup()` takes the activity through create, start and resume, and replaces the one
        // every helper reads.
        a = Robolectric.buildActivity(ClassifiedActivity.class).setup().get();
    }

    private void ad(String title, String category, String location, int pictures) throws Exception {
        TestUtil.newListing(title + tag, category, location, bob, pictures);
    }

    /**
     * The method is static so `ClassifiedDetailActivityTest` can open an ad through the same
     * search.
     */
    static void search(ClassifiedActivity a, String keyword) {
        ((EditText) a.findViewById(R.id.search_keyword)).setText(keyword);
        a.findViewById(R.id.search_btn).performClick();
    }

    private Fragment current() {
        // Idling first lets pending fragment transactions and posted work finish before the
        // container's fragment is looked up.
        shadowOf(a.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.classified_container);
    }

    /** A page of the two-page pager on top. */
    private Fragment page(Class<?> cls) {
        // `findFirst().get()` throws if no child fragment of that class is attached.
        return current().getChildFragmentManager().getFragments().stream().filter(cls::isInstance).findFirst().get();
    }

    /** The fragment's list, once its load has ended. */
    static ListView list(Fragment f) {
        View root = f.getView();
        // Rows are read only once the progress view is gone, that is, once loading has ended.
        waitFor("the list", () -> root.findViewById(R.id.progress).getVisibility() == View.GONE);
        return (ListView) root.findViewById(R.id.usersList);
    }

    private static List<String> rows(Fragment f) {
        ListView l = list(f);
        // Each row is built through the adapter with no view to reuse, so rows outside the visible
        // area count too.
        return IntStream.range(0, l.getCount()).mapToObj(i -> text(l.getAdapter().getView(i, null, l), R.id.title))
                .collect(Collectors.toList());
    }

    /** This test's rows. */
    private List<String> mine(Fragment f) {
        return rows(f).stream().filter(r -> r.endsWith(tag)).collect(Collectors.toList());
    }

    private static String text(View v, int id) {
        // A row that is itself a `TextView` is read directly, and any other row is searched for
        // the child with that id.
        return ((TextView) (v instanceof TextView ? v : v.findViewById(id))).getText().toString();
    }

    private static void click(Fragment f, int position) {
        shadowOf(list(f)).performItemClick(position);
    }
}
