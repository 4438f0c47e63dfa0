package com.mivolia.classified;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.Utility;

import eu.janmuller.android.simplecropimage.CropImage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.BackendServer;
import server.Db;

/** The host's part in the tests: the server, the device's login, time, and started services. */
public final class TestUtil {
    private static final AtomicInteger names = new AtomicInteger();

    static {
        // The host's native graphics start here, on the main thread: on some machines a first native
        // decode on another thread (the image loader's) aborts the JVM ("JniConstants: Class not found").
        try {
            BitmapFactory.decodeFile(picture().getPath());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestUtil() {
    }

    /** The replacement server, started once for all tests of this JVM. */
    public static Db db() {
        return BackendServer.start().db;
    }

    /** Waits, the main thread standing still, until the background parts of the tasks started so far have run. */
    public static void tasksRan() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out waiting for the tasks");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a request over plain HTTP, not HTTPS, had this text in its path or a parameter's name. */
    public static boolean sentInClear(String text) {
        return BackendServer.start().plainRequests.stream().anyMatch(r -> r.contains(text));
    }

    /** A new verified user on the server, as another device would have made it. */
    public static Db.User newUser(String name) {
        int n = names.incrementAndGet();
        synchronized (db()) {
            return db().createUser("user" + n + "x" + System.nanoTime() % 100000, "secret123", name,
                    "user" + n + "." + System.nanoTime() % 100000 + "@mail.example");
        }
    }

    /** This device is logged in as the user, as a finished login leaves it. */
    public static SharedPreferences logIn(Db.User u) {
        Users me = new Users();
        me._ID = u.id;
        me.username = u.userName;
        me.password = u.password;
        me.fullName = u.name;
        me.email = u.email;
        me.isVerified = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app());
        Utility.storeLoginDetails(me, pref);
        return pref;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What a device gives every installed app and the host here lacks: a signing certificate. */
    public static void signApp() {
        String pkg = app().getPackageName();
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
                new Signature[] { new Signature("30820122300d06092a864886f70d01010105000382010f00") };
    }

    /** The activity a screen started last, by class name ("" if none). */
    public static String nextStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null || next.getComponent() == null ? "" : next.getComponent().getClassName();
    }

    /** Runs the services that were started, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            Robolectric.buildService(cls, i).create().startCommand(0, 1);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity has started a screen of that class (skipping others) and returns its intent. */
    public static Intent waitForStart(Activity a, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null;) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A picture file, as the camera or the gallery leaves one. */
    public static File picture() throws IOException {
        File f = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The crop screen the activity started: Save, and its answer handed back. */
    public static void crop(Activity from) {
        Intent i = waitForStart(from, CropImage.class);
        CropImage crop = Robolectric.buildActivity(CropImage.class, i).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        shadowOf(from).receiveResult(i, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** A picture of w x h px uploaded to the server, as another device would have sent it. */
    public static Db.Upload upload(int w, int h) throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, 1), "png", png); // TYPE_INT_RGB
        server.BackendServer.FilePart f = new server.BackendServer.FilePart();
        f.field = "Image1";
        f.filename = "pic.png";
        f.contentType = "image/png";
        f.data = png.toByteArray();
        synchronized (db()) {
            return db().saveUpload(f, 0);
        }
    }

    /** A live listing (free package), as another device would have posted it, with pictures 40+i px wide. */
    public static Db.Listing newListing(String title, String categoryId, String locationId, Db.User poster, int pictures)
            throws Exception {
        Db.Listing l = new Db.Listing();
        for (int i = 0; i < pictures; i++) {
            l.images.add(upload(40 + i, 30).name);
        }
        synchronized (db()) {
            l.id = db().next("listing");
            l.code = "T" + l.id;
            l.dateSec = 1700000000L; // 11/14/2023 GMT
            l.title = title;
            l.description = "About " + title;
            l.name = poster.name;
            l.email = poster.email;
            l.phone = "";
            l.locationId = locationId;
            l.categoryId = categoryId;
            l.packageId = "1";
            l.userType = "1";
            l.ip = "127.0.0.1";
            l.paid = true;
            db().listings.add(l);
        }
        return l;
    }
}
