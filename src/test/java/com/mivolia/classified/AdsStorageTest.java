/*
 * Exercises the banner, ad package and storage screens end to end against the backend whose data
 * db() returns. Each test creates and logs in a user, seeds orders or banners under the db() lock,
 * and then drives activities through Robolectric. Screens are reached the way a user reaches them:
 * through the slide menu, the overflow popup or the + button. Results of activities started for a
 * result are handed back with receiveResult. Loads are awaited with waitFor or by idling the main
 * looper, and dialogs are told apart by identity, so a spinner or an earlier dialog is not taken
 * for the answer.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.db;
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.classified.adapters.AdsPackagesPageAdapter;
import com.mivolia.classified.customviews.BuzzAppAdView;
import com.mivolia.classified.models.AdsBanner;
import com.mivolia.classified.models.AdsPackage;
import com.mivolia.classified.util.BuzzUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TimeZone;

import server.BackendServer;
import server.Db;

@RunWith(HostTestRunner.class)
public class AdsStorageTest {

    // ---------------------------------------------------------------- helpers

    private static View bar(Activity a, int id) {
        // Every action-bar button lives in the custom view set on the action bar, so lookups go
        // there.
        return a.getActionBar().getCustomView().findViewById(id);
    }

    /** Opens the slide menu from the host, picks the item, gives the host the menu's answer: the screen it starts. */
    private static <T extends Activity> ActivityController<T> viaSlideMenu(Activity host, String item, Class<T> screen) {
        // The menu is itself an activity started for a result. Its answer goes back to the host,
        // which then starts the chosen screen.
        bar(host, R.id.slide_menu_btn).performClick();
        IntentForResult req = shadowOf(host).getNextStartedActivityForResult();
        SlideMenuActivity m = Robolectric.buildActivity(SlideMenuActivity.class, req.intent).setup().get();
        // The item is found by its label in the menu's string array, so the position follows the
        // resource; a label that is not there gives -1.
        int pos = Arrays.asList(m.getResources().getStringArray(R.array.SLIDE_MENU_OPTION)).indexOf(item);
        ListView list = (ListView) m.findViewById(R.id.list);
        // getChildAt needs the row on screen, so this waits until the list has laid out that
        // position.
        waitFor("the menu", () -> list.getChildCount() > pos);
        list.performItemClick(list.getChildAt(pos), pos, pos);
        // Hands the menu's result code and intent to the host, as onActivityResult would receive
        // them.
        shadowOf(host).receiveResult(req.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        Intent next = started(host);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static ListView rows(View root, int n) {
        ListView list = (ListView) root.findViewById(R.id.usersList);
        // Requires both the count n and at least one laid-out row, because an adapter that is
        // already set can still be empty while its data loads.
        waitFor(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == n && list.getChildCount() > 0);
        return list;
    }

    private static View row(ListView list, int i) {
        // Builds a fresh view from the adapter with no recycled view, so any position can be read
        // even when it is off screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Latest dialog of any kind; callers that need a new one use newDialog instead.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog newDialog(AlertDialog before) {
        // ProgressDialog is a subclass of AlertDialog, so the spinner shown during a server call
        // would otherwise pass as the new dialog. Comparing with before skips the one that was
        // already open.
        waitFor("a dialog", () -> dialog() != null && dialog() != before && dialog().isShowing()
                && !(dialog() instanceof ProgressDialog));
        return dialog();
    }

    /** The dialog's positive button, and the looper runs its click. */
    private static void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The activity started last (the queue holds the newest first; startActivityForResult records there too). */
    private static Intent started(Activity a) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Clearing after the read stops older starts from being returned by the next call.
        Intent last = shadowOf(a).getNextStartedActivity();
        shadowOf(a).clearNextStartedActivities();
        return last;
    }

    private static Db.AdOrder order(Db.User u, String pack, boolean paid) {
        // The id increment and the add run under the db() lock, which the tests also hold around
        // their other db() changes, so code holding that lock sees them as one step.
        synchronized (db()) {
            Db.AdOrder o = new Db.AdOrder();
            o.id = db().nextOrderId++;
            o.userId = u.id;
            o.packageId = pack;
            // Times are Unix seconds; the expiry comes from the package through Db.expiry.
            o.purchasedSec = System.currentTimeMillis() / 1000;
            o.expiresSec = Db.expiry(db().adPackage(pack), o.purchasedSec);
            o.paid = paid;
            db().adOrders.add(o);
            return o;
        }
    }

    private static File picture(int w, int h) throws Exception {
        // nanoTime gives every picture its own file. The bitmap is transparent; only its width and
        // height matter to the tests.
        File f = new File(System.getProperty("java.io.tmpdir"), "pic-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Set by addScreen, so a later step can hand the add screen's result back to the banner list
     * with the request that started it. Each call overwrites it.
     */
    private static IntentForResult req;

    /** The banner list, then its + button: the add screen showing my usable packs. */
    private static AdsAddBannerActivity addScreen(AdsBannerListActivity list, int packs) {
        bar(list, R.id.add_banner_btn).performClick();
        req = shadowOf(list).getNextStartedActivityForResult();
        // The add screen must be started with request code 21.
        assertEquals(21, req.requestCode);
        AdsAddBannerActivity a = Robolectric.buildActivity(AdsAddBannerActivity.class, req.intent).setup().get();
        // The pack list sits in the fragment container, so rows searches there.
        rows(a.findViewById(R.id.fragment_container), packs);
        return a;
    }

    /** Picks the first pack: the banner form, its countries loaded. */
    private static void pickPack(AdsAddBannerActivity a) {
        ListView packs = (ListView) a.findViewById(R.id.usersList);
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        // The form is not usable before its countries arrive, so this waits for the fragment, its
        // flipper and more than one country row.
        waitFor("the form and its countries", () -> a.adsAddFragment != null && a.adsAddFragment.flipper != null
                && ((ListView) a.adsAddFragment.getView().findViewById(R.id.usersList)).getAdapter().getCount() > 1);
    }

    /** The picture button, then Take photo (0) or Choose from gallery (1). */
    private static void choosePicture(View form, int which) {
        form.findViewById(R.id.image_btn).performClick();
        // The picture button opens an item dialog; the item index selects the source.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private static AdsBannerListActivity bannerList() {
        return Robolectric.buildActivity(AdsBannerListActivity.class).setup().get();
    }

    private static AdsPackageListActivity packagesScreen() {
        AdsBannerListActivity list = bannerList();
        bar(list, R.id.overflow_btn).performClick();
        // The popup is read back through its shadow, and its click listener is called with the
        // packages item.
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_ads_package));
        Intent next = started(list);
        assertEquals(AdsPackageListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AdsPackageListActivity.class, next).setup().get();
    }

    private static View page(AdsPackageListActivity a, int i) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Reads the view of the fragment the pager adapter returns for page i.
        return ((AdsPackagesPageAdapter) pager.getAdapter()).getItem(i).getView();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void myBannersFromTheSlideMenuShowAndDelete() throws Exception {
        Db.User u = TestUtil.newUser("Ann Banner");
        TestUtil.logIn(u);
        // A paid order for pack "1" gives the banner an order to belong to.
        Db.AdOrder o = order(u, "1", true);
        Db.Banner b = new Db.Banner();
        synchronized (db()) {
            BackendServer.FilePart f = new BackendServer.FilePart();
            f.filename = "b.png";
            f.contentType = "image/png";
            // 468×78 is the width later checked on the loaded picture.
            f.data = java.nio.file.Files.readAllBytes(picture(468, 78).toPath());
            b.id = db().next("banner");
            b.userId = u.id;
            b.orderId = o.id;
            // The picture goes through the server's upload store, so the list fetches it like any
            // banner image.
            b.image = db().saveUpload(f, u.id).name;
            b.link = "http://shop.example/sale";
            // Each country id sits between commas; the new banner in the next test is checked in
            // the same form.
            b.countries = ",-1,";
            // 45000 ms is shown as "45 sec" in the dialog (45000 / 1000).
            b.refreshRateMs = 45000;
            db().banners.add(b);
        }
        ClassifiedActivity home = Robolectric.buildActivity(ClassifiedActivity.class).setup().get();
        AdsBannerListActivity a = viaSlideMenu(home, "My Banners", AdsBannerListActivity.class).get();
        // The bottom container must hold an ad view as its first child.
        assertTrue(((ViewGroup) a.findViewById(R.id.bottom_ads_container)).getChildAt(0) instanceof BuzzAppAdView);
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview);
        waitFor("my banner", () -> grid.getChildCount() == 1);
        ImageView pic = (ImageView) grid.getChildAt(0).findViewById(R.id.imageView);
        // Checking the bitmap width confirms that the real picture was decoded and is not a
        // placeholder.
        waitFor("its picture", () -> pic.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 468);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AlertDialog d = dialog();
        assertEquals("http://shop.example/sale", text(d.getWindow().getDecorView(), R.id.txtAdUrl));
        assertEquals("Refresh rate: 45 sec", text(d.getWindow().getDecorView(), R.id.txtRefreshRate));
        // The positive button deletes the banner on the server.
        press(d);
        AlertDialog done = newDialog(d);
        assertEquals("Banner removed successfully", shadowOf(done).getMessage().toString());
        assertFalse(db().banners.contains(b));
        // The grid's adapter is emptied in place and the empty message is shown, without a reload.
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_msg_view).getVisibility());

        // A fresh list screen shows the same empty state when it comes from loading.
        AdsBannerListActivity none = bannerList();
        TextView empty = (TextView) none.findViewById(R.id.empty_msg_view);
        waitFor("the empty state", () -> empty.getVisibility() == View.VISIBLE && empty.getText().length() > 0);
        assertEquals("You don't have any banner, click on + to Add new banner", empty.getText().toString());
    }

    @Test
    public void addsABannerOnAnUnusedPaidPack() throws Exception {
        Db.User u = TestUtil.newUser("Bob Banner");
        TestUtil.logIn(u);
        // Used packs are not offered, so only pack 5 is listed and addScreen expects one row.
        order(u, "2", true).used = true;
        Db.AdOrder o = order(u, "5", true); // up to 2 banners
        AdsBannerListActivity list = bannerList();
        AdsAddBannerActivity a = addScreen(list, 1);
        pickPack(a);

        View form = a.adsAddFragment.getView();
        choosePicture(form, 1);
        IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        // The gallery pick must use request 1002. The path extra it returns then leads to a crop
        // started with 2001.
        assertEquals(1002, gallery.requestCode);
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", picture(900, 300).getAbsolutePath()));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2001, crop.requestCode);
        // The crop screen runs as a real activity, with the intent the form built.
        Activity cropper = Robolectric.buildActivity(eu.janmuller.android.simplecropimage.CropImage.class, crop.intent)
                .setup().get();
        // Clicks the view at this place in the crop layout; its result is then handed back to the
        // form.
        ViewGroup root = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ImageView preview = (ImageView) form.findViewById(R.id.imageView);
        // The preview holds a 468-wide bitmap although the picked picture was 900×300.
        waitFor("the preview", () -> preview.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 468);

        ((EditText) form.findViewById(R.id.urlEdit)).setText("shop.example/new");
        EditText rate = (EditText) form.findViewById(R.id.edtRefreshRate);
        // 61 is above the allowed 30-60 range, so submit stops with an error on the field.
        rate.setText("61");
        form.findViewById(R.id.submit).performClick();
        assertEquals("Refresh rate value must be within 30-60", rate.getError().toString());
        rate.setText("40");
        form.findViewById(R.id.btnSelectCountry).performClick();
        ListView countries = (ListView) form.findViewById(R.id.usersList);
        waitFor("the countries", () -> countries.getChildCount() > 2);
        // Rows 1 and 2 of the country list are the first two countries in db(), as the check on
        // b.countries below shows.
        countries.getChildAt(1).performClick();
        countries.getChildAt(2).performClick();
        // Here back closes the country page, not the screen.
        a.onBackPressed();
        // The dialog open before submit is kept, so the new one can be told apart from it.
        AlertDialog before = dialog();
        form.findViewById(R.id.submit).performClick();
        AlertDialog ok = newDialog(before);
        assertEquals(a.getString(R.string.banner_uploaded_msg), shadowOf(ok).getMessage().toString());
        press(ok);

        assertTrue(a.isFinishing());
        Db.Banner b = db().banners.get(db().banners.size() - 1);
        assertEquals(u.id, b.userId);
        assertEquals(o.id, b.orderId);
        assertEquals("shop.example/new", b.link);
        // 40 seconds are stored as 40000 ms.
        assertEquals(40000, b.refreshRateMs);
        assertEquals("," + db().countries.get(0).id + "," + db().countries.get(1).id + ",", b.countries);
        AdsBanner back = (AdsBanner) shadowOf(a).getResultIntent().getSerializableExtra("banner");
        assertEquals(String.valueOf(b.id), back._ID);
        // Gives the list the add screen's result, with the stored request, as the system would.
        shadowOf(list).receiveResult(req.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.gridview);
        waitFor("the new banner in the list", () -> grid.getChildCount() == 1);
        addScreen(list, 1); // the pack has room for its second banner
    }

    @Test
    public void adPackagesCatalogueAndPaidPurchase() {
        Db.User u = TestUtil.newUser("Cy Packs");
        TestUtil.logIn(u);
        AdsPackageListActivity a = packagesScreen();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // The pager has two pages: the catalogue and the user's own orders.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("My Packages", pager.getAdapter().getPageTitle(1).toString());
        // The catalogue lists every package in db().
        ListView catalogue = rows(page(a, 0), db().adPackages.size());
        View monthly = row(catalogue, 1);
        assertEquals("Monthly", text(monthly, R.id.title));
        assertEquals("Price:$25", text(monthly, R.id.price));
        assertEquals("For 1 month", text(monthly, R.id.pack_type_value));

        monthly.findViewById(R.id.purchase_btn).performClick();
        AlertDialog confirm = dialog();
        press(confirm);
        AlertDialog pay = newDialog(confirm);
        assertEquals(a.getString(R.string.ad_pack_purchased_success_msg), shadowOf(pay).getMessage().toString());
        Db.AdOrder o = db().adOrders.get(db().adOrders.size() - 1);
        assertEquals(u.id, o.userId);
        assertEquals("2", o.packageId);
        // Buying a paid package records an unpaid order before any payment.
        assertFalse(o.paid);
        press(pay);
        // Pressing the payment dialog starts a view intent on the pay page for that order.
        Intent browser = started(a);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/classifieds/pay.php?order=" + o.id));
        // The catalogue still lists every package after the purchase.
        rows(page(a, 0), db().adPackages.size());
    }

    @Test
    public void myPackagesShowDatesUseAndPayNow() {
        Db.User u = TestUtil.newUser("Di Orders");
        TestUtil.logIn(u);
        // One used paid order and one unpaid order, so My Packages shows two rows.
        order(u, "1", true).used = true;
        Db.AdOrder unpaid = order(u, "3", false);
        AdsPackageListActivity a = packagesScreen();
        // Page 1 is built next to page 0, so its rows can load before the page is selected.
        rows(page(a, 1), 2);
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        ListView mine = rows(page(a, 1), 2);

        // The unpaid Yearly order is row 0 and the used order is row 1.
        View yearly = row(mine, 0);
        assertEquals("Yearly", text(yearly, R.id.title));
        assertTrue(text(yearly, R.id.purchase_date).startsWith("Purchased on: "));
        assertEquals(View.VISIBLE, yearly.findViewById(R.id.expired_date).getVisibility());
        // Unused rows are white; used rows are dark grey and have no purchase button.
        assertEquals(Color.WHITE, ((ColorDrawable) yearly.getBackground()).getColor());
        View used = row(mine, 1);
        assertEquals(Color.DKGRAY, ((ColorDrawable) used.getBackground()).getColor());
        assertEquals(View.GONE, used.findViewById(R.id.purchase_btn).getVisibility());

        // On an unpaid order the button leads to payment for that same order.
        yearly.findViewById(R.id.purchase_btn).performClick();
        Intent browser = started(a);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/classifieds/pay.php?order=" + unpaid.id));
    }

    @Test
    public void storagePlansFromTheSlideMenuAndUpgrade() {
        Db.User u = TestUtil.newUser("Eve Storage");
        TestUtil.logIn(u);
        ActivityController<StorageActivity> c = viaSlideMenu(bannerList(), "Storage", StorageActivity.class);
        StorageActivity a = c.get();
        // The plans list sits directly in the content view.
        ListView plans = rows(a.findViewById(android.R.id.content), db().storagePlans.size());
        View basic = row(plans, 0);
        // The first plan is shown as available and offers no upgrade button.
        assertEquals(View.VISIBLE, basic.findViewById(R.id.available).getVisibility());
        assertEquals(View.GONE, basic.findViewById(R.id.update_storage_btn).getVisibility());
        View pro = row(plans, 2);
        assertEquals("Pro", text(pro, R.id.title));

        pro.findViewById(R.id.update_storage_btn).performClick();
        AlertDialog confirm = dialog();
        press(confirm);
        AlertDialog pay = newDialog(confirm);
        assertEquals(a.getString(R.string.storage_purchasing_msg), shadowOf(pay).getMessage().toString());
        Db.StorageOrder o = db().storageOrders.get(db().storageOrders.size() - 1);
        assertEquals(u.id, o.userId);
        // Row 2 is plan "3".
        assertEquals("3", o.planId);
        assertFalse(o.paid);
        press(pay);
        Intent browser = started(a);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/classifieds/pay.php?order=" + o.id));

        // Marking the order paid and cycling pause and resume makes the screen reload, which
        // should then show Pro as available.
        o.paid = true;
        c.pause().resume();
        waitFor("Pro as my plan", () -> plans.getAdapter().getCount() == 3
                && row(plans, 2).findViewById(R.id.available).getVisibility() == View.VISIBLE);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void bannerPictureMustBeLandscapeAndAtLeast500x75() throws Exception {
        Db.User u = TestUtil.newUser("Fay Sizes");
        TestUtil.logIn(u);
        order(u, "1", true);
        AdsAddBannerActivity a = addScreen(bannerList(), 1);
        pickPack(a);
        // 499 wide fails the width minimum, 74 high fails the height minimum, and 600×700 is
        // portrait. 500×75, the smallest size accepted, is tried afterwards.
        int[][] sizes = { { 499, 100 }, { 600, 74 }, { 600, 700 } };
        String[] says = { "Invalid image, Ad image size support 500x80 min", "Invalid image, Ad image size support 500x80 min",
                "Invalid image, Ad image support landscape only" };
        for (int i = 0; i < sizes.length; i++) {
            // Calls the crop result handler directly with request 2001 and the picture path,
            // skipping the crop screen.
            a.onActivityResult(2001, Activity.RESULT_OK,
                    new Intent().putExtra("image-path", picture(sizes[i][0], sizes[i][1]).getAbsolutePath()));
            // Each rejection shows a dialog with its own message.
            assertEquals(says[i], shadowOf(dialog()).getMessage().toString());
        }
        ImageView preview = (ImageView) a.adsAddFragment.getView().findViewById(R.id.imageView);
        a.onActivityResult(2001, Activity.RESULT_OK,
                new Intent().putExtra("image-path", picture(500, 75).getAbsolutePath()));
        waitFor("the preview", () -> preview.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 468);
    }

    @Test
    public void aCameraPhotoGoesToTheBannerCrop() throws Exception {
        Db.User u = TestUtil.newUser("Hal Camera");
        TestUtil.logIn(u);
        order(u, "1", true);
        AdsAddBannerActivity a = addScreen(bannerList(), 1);
        pickPack(a);
        // Registers the media store host from PhotosTest under the media store authority before
        // the camera is chosen.
        Robolectric.setupContentProvider(PhotosTest.MediaStoreHost.class, MediaStore.AUTHORITY);
        choosePicture(a.adsAddFragment.getView(), 0);
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes a 900×150 picture at captureUri, where the camera app would have saved it.
        java.nio.file.Files.copy(picture(900, 150).toPath(), new File(a.captureUri.getPath()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The capture result carries no data; the form must read the file at captureUri.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2001, crop.requestCode);
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        // Decoding only the bounds reads the size without loading pixels. A width of 900 shows
        // that the photo reaches the crop unscaled.
        BitmapFactory.decodeFile(crop.intent.getStringExtra("image-path"), op);
        assertEquals(900, op.outWidth);
    }

    @Test
    public void aRefusedStorageUpgradeOffersNothingToPay() {
        Db.User u = TestUtil.newUser("Ivy Refused");
        TestUtil.logIn(u);
        StorageActivity a = Robolectric.buildActivity(StorageActivity.class).setup().get();
        ListView plans = rows(a.findViewById(android.R.id.content), db().storagePlans.size());
        // The paid order for plan "2" is added after the list has loaded, so the screen still
        // offers that plan's upgrade.
        synchronized (db()) {
            Db.StorageOrder o = new Db.StorageOrder();
            o.id = db().nextOrderId++;
            o.userId = u.id;
            o.planId = "2";
            o.paid = true;
            db().storageOrders.add(o);
        }
        row(plans, 1).findViewById(R.id.update_storage_btn).performClick();
        AlertDialog confirm = dialog();
        press(confirm);
        AlertDialog refused = newDialog(confirm);
        assertEquals("This is already your storage plan", shadowOf(refused).getMessage().toString());
        // The refusal has no positive button, so nothing leads on to payment.
        assertEquals(View.GONE, refused.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void aFreePackIsPaidAtOnceAndAsksNoPayment() {
        Db.User u = TestUtil.newUser("Gus Free");
        TestUtil.logIn(u);
        AdsPackageListActivity a = packagesScreen();
        ListView catalogue = rows(page(a, 0), db().adPackages.size());
        assertEquals("Price:Free", text(row(catalogue, 0), R.id.price));
        row(catalogue, 0).findViewById(R.id.purchase_btn).performClick();
        AlertDialog confirm = dialog();
        press(confirm);
        // Waits until the confirm dialog is replaced and no spinner is showing. The latest dialog
        // still being the spinner then proves that no payment dialog followed.
        waitFor("the purchase", () -> dialog() != confirm && !(dialog() instanceof ProgressDialog && dialog().isShowing()));
        assertTrue(dialog() instanceof ProgressDialog);
        // Every order of this user must be for pack "1" and already paid.
        assertTrue(db().adOrders.stream().filter(o -> o.userId == u.id).allMatch(o -> o.paid && o.packageId.equals("1")));
        // The catalogue row then shows a purchase date of the form "Purchased on: … at …".
        waitFor("the catalogue says it was bought", () -> catalogue.getAdapter().getCount() > 0
                && text(row(catalogue, 0), R.id.purchase_date).matches("Purchased on:.+ at .+"));
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        View row = row(rows(page(a, 1), 1), 0);
        // A paid order has no purchase button.
        assertEquals(View.GONE, row.findViewById(R.id.purchase_btn).getVisibility());
    }

    @Test
    public void myPackagesOpenedWhileTheyLoadShowEachOnce() {
        Db.User u = TestUtil.newUser("Jo Twice");
        TestUtil.logIn(u);
        order(u, "1", true);
        order(u, "3", false);
        AdsPackageListActivity a;
        synchronized (db()) { // the server answers once the page is shown
            a = packagesScreen();
            ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        }
        // Once the lock is released, this waits for the queued tasks and runs the main looper so
        // both loads have answered.
        TestUtil.tasksRan();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Two orders must give two rows, each once, although the page was shown while loading.
        assertEquals(2, ((ListView) page(a, 1).findViewById(R.id.usersList)).getAdapter().getCount());
    }

    @Test
    public void countryPageOpensAndClosesWhenTheCountriesFailedToLoad() {
        Db.User u = TestUtil.newUser("Kim Nowhere");
        TestUtil.logIn(u);
        order(u, "1", true);
        Db.Country broken = new Db.Country(); // a country the server cannot list
        synchronized (db()) {
            // Index 0 places it first in what the server lists.
            db().countries.add(0, broken);
        }
        try {
            AdsAddBannerActivity a = addScreen(bannerList(), 1);
            ListView packs = (ListView) a.findViewById(R.id.usersList);
            packs.performItemClick(packs.getChildAt(0), 0, 0);
            // Picking the pack brings the parse error dialog instead of a loaded country list.
            AlertDialog error = newDialog(dialog());
            assertEquals(a.getString(R.string.json_parsing_error), shadowOf(error).getMessage().toString());
            press(error);
            a.adsAddFragment.getView().findViewById(R.id.btnSelectCountry).performClick();
            a.onBackPressed();
            // Back from the country page returns the flipper to child 0, the form.
            assertEquals(0, a.adsAddFragment.flipper.getDisplayedChild());
        } finally {
            // Removed in finally because db() is shared with the other tests.
            synchronized (db()) {
                db().countries.remove(broken);
            }
        }
    }

    @Test
    public void packageDatesAreUnixSecondsShownInDeviceTime() throws Exception {
        TimeZone tz = TimeZone.getDefault();
        // Fixing the zone makes the formatted strings the same on any machine. It is restored in
        // finally because the default zone is JVM-wide.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            JSONObject j = new JSONObject().put("Package_ID", "2").put("Package_Order_ID", "9").put("available_banners", 3)
                    .put("description", "d").put("duration_value", 1).put("package_term", "m").put("max_allowed_banners", 3)
                    .put("price", "25").put("package_type", 1).put("title", "Monthly").put("is_paid", "1")
                    .put("payment_link", "http://pay.example/9").put("is_used", "1");
            // Parsing a copy of j keeps the date fields out of j, so q starts without them.
            AdsPackage p = BuzzUtils.getAdsfromJson(new JSONObject(j.toString()).put("Purchased_Date_Time", "1700000000")
                    .put("Exp_Date_Time", "1702592000"));
            assertEquals("15-Nov-2023 at 00:13", p.Purchased_Date_Time);
            // The expiry is 1702592000 − 1700000000 = 2592000 seconds (30 days) later, so both
            // strings show the same clock time.
            assertEquals("15-Dec-2023 at 00:13", p.expired_date);
            // With is_paid "1" the pay link is dropped.
            assertEquals("", p.payLink);
            assertTrue(p.isUsed);
            // Empty and whitespace-only dates format as empty text, and is_paid "0" keeps the
            // link.
            AdsPackage q = BuzzUtils.getAdsfromJson(j.put("Purchased_Date_Time", "").put("Exp_Date_Time", " ").put("is_paid", "0"));
            assertEquals("", q.Purchased_Date_Time);
            assertEquals("", q.expired_date);
            assertEquals("http://pay.example/9", q.payLink);
        } finally {
            TimeZone.setDefault(tz);
        }
    }
}
