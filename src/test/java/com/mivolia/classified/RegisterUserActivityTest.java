/*
 * Drives the registration screen under Robolectric against the replacement server reached through
 * db(). open() waits for the country and state spinners to load and picks a state, fill() and
 * submit() send the form, and enterCode() answers the confirmation dialog. The helpers poll with
 * waitFor, which advances the main looper between checks, because the screen's network work ends
 * on other threads. The Db.User read through user() is the server's own object, so later
 * assertions see its changes, such as a new confirmCode or verified, without reading it again. The
 * tests cover a full registration with a gallery picture, the form's error messages, a tap while
 * states load, and a camera result after recreation.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.db;
import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimerix.customgallery.ChooseFileActivity;
import com.mivolia.classified.models.States;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import server.Db;

@RunWith(HostTestRunner.class)
public class RegisterUserActivityTest {

    /** The register screen with its country list loaded and India / Maharashtra chosen. */
    static RegisterUserActivity open(Intent intent) {
        // Counted before the activity exists; the spinner is ready once it holds one entry more
        // than the server has countries.
        int countries = db().countries.size();
        // setup() runs create, start and resume, so the country load has begun by the time the
        // wait starts.
        RegisterUserActivity a = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
        Spinner country = a.findViewById(R.id.select_country);
        waitFor("countries", () -> country.getCount() == countries + 1);
        // A second of looper time lets work posted after the adapter filled run before the
        // selection is made.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
        country.setSelection(2, false); // as a tap: the one-argument form also calls the listener itself here
        Spinner state = a.findViewById(R.id.select_state);
        // Both the count of 3 and the name at position 1 are checked, so a stale list from another
        // country cannot end the wait.
        waitFor("states", () -> state.getCount() == 3 && ((States) state.getItemAtPosition(1)).stateName.equals("Maharashtra"));
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Position 1 is the state the first test later expects as stateId "4" on the server.
        state.setSelection(1);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    /**
     * Only sets text; the form's checks run when the register button is clicked.
     */
    static void fill(Activity a, String username, String password, String name, String email, String phone) {
        ((EditText) a.findViewById(R.id.username)).setText(username);
        ((EditText) a.findViewById(R.id.passwordEdit)).setText(password);
        ((EditText) a.findViewById(R.id.nameEdit)).setText(name);
        ((EditText) a.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) a.findViewById(R.id.phoneEdit)).setText(phone);
    }

    /**
     * Takes the same lock on the Db object that TestUtil's server helpers take before reading or
     * changing it.
     */
    static Db.User user(String username) {
        synchronized (db()) {
            return db().userByName(username);
        }
    }

    /**
     * The base-36 nanoTime suffix gives each call a fresh name, so repeated runs against the same
     * server do not collide on a username.
     */
    static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** Submits the form and waits for the confirmation dialog, which it returns. */
    static AlertDialog submit(Activity a, String username) {
        a.findViewById(R.id.registerButton).performClick();
        // Waits for both the server's record and a dialog holding confirmButton, which tells the
        // confirmation dialog apart from any other alert.
        waitFor("the confirmation dialog", () -> user(username) != null && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmButton) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void enterCode(AlertDialog confirm, String code) {
        ((EditText) confirm.findViewById(R.id.verification_edittext)).setText(code);
        // The outcome is read by the caller, through waitForMessage or a started activity.
        confirm.findViewById(R.id.confirmButton).performClick();
    }

    static void waitForMessage(String message) {
        // String.valueOf turns a missing message into "null", so the comparison never throws while
        // the dialog is still building.
        waitFor("the message " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void registersWithAPictureConfirmsAndOpensTheClassifieds() throws Exception {
        RegisterUserActivity a = open(new Intent());
        assertEquals("+91", ((TextView) a.findViewById(R.id.country_code_view)).getText().toString());

        // Item 1 of the picture dialog leads to ChooseFileActivity; item 0, used in the last test,
        // leads to the camera.
        a.findViewById(R.id.profile_pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = TestUtil.waitForStart(a, ChooseFileActivity.class);
        // The gallery's answer is a real PNG path in the "path" extra, which the screen hands on
        // to the crop screen.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path", TestUtil.picture().getPath()));
        TestUtil.crop(a);
        assertNotNull(((ImageView) a.findViewById(R.id.profile_pic)).getDrawable());

        String username = unique("ann");
        fill(a, username, "secret123", "Ann Lee", username + "@mail.example", "9876543210");
        AlertDialog confirm = submit(a, username);
        Db.User u = user(username);
        // The new user stays unverified until the code is confirmed.
        assertFalse(u.verified);
        assertEquals("o", u.registerType);
        assertFalse(TestUtil.sentInClear("api_register.php"));
        assertEquals("4", u.stateId);
        // A non-empty photo shows the cropped picture was uploaded with the registration.
        assertFalse(u.photo.isEmpty());

        // "1" is a wrong code, so the screen must report it and keep the dialog.
        enterCode(confirm, "1");
        waitForMessage("The confirmation code is not correct");
        // Saved before the resend because u is live and the resend replaces its confirmCode.
        String oldCode = u.confirmCode;
        confirm.findViewById(R.id.resendConfrimButton).performClick();
        waitForMessage("New code sent");
        assertFalse(oldCode.equals(u.confirmCode));
        // The dialog's temp_view shows the code the server now holds.
        assertEquals(u.confirmCode, ((TextView) confirm.findViewById(R.id.temp_view)).getText().toString());

        enterCode(confirm, u.confirmCode);
        TestUtil.waitForStart(a, ClassifiedActivity.class);
        assertTrue(u.verified);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
        // The chat id is set on the server after verification; waiting first keeps the comparison
        // with the stored qb_id from reading null.
        waitFor("the chat id on the server", () -> u.qbId != null);
        assertEquals(u.qbId.intValue(), pref.getInt("qb_id", 0));
        assertTrue(pref.getBoolean("isVerified", false));
        waitFor("the device id on the server", () -> !u.deviceRegId.isEmpty());
    }

    @Test
    public void theFormsRulesHold() {
        RegisterUserActivity a = open(new Intent());
        int[] fields = { R.id.username, R.id.passwordEdit, R.id.nameEdit, R.id.emailEdit, R.id.phoneEdit };
        String[][] cases = { // field, its value (the others valid), the error shown on it
                { "0", "", "Please enter Username" }, { "0", "ann lee12", "Invalid username please remove space" },
                { "0", "annlee1", "Username is too short, min 8 character required" },
                { "0", "Annlee12", "Invalid username. Valid special characters allowed are -_." },
                { "1", "secret 12", "Invalid password please remove space" },
                { "1", "secret1", "Password is too short, min 8 character required" },
                { "1", "secret#123", "Password only alphabet and numeric value acceptable" },
                { "2", "", "Please enter your Name" }, { "2", "Ann2", "Accept Alphabets Only." },
                { "3", "a@mail", "Invalid email address" }, { "4", "", "Please enter phone number" },
                { "4", "98765", "Phone number is too short, min 6 character required" } };
        int users = db().users.size();
        for (String[] c : cases) {
            // Every field is refilled with valid values before each case, so only the case's field
            // is wrong.
            fill(a, "annlee12", "9Secret12", "Ann", "a@mail.example", "987654"); // capitals and a first digit are allowed
            EditText field = a.findViewById(fields[Integer.parseInt(c[0])]);
            field.setText(c[1]);
            // Clears the previous case's error, so a stale message on the same field cannot make
            // the assertion pass.
            field.setError(null);
            a.findViewById(R.id.registerButton).performClick();
            assertEquals(c[2], String.valueOf(field.getError()));
        }
        ((Spinner) a.findViewById(R.id.select_state)).setSelection(0);
        shadowOf(a.getMainLooper()).idle();
        fill(a, "annlee12", "secret123", "Ann", "a@mail.example", "987654");
        a.findViewById(R.id.registerButton).performClick();
        assertEquals("Please select state", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        shadowOf(a.getMainLooper()).idle();
        // No case, nor the missing state, may have created a user on the server.
        assertEquals(users, db().users.size());
    }

    @Test
    public void aTapWhileAnotherCountrysStatesLoadShowsTheFormsRule() {
        RegisterUserActivity a = open(new Intent());
        // Dropping every task keeps the new country's state load from ever finishing.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the new country's states are still on their way
        ((Spinner) a.findViewById(R.id.select_country)).setSelection(1, false);
        shadowOf(a.getMainLooper()).idle();
        a.findViewById(R.id.registerButton).performClick();
        // The fields are still empty from open(), so the first rule, the missing username, must be
        // shown instead of anything tied to the loading states.
        assertEquals("Please enter Username", String.valueOf(((EditText) a.findViewById(R.id.username)).getError()));
    }

    @Test
    public void theCamerasPictureIsCroppedAfterTheScreenWasRecreated() {
        // The camera's output URI is made through MediaStore, so a provider for it must be
        // registered first.
        Robolectric.setupContentProvider(PhotosTest.MediaStoreHost.class, MediaStore.AUTHORITY);
        ActivityController<RegisterUserActivity> c = Robolectric.buildActivity(RegisterUserActivity.class).setup();
        c.get().findViewById(R.id.profile_pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(c.get()).getNextStartedActivity();
        RegisterUserActivity a = c.recreate().get(); // the system ended the screen while the camera was open
        // The result carries no data, so the new instance must take the output path from state
        // kept across recreation; the assertion compares it with the original intent's
        // EXTRA_OUTPUT.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(out.getPath(), TestUtil.waitForStart(a, CropImage.class).getStringExtra(CropImage.IMAGE_PATH));
    }
}
