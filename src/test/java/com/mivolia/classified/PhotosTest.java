/*
 * Tests FullPreviewActivity and FullImageActivity with pictures uploaded through TestUtil.upload,
 * telling the pictures apart by width. MediaStoreHost is the media-store provider that these tests
 * and ClassifiedPostNewAdsActivityTest register: it keeps every insert and answers call() with a
 * file Uri. width() reads the bitmap an image view shows, which is how each test confirms which
 * picture is displayed.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.mivolia.classified.models.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.Db;

@RunWith(HostTestRunner.class)
public class PhotosTest {
    /** The device's media store for this old-target app (paths may be written); a scanned file stays a file Uri. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Static, and never cleared in the code here, so inserts from earlier tests remain; tests
         * read only the last entry.
         */
        static final List<Object[]> inserted = new ArrayList<>();

        /**
         * Ignores the method name and extras, and returns the path argument as a file Uri under
         * EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores the target Uri and values, then returns that Uri with the new 1-based count
            // appended; for example, the third insert gets "/3".
            inserted.add(new Object[] { uri, values });
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }

        /**
         * The remaining operations do nothing: query and getType return null, and delete and
         * update report 0 rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** As a chat's profile picture opens it (an ad's pictures: ClassifiedDetailActivityTest). */
    @Test
    public void previewShowsAProfilePicture() throws Exception {
        Photo profile = new Photo();
        // Uploads a 42×30 picture; the wait below identifies it by width 42.
        profile.imagePath = url(TestUtil.upload(42, 30));
        Intent chat = new Intent(TestUtil.app(), FullPreviewActivity.class).putExtra("chat_photos", true)
                .putParcelableArrayListExtra("photos", new ArrayList<>(List.of(profile)));
        // The pager's first page holds the single profile photo passed in.
        ViewPager one = Robolectric.buildActivity(FullPreviewActivity.class, chat).setup().get().findViewById(R.id.pager);
        waitFor("the profile picture", () -> width(one.getChildAt(0)) == 42);
    }

    @Test
    public void fullImageDownloadsShowsAndReturnsThePicture() throws Exception {
        // Registers the provider here, since this class has no @Before.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        Db.Upload u = TestUtil.upload(43, 30);
        FullImageActivity a = open(url(u), false);
        View image = a.findViewById(R.id.imageView);
        // Done once the progress view is gone and the 43-pixel picture shows.
        waitFor("the picture", () -> a.findViewById(R.id.progress).getVisibility() == View.GONE && width(image) == 43);
        Object[] media = MediaStoreHost.inserted.get(MediaStoreHost.inserted.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media[0]);
        assertEquals("image/*", ((ContentValues) media[1]).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        a.onBackPressed();
        // Going back returns RESULT_OK with the saved file's details.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        File f = new File(result.getStringExtra("path"));
        assertEquals(folder(a), f.getParentFile());
        // The saved file sits in the app's picture folder and has as many bytes as the upload.
        assertEquals(u.size, f.length());
        // A media-scanner broadcast was sent for that file's Uri.
        assertEquals(Uri.fromFile(f), shadowOf(TestUtil.app()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get().getData());
        // The result also carries the original URL and the chat id "12" set by open().
        assertEquals(url(u) + " 12", result.getStringExtra("original") + " " + result.getStringExtra("chatID"));
    }

    /** A failed download says so and leaves no empty file (a group picture's name would stick to it). */
    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        // A unique name that was never uploaded, so the download fails.
        String missing = Db.url("http://api.example", "none" + System.nanoTime() + ".png");
        TestUtil.db();
        FullImageActivity a = open(missing, true);
        waitFor("the error", () -> ShadowToast.getLatestToast() != null);
        // The name checked is the URL's hashCode plus ".png".
        assertFalse(new File(folder(a), missing.hashCode() + ".png").exists());
        a.onBackPressed();
        // After the failure, going back returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /** The app's picture folder (external storage mounted). */
    private static File folder(Activity a) {
        // The app name under external storage, then media/images.
        return new File(Environment.getExternalStorageDirectory(), a.getString(R.string.app_name) + "/media/images");
    }

    private static FullImageActivity open(String url, boolean group) {
        // Marks external storage as mounted before each screen, since the folder above lives
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent i = new Intent(TestUtil.app(), FullImageActivity.class).putExtra("path", url).putExtra("thumbPath", url)
                .putExtra("chatID", "12");
        // The "isGroup" extra is added only for group pictures.
        return Robolectric.buildActivity(FullImageActivity.class, group ? i.putExtra("isGroup", true) : i).setup().get();
    }

    private static String url(Db.Upload u) {
        return Db.url("http://api.example", u.name);
    }

    /** The width of the picture shown, -1 if none. */
    static int width(View v) {
        // Takes either the ImageView itself or a view that contains imgDisplay.
        v = v instanceof ImageView ? v : v.findViewById(R.id.imgDisplay);
        Object d = ((ImageView) v).getDrawable();
        // Returns -1 for a null drawable or any drawable that is not a BitmapDrawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }
}
