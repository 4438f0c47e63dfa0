/*
 * Checks the profile screen for a logged-in new server user: editing the name in a dialog, the
 * password in the change-password dialog, the status through StatusActivity, and the picture by
 * camera with crop and removal. Each change is checked on the server's live user record and in the
 * default SharedPreferences, polled with waitFor because the saves run off the main thread.
 * openDialog() clicks a button and returns the newest alert dialog, and changePassword() fills
 * that dialog and presses its positive button. A last test checks the camera result after the
 * screen was recreated.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import eu.janmuller.android.simplecropimage.CropImage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import server.Db;

@RunWith(HostTestRunner.class)
public class UpdateProfileActivityTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog openDialog(Activity a, int button) {
        a.findViewById(button).performClick();
        // Idling lets the click show its dialog before the newest dialog is read.
        shadowOf(a.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the change-password dialog and presses Update. */
    private static AlertDialog changePassword(Activity a, String current, String next, String confirm) {
        AlertDialog d = openDialog(a, R.id.change_password_btn);
        ((EditText) d.findViewById(R.id.current_pwd)).setText(current);
        ((EditText) d.findViewById(R.id.new_pwd)).setText(next);
        ((EditText) d.findViewById(R.id.confirm_pwd)).setText(confirm);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returned so callers can read the field errors and whether the dialog stayed open.
        return d;
    }

    @Test
    public void editsNamePasswordStatusAndPicture() throws Exception {
        Db.User u = TestUtil.newUser("Ann Lee");
        SharedPreferences pref = TestUtil.logIn(u);
        UpdateProfileActivity a = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        assertEquals("Ann Lee", text(a, R.id.name_view));
        assertEquals(u.userName, text(a, R.id.username));
        assertEquals(u.email, text(a, R.id.email));

        AlertDialog name = openDialog(a, R.id.edit_name);
        ((EditText) name.findViewById(R.id.nameEdit)).setText("Ann Marie");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the server record and the stored name, since each is written separately.
        waitFor("the new name", () -> u.name.equals("Ann Marie") && "Ann Marie".equals(pref.getString("name", "")));
        assertEquals("Ann Marie", text(a, R.id.name_view));

        changePassword(a, "secret123", "newpass123", "newpass123");
        waitFor("the new password", () -> u.password.equals("newpass123") && "newpass123".equals(pref.getString("password", "")));
        // The password parameter must not have gone over plain HTTP.
        assertFalse(TestUtil.sentInClear("User_Password"));

        a.findViewById(R.id.edit_status).performClick();
        Intent toStatus = TestUtil.waitForStart(a, StatusActivity.class);
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, toStatus).setup().get();
        ((EditText) status.findViewById(R.id.status_edit)).setText("Skiing in \u00c5re \u2013 back Monday");
        status.findViewById(R.id.update_btn).performClick();
        waitFor("the status screen to finish", status::isFinishing);
        assertEquals("Skiing in \u00c5re \u2013 back Monday", u.status);
        // Forwards the status screen's result so the profile shows the new status.
        shadowOf(a).receiveResult(toStatus, shadowOf(status).getResultCode(), shadowOf(status).getResultIntent());
        assertEquals("Skiing in \u00c5re \u2013 back Monday", text(a, R.id.available));

        Robolectric.setupContentProvider(PhotosTest.MediaStoreHost.class, MediaStore.AUTHORITY);
        shadowOf(openDialog(a, R.id.edit_profile_pic)).clickOnItem(0);
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The result carries no data, so a real picture is written where the screen will read it,
        // at the camera's EXTRA_OUTPUT path.
        FileUtils.copyFile(TestUtil.picture(), new File(out.getPath()));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        TestUtil.crop(a);
        waitFor("the picture on the server", () -> !u.photo.isEmpty() && !pref.getString("imagepath", "").isEmpty());
        // The stored local path must end with the name the server gave the upload.
        assertTrue(pref.getString("imagepath", "").endsWith(u.photo));

        shadowOf(openDialog(a, R.id.edit_profile_pic)).clickOnItem(2);
        // Item 2 removes the picture; the fallback "x" means an absent key fails, so an empty path
        // must actually be stored.
        waitFor("the picture removed", () -> u.photo.isEmpty() && pref.getString("imagepath", "x").isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.default_profile_pic).getVisibility());
    }

    @Test
    public void passwordChangeRulesHold() {
        Db.User u = TestUtil.newUser("Bo Chan");
        TestUtil.logIn(u);
        UpdateProfileActivity a = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        String[][] cases = { // current, new, confirm, field, error
                { "wrongpass1", "newpass123", "newpass123", "current", "Wrong password entered in Current password field" },
                { "secret123", "short12", "short12", "new", "Password is too short, min 8 character required" },
                { "secret123", "new pass12", "new pass12", "new", "Invalid password please remove space" },
                { "secret123", "newpass123", "newpass124", "new", "New password and confirm password fields value are not same" } };
        for (String[] c : cases) {
            AlertDialog d = changePassword(a, c[0], c[1], c[2]);
            // c[3] picks the dialog field that must carry the error.
            EditText field = d.findViewById(c[3].equals("current") ? R.id.current_pwd : R.id.new_pwd);
            assertEquals(c[4], String.valueOf(field.getError()));
            // A rejected change keeps the dialog open; dismissing it makes the next case's
            // openDialog return a new dialog.
            assertTrue(d.isShowing());
            d.dismiss();
        }
        shadowOf(a.getMainLooper()).idle();
        // After all rejected cases, the server still holds the password from newUser.
        assertEquals("secret123", u.password);
    }

    @Test
    public void theCamerasPictureIsCroppedAfterTheScreenWasRecreated() {
        TestUtil.logIn(TestUtil.newUser("Cy Young"));
        Robolectric.setupContentProvider(PhotosTest.MediaStoreHost.class, MediaStore.AUTHORITY);
        ActivityController<UpdateProfileActivity> c = Robolectric.buildActivity(UpdateProfileActivity.class).setup();
        shadowOf(openDialog(c.get(), R.id.edit_profile_pic)).clickOnItem(0);
        Intent camera = shadowOf(c.get()).getNextStartedActivity();
        UpdateProfileActivity a = c.recreate().get(); // the system ended the screen while the camera was open
        // The result carries no data, so the new instance must take the output path from state
        // kept across recreation.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(out.getPath(), TestUtil.waitForStart(a, CropImage.class).getStringExtra(CropImage.IMAGE_PATH));
    }
}
