/*
 * Drives the image picker activity against a fake media store whose rows point at real PNG files,
 * which are written to a fresh temp folder before each test. Each test builds the activity with an
 * intent and waits for the album grid. It then opens an album and taps tiles, the back key or the
 * send menu item, and checks the result code and extras. The static image list is shared by the
 * provider and the tests, so it is cleared and refilled before each run. Adding a row and then
 * notifying the store URI makes the open screens reload.
 */
package com.brimerix.customgallery;

import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.brimerix.customgallery.util.model.WTDMedia;
import com.mivolia.classified.HostTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(HostTestRunner.class)
public class ChooseFileActivityTest {

    /** The host's media store: serves the images the test made (also to ChatTest's shares). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each row holds six values in the order of the column list in query. The list is static,
         * so the provider instance Robolectric creates and the tests see the same rows, and it
         * outlives a test unless cleared.
         */
        public static final List<Object[]> images = new ArrayList<>(); // _id, title, bucket name, bucket id, size, path

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes exactly the caller's projection, so a column the fake does not know
            // still exists and reads as null.
            MatrixCursor c = new MatrixCursor(projection);
            // Registering the notification URI lets a later notifyChange on that URI reach any
            // observer the activity put on this cursor; the two live-update tests wait on that
            // reload.
            c.setNotificationUri(getContext().getContentResolver(), uri);
            // Thumbnail queries get the empty cursor, so the gallery finds no ready thumbnails.
            if (uri.getPath().contains("thumbnails")) {
                return c;
            }
            // indexOf on this list maps a projection or selection column to its slot in a row.
            List<String> cols = Arrays.asList("_id", "title", "bucket_display_name", "bucket_id", "_size", "_data");
            for (Object[] row : images) {
                // Only one equality filter is served. The column is the text before "=" (with one
                // optional space), so "bucket_id = ?" gives "bucket_id", and a row is kept only
                // when its value as text equals args[0]: bucket id 10 matches "10". Sort is
                // ignored, so rows keep insertion order.
                if (selection != null && !row[cols.indexOf(selection.split(" ?=")[0])].toString().equals(args[0])) {
                    continue;
                }
                Object[] out = new Object[projection.length];
                // Copies the requested columns in projection order.
                for (int i = 0; i < projection.length; i++) {
                    out[i] = cols.contains(projection[i]) ? row[cols.indexOf(projection[i])] : null;
                }
                c.addRow(out);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are no-ops; the list changes only through addImage.
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private File dir;

    @Before
    public void makeImages() throws Exception {
        // nanoTime gives each run its own folder, so files from earlier tests or loop rounds are
        // never reused.
        dir = new File(System.getProperty("java.io.tmpdir"), "gallery-" + System.nanoTime());
        dir.mkdirs();
        // Needed because the list is static and this method also runs again inside the loop tests.
        MediaProvider.images.clear();
        // Two Camera pictures share bucket 10 and one Downloads picture is in bucket 20. That
        // gives the two albums start waits for, with Camera counting 2.
        addImage(1, "Camera", 10, "a.png");
        addImage(2, "Camera", 10, "b.png");
        addImage(3, "Downloads", 20, "c.png");
        // Registering under the media store authority routes the activity's MediaStore queries to
        // the fake provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    private void addImage(long id, String bucket, long bucketId, String name) throws Exception {
        File f = new File(dir, name);
        // A real 40×30 PNG gives the row a true file size and a path the gallery can decode.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // f.length() is read after the stream has closed, so it is the size of the complete file.
        MediaProvider.images.add(new Object[] { id, name, bucket, bucketId, f.length(), f.getAbsolutePath() });
    }

    /** A picture taken while the gallery is open: the media store tells of the change. */
    private void addImageLater(String type, long id, String bucket, long bucketId, String name) throws Exception {
        addImage(id, bucket, bucketId, name);
        // The URI is chosen by type, but query ignores it and serves the same rows, so a video
        // gallery also sees these PNG files.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(type.equals("image")
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
    }

    private ActivityController<ChooseFileActivity> start(Intent intent) {
        // setup() takes the activity through create, start and resume.
        ActivityController<ChooseFileActivity> c = Robolectric.buildActivity(ChooseFileActivity.class, intent).setup();
        GridView albums = (GridView) c.get().findViewById(R.id.gcGridViewServices);
        // Albums load asynchronously, so both the adapter count and the laid-out children must
        // reach 2 before a tile can be clicked.
        waitFor("albums", () -> albums.getAdapter().getCount() == 2 && albums.getChildCount() == 2);
        return c;
    }

    private GridView openAlbum(ChooseFileActivity a, int index) {
        GridView albums = (GridView) a.findViewById(R.id.gcGridViewServices);
        // The click goes to the tile's image view, not to the grid item.
        albums.getChildAt(index).findViewById(R.id.gcImageViewService).performClick();
        waitFor("album opened", () -> a.findViewById(R.id.PhoneImageGrid) != null);
        GridView images = (GridView) a.findViewById(R.id.PhoneImageGrid);
        // Waits until every image tile is laid out, so thumb can reach any index by child
        // position.
        waitFor("images", () -> images.getAdapter() != null && images.getChildCount() == images.getAdapter().getCount()
                && images.getChildCount() > 0);
        return images;
    }

    /** The gallery gives each tile's views their position as id, so they are found by place. */
    private static View thumb(GridView images, int index) {
        // Child 0 is the picture; child 1 is the tick mark checked in the multi-select test.
        return ((ViewGroup) images.getChildAt(index)).getChildAt(0);
    }

    @Test
    public void picksOneImageFromAnAlbum() {
        // Without isMultiple, one tap picks the picture and ends the activity.
        ChooseFileActivity a = start(new Intent().setType("image")).get();
        GridView albums = (GridView) a.findViewById(R.id.gcGridViewServices);
        View first = albums.getChildAt(0);
        assertEquals("Camera", ((TextView) first.findViewById(R.id.gcTextViewServiceTitle)).getText().toString());
        assertEquals("2", ((TextView) first.findViewById(R.id.gcTextCounter)).getText().toString());

        GridView images = openAlbum(a, 0);
        assertEquals(2, images.getChildCount());
        assertEquals("Camera", a.getActionBar().getTitle().toString());
        // Tile 1 of Camera is b.png because rows keep insertion order.
        thumb(images, 1).performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new File(dir, "b.png").getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void backFromAnAlbumReturnsToTheAlbums() {
        ChooseFileActivity a = start(new Intent().setType("image").putExtra("appname", "Pick")).get();
        // Index 1 is the Downloads album.
        openAlbum(a, 1);
        a.onBackPressed();
        shadowOf(a.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.PhoneImageGrid) == null);
        assertEquals("Pick", a.getActionBar().getTitle().toString());
        assertTrue(!a.isFinishing());
    }

    @Test
    public void sendsTheTickedImagesUpToTheLimit() {
        // A max_select of 1 makes the second tick exceed the limit.
        Intent i = new Intent().setType("image").putExtra("isMultiple", true).putExtra("max_select", 1);
        ChooseFileActivity a = start(i).get();
        GridView images = openAlbum(a, 0);
        thumb(images, 0).performClick();
        thumb(images, 1).performClick();
        assertEquals("Cannot use more than 1 images", ShadowToast.getTextOfLatestToast());
        // Only the first tile keeps its tick.
        assertEquals(View.VISIBLE, ((ViewGroup) images.getChildAt(0)).getChildAt(1).getVisibility());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Send returns the ticked media as a parcelable list instead of a single path.
        ArrayList<WTDMedia> picked = shadowOf(a).getResultIntent().getParcelableArrayListExtra("wtdmedialist");
        assertEquals(1, picked.size());
        assertEquals(new File(dir, "a.png").getAbsolutePath(), picked.get(0).path);
    }

    @Test
    public void albumListsFollowTheMediaStore() throws Exception {
        for (String type : new String[] { "image", "video" }) {
            // Resets the folder, the list and the provider for this round.
            makeImages();
            ChooseFileActivity a = start(new Intent().setType(type)).get();
            GridView albums = (GridView) a.findViewById(R.id.gcGridViewServices);
            // Bucket 30 is new, so a third album appears after the other two.
            addImageLater(type, 4, "Shots", 30, "d.png");
            waitFor(type + " new album", () -> albums.getChildCount() == 3);
            openAlbum(a, 2);
            a.onBackPressed();
            waitFor(type + " albums again", () -> albums.getChildCount() == 3);
            assertEquals("Shots", ((TextView) albums.getChildAt(2).findViewById(R.id.gcTextViewServiceTitle)).getText().toString());
        }
    }

    @Test
    public void anOpenAlbumFollowsTheMediaStore() throws Exception {
        for (String type : new String[] { "image", "video" }) {
            makeImages();
            ChooseFileActivity a = start(new Intent().setType(type)).get();
            GridView images = openAlbum(a, 0);
            // Bucket 10 is Camera's, so the open album gains a third tile instead of a new album
            // appearing.
            addImageLater(type, 4, "Camera", 10, "d.png");
            waitFor(type + " new picture", () -> images.getChildCount() == 3);
            thumb(images, 2).performClick();
            assertEquals(new File(dir, "d.png").getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("path"));
        }
    }
}
