/*
 * Drives the ad-posting form with Robolectric against the server rows in TestUtil.db(). The four
 * tests cover posting an ad with two photos after reaching the form from the home screen's slide
 * menu, the form's checks followed by a paid package, list errors, and a camera result that
 * arrives after the screen was recreated. The helpers all act on the field `a`, so open() or a
 * direct build must come first. Several helpers read whichever dialog Robolectric recorded last,
 * so each click has to happen before the assertion that inspects its dialog.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimerix.customgallery.ChooseFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.Db;

@RunWith(HostTestRunner.class)
public class ClassifiedPostNewAdsActivityTest {
    /**
     * The form under test. The tests reassign it whenever a new instance replaces the old one (the
     * rebuild in listErrorsAreShown, the recreate) so that later helpers reach the live screen.
     */
    private ClassifiedPostNewAdsActivity a;

    @Before
    public void setUp() {
        TestUtil.db();
        // Registers PhotosTest.MediaStoreHost under the media store authority before each test, so
        // the form's media-store calls for camera and gallery pictures reach a provider.
        Robolectric.setupContentProvider(PhotosTest.MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Test
    public void postsAnAdWithPhotosFromTheSlideMenu() throws Exception {
        ClassifiedActivity home = Robolectric.buildActivity(ClassifiedActivity.class).setup().get();
        // Clicks the slide-menu button and takes the intent that home started. The menu is then
        // built from that intent, its row 1 is clicked, and the menu's result is handed back to
        // home, which in turn starts the form that open() builds.
        home.getActionBar().getCustomView().findViewById(R.id.slide_menu_btn).performClick();
        Intent toMenu = shadowOf(home).getNextStartedActivity();
        SlideMenuActivity menu = Robolectric.buildActivity(SlideMenuActivity.class, toMenu).setup().get();
        ListView items = (ListView) menu.getFragmentManager().findFragmentByTag("menu").getView().findViewById(R.id.list);
        shadowOf(items).performItemClick(1);
        shadowOf(home).receiveResult(toMenu, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        open(shadowOf(home).getNextStartedActivity());

        // Row 0 of each spinner is not a real entry. The third argument is the row expected at
        // index 1 of the dependent list: subcategory after category, state after country.
        choose(R.id.select_category, 1, "Cars");
        choose(R.id.select_subcategory, 1, null);
        choose(R.id.select_country, 1, "California");
        choose(R.id.select_state, 2, null);
        choose(R.id.select_user_type, 1, null);
        // Writes a 60×40 PNG into the app's files directory. Its path is returned below as the
        // "path" extra, as if picked in ChooseFileActivity.
        File gallery = picture(new File(a.getFilesDir(), "gallery.png"));
        // Slot 1, while empty, offers two choices; choice 1 starts the gallery chooser.
        Intent pick = photo(R.id.dir_image_browse_btn1, 2, 1);
        assertEquals(ChooseFileActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", gallery.getPath()));
        // Choice 0 of slot 10 starts the camera. The picture is written to the intent's
        // EXTRA_OUTPUT path before the result arrives, and the result carries no data, so the form
        // has to find the file through that path alone.
        Intent camera = photo(R.id.dir_image_browse_btn10, 2, 0);
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // Both slots show the 60-pixel-wide bitmap that picture() wrote.
        assertEquals(60, PhotosTest.width(a.findViewById(R.id.imageView1)));
        assertEquals(60, PhotosTest.width(a.findViewById(R.id.imageView10)));
        a.findViewById(R.id.dir_image_browse_btn10).performClick();
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount()); // a filled slot may be cleared

        // The package radios sit in separate rows, yet they act as one group: checking 0 after 2
        // unchecks 2.
        packageRadio(2).performClick();
        packageRadio(0).performClick();
        assertTrue(packageRadio(0).isChecked() && !packageRadio(2).isChecked());
        // nanoTime makes the title unique, so posted() finds this run's listing among rows left by
        // other tests.
        String title = "Van " + System.nanoTime();
        fill(title, "Ann Lee", "ann@mail.example");
        assertEquals(a.getString(R.string.classified_submit_success_message), submit());
        // Confirming the success dialog finishes the form.
        press();
        assertTrue(a.isFinishing());
        Db.Listing l = posted(title);
        // Joins categoryId, locationId, packageId, userType, the image count (the two slots filled
        // above) and the paid flag with spaces, so one comparison checks them all.
        assertEquals("11 12 1 2 [2] true",
                String.join(" ", l.categoryId, l.locationId, l.packageId, l.userType, "[" + l.images.size() + "] " + l.paid));
    }

    /** The form's checks hold; then a paid package offers Pay now, which opens the payment link. Texts go as typed. */
    @Test
    public void formChecksThenPaidPackageOffersPayNow() throws Exception {
        // Built without the home screen's intent.
        open(null);
        // Count of listings before the failed submits; the check after them proves that none were
        // posted.
        int listings = TestUtil.db().listings.size();
        fill("", "", "");
        a.findViewById(R.id.submit).performClick();
        // With nothing chosen, the missing category is reported in a dialog rather than as a field
        // error.
        assertEquals("Please select category", dialogMessage());
        choose(R.id.select_category, 3, null);
        // Each check() fills the three fields, submits, and expects the error on the named field.
        // Fields are filled one by one, so each step moves the first failing field forward: title,
        // then name, then email presence, then email format ("ann@mail" is rejected).
        check("", "", "", R.id.title, "Please enter Title");
        check("Sofa", "", "", R.id.nameEdit, "Please enter your full name");
        check("Sofa", "Ann Lee", "", R.id.emailEdit, "Please enter email address");
        check("Sofa", "Ann Lee", "ann@mail", R.id.emailEdit, "Invalid email address");
        assertEquals(listings, TestUtil.db().listings.size());

        // Row 1's package leads to the payment message and the Pay now link rather than the plain
        // success message.
        packageRadio(1).performClick();
        String title = "Café crème " + System.nanoTime();
        fill(title, "Zoë Brûlé", "zoe@mail.example");
        // The payment message resource holds a literal backslash-n, and the dialog shows it as a
        // line break; replace() does the same to build the expected text.
        assertEquals(a.getString(R.string.classified_submit_success_message_payment).replace("\\n", "\n"), submit());
        Db.Listing l = posted(title);
        assertEquals("Zoë Brûlé", l.name);
        // The listing stays unpaid until payment happens.
        assertFalse(l.paid);
        press();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The payment link carries the server's order id for this listing.
        assertEquals("http://api.example/classifieds/pay.php?order=" + l.orderId, open.getDataString());
        assertTrue(a.isFinishing());
    }

    /** A row the server cannot list (no title) breaks a list: the form says so. */
    @Test
    public void listErrorsAreShown() throws Exception {
        try {
            // Node 901 under 900 has no title. Selecting category row 6 makes the form load a
            // sub-list, and that load is expected to end with the json_parsing_error dialog.
            node("900", "0", "Garden");
            node("901", "900", null);
            open(null);
            choose(R.id.select_category, 6, null);
            assertEquals(a.getString(R.string.json_parsing_error), dialogMessage());

            // A top-level node without a title breaks the category list itself. A newly built form
            // therefore fails while loading, and only settled() is waited for.
            node("902", "0", null);
            a = Robolectric.buildActivity(ClassifiedPostNewAdsActivity.class).setup().get();
            settled();
            assertEquals(a.getString(R.string.json_parsing_error), dialogMessage());
        } finally {
            synchronized (TestUtil.db()) {
                TestUtil.db().categories.removeIf(n -> n.id.startsWith("90"));
            }
        }
    }

    @Test
    public void theCamerasPictureFillsItsSlotAfterTheScreenWasRecreated() throws Exception {
        // The controller is kept so that recreate() can replace the activity later in the same
        // test.
        ActivityController<ClassifiedPostNewAdsActivity> c = Robolectric.buildActivity(ClassifiedPostNewAdsActivity.class).setup();
        a = c.get();
        settled();
        Intent camera = photo(R.id.dir_image_browse_btn10, 2, 0);
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The camera intent and its output path come from the old instance. Slot 10 can fill only
        // if the new instance still resolves the result to that path.
        a = c.recreate().get(); // the system ended the screen while the camera was open
        settled();
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(60, PhotosTest.width(a.findViewById(R.id.imageView10)));
    }

    /** A category on the server. */
    private static void node(String id, String parent, String title) {
        // Adds a category row. The lock on TestUtil.db() is held only for the add.
        Db.Node n = new Db.Node();
        n.id = id;
        n.parentId = parent;
        n.title = title;
        synchronized (TestUtil.db()) {
            TestUtil.db().categories.add(n);
        }
    }

    /** The form, once its lists and packages have loaded. */
    private void open(Intent i) {
        // A null intent builds the form as if launched directly.
        a = Robolectric.buildActivity(ClassifiedPostNewAdsActivity.class, i).setup().get();
        // Waits for three package rows, then for no progress dialog to remain.
        waitFor("the packages", () -> ((ViewGroup) a.findViewById(R.id.packageContainer)).getChildCount() == 3);
        settled();
    }

    /** No task of the form runs (each shows a progress dialog). */
    private static void settled() {
        // Checks only the latest dialog: it passes if that dialog is not a ProgressDialog or is no
        // longer showing.
        waitFor("the form", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Selects the row; the sub-list's first real row is then `first`. */
    private void choose(int spinner, int position, String first) {
        ((Spinner) a.findViewById(spinner)).setSelection(position, false); // as a tap: the one-argument form also calls the listener itself here
        // Runs the main looper for 100 ms so that the selection listener and the work it posts run
        // before settled() checks for tasks.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(100));
        settled();
        if (first != null) {
            // The category spinner feeds the subcategory list; any other spinner is read against
            // the state list.
            Spinner sub = a.findViewById(spinner == R.id.select_category ? R.id.select_subcategory : R.id.select_state);
            // Renders adapter position 1 and reads its text, which is the first row after the
            // placeholder.
            assertEquals(first, ((TextView) sub.getAdapter().getView(1, null, sub)).getText().toString());
        }
    }

    /** Picks choice `which` of the slot's `options`; the screen it starts. */
    private Intent photo(int slot, int options, int which) {
        a.findViewById(slot).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Asserts how many choices the slot's dialog offers, which differs between empty and
        // filled slots (2 vs 3 above).
        assertEquals(options, d.getListView().getCount());
        shadowOf(d).clickOnItem(which);
        // Returns null if the chosen option started no screen.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Creates the parent folders, then writes a 60×40 PNG at full quality, which is where the
     * width checks get their 60.
     */
    private static File picture(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * The radio button in package row i of packageContainer.
     */
    private RadioButton packageRadio(int i) {
        return ((ViewGroup) a.findViewById(R.id.packageContainer)).getChildAt(i).findViewById(R.id.packItemTitle);
    }

    private void fill(String title, String name, String email) {
        ((EditText) a.findViewById(R.id.title)).setText(title);
        ((EditText) a.findViewById(R.id.nameEdit)).setText(name);
        ((EditText) a.findViewById(R.id.emailEdit)).setText(email);
    }

    private void check(String title, String name, String email, int field, String error) {
        fill(title, name, email);
        a.findViewById(R.id.submit).performClick();
        // String.valueOf turns a missing error into "null", so the assertion fails with a mismatch
        // rather than a NullPointerException.
        assertEquals(error, String.valueOf(((EditText) a.findViewById(field)).getError()));
    }

    /**
     * Reads the message of the latest alert dialog.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Submits; the text of the dialog it ends with. */
    private String submit() {
        a.findViewById(R.id.submit).performClick();
        // Waits until the latest alert dialog is a showing dialog that is not a ProgressDialog,
        // which means the submit's progress step has ended.
        waitFor("the submit", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        View v = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Follows first children down the dialog's custom view until it reaches a TextView, for
        // example layout → layout → text. The text has to be the first leaf on that path.
        while (!(v instanceof TextView)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return ((TextView) v).getText().toString();
    }

    private void press() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that what the button posts (finishing, starting the payment
        // link) has run before the caller asserts.
        shadowOf(a.getMainLooper()).idle();
    }

    /**
     * Looks up the listing by exact title under the db lock, since the server side may be writing
     * listings at the same time.
     */
    private static Db.Listing posted(String title) {
        synchronized (TestUtil.db()) {
            return Db.find(TestUtil.db().listings, x -> x.title.equals(title));
        }
    }
}
