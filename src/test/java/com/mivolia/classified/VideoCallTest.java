/*
 * Drives the app's video calling end to end under Robolectric: the profile, calling, incoming-call
 * and in-call screens talk to the test server in BackendServer and Db, while the test feeds
 * QBVideoChatController's singleton the opponent's call states and video. A push reaches the app
 * only when a test calls deliverPushes, which hands the GCM queue for this test's registration to
 * the app and runs the push service. registerThisDevice decides which user those pushes belong to.
 * Each test reads the outcome back from the server's pushLog and calls list, toasts, started
 * intents and system services. db() is shared with the server, so every read of it here holds its
 * monitor.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.app;
import static com.mivolia.classified.TestUtil.db;
import static com.mivolia.classified.TestUtil.logIn;
import static com.mivolia.classified.TestUtil.newUser;
import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.HttpCalls;
import com.quickblox.module.videochat.core.QBVideoChatController;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.views.CameraView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;
import server.Db;

/** Video calls through the server; QuickBlox's stand-in plays the other device's call states. */
@RunWith(HostTestRunner.class)
public class VideoCallTest {
    /**
     * Shared by the app and the tests: receiveFromOpponent and receiveOpponentVideo play the other
     * device's side, and the calling field shows whether an outgoing call is still live.
     */
    private static final QBVideoChatController qb = QBVideoChatController.getInstance();
    /**
     * Endpoint the caller's device hits to start a call; passed to otherDevice, it makes an
     * incoming call reach this device.
     */
    private static final String SEND = "api_send_video_calling_request.php";
    /**
     * GCM registration id of this device, obtained again in each setUp; registerThisDevice binds
     * it to a user on the server.
     */
    private String device;

    @Before
    public void setUp() throws Exception {
        device = GoogleCloudMessaging.getInstance(app()).register();
        synchronized (db()) {
            // The pulled pushes are dropped, so deliverPushes in this test hands over only pushes
            // the test itself caused.
            db().pullPushes(device);
        }
    }

    @After
    public void tearDown() {
        // The flag is static and outlives each test's activities; it is cleared so a call screen
        // left open by one test does not make the next test's incoming call count as one arriving
        // during a call.
        VideoChatActivity.isVCallRunning = false;
    }

    @Test
    public void callsOutFromAProfileAndTheAnsweredCallOpensTheCallScreen() throws Exception {
        Db.User me = newUser("Ann Lee"), bob = newUser("Bob Stone");
        logIn(me);
        VideoCallingActivity a = callingScreen(bob);
        assertEquals("Bob Stone", text(a, R.id.opponent_name));

        tap(a, R.id.video_call);
        // lastSignal unwraps the push's Message string as JSON; "calling" is what the server
        // pushes to Bob when the call starts.
        assertEquals("calling", lastSignal(bob).getString("Message"));
        assertEquals(a.getString(R.string.calling_dialog_txt), text(a, R.id.video_call));

        qb.receiveFromOpponent(CallState.ON_ACCEPT_BY_USER);
        // Once Bob's side accepts, the calling screen starts the call screen as the caller; the
        // false default makes a missing isMCaller extra fail the assert.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("isMCaller", false));
        assertEquals(bob.id, ((Users) chat.getSerializableExtra("friend"))._ID);
    }

    @Test
    public void aCallingPushRingsAndAnswerOpensTheCallScreen() throws Exception {
        Db.User me = newUser("Cy Park"), dee = newUser("Dee Moss");
        setPicture(dee);
        String tone = "android.resource://" + app().getPackageName() + "/raw/default_incoming";
        // The ring tone preference points at the app's raw resource, so the incoming screen plays
        // that URI.
        logIn(me).edit().putString("video_call_ring", tone).commit();
        // ShadowMediaPlayer only loads a data source it has MediaInfo for (here 3000 ms long,
        // prepared with no delay); without it the ringing player could not load the tone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer as it is created, so the ringing player is players.get(0).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Ties Cy to this device, so the server's call push for him lands in this device's queue.
        registerThisDevice(me);

        otherDevice(SEND, dee, me);
        VideoCalledActivity c = incomingCall();
        assertEquals("Dee Moss", text(c, R.id.opponent_name));
        // The picture loads asynchronously; width is -1 until a bitmap drawable is shown, and 30
        // is the width setPicture uploaded, so this waits for Dee's own picture.
        waitFor("the caller's picture", () -> width(((ImageView) c.findViewById(R.id.profile_pic)).getDrawable()) == 30);
        assertTrue(vibrating() && players.get(0).isPlaying());

        qb.receiveFromOpponent(CallState.ACCEPT);
        c.findViewById(R.id.video_answer).performClick();
        Intent chat = shadowOf(c).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), chat.getComponent().getClassName());
        // Here the default is true, so only an explicit false passes: the answering side is not
        // the caller.
        assertFalse(chat.getBooleanExtra("isMCaller", true));
        assertFalse(vibrating());
        // call(dee, me) gives an empty Call while no record matches, so the wait keeps polling
        // instead of failing.
        waitFor("the call accepted on the server", () -> "accepted".equals(call(dee, me).state));
    }

    @Test
    public void theCallScreenShowsBothSidesAndEndCallClosesTheOtherSide() throws Exception {
        Db.User me = newUser("Eve Hart"), fay = newUser("Fay Quinn");
        logIn(fay); // Fay's call screen runs beside mine, as her device
        VideoChatActivity theirs = callScreen(me);
        logIn(me);
        VideoCallingActivity calling = callingScreen(fay);
        tap(calling, R.id.video_call);
        qb.receiveFromOpponent(CallState.ON_ACCEPT_BY_USER);
        // Built from the intent the calling screen started, so it carries the extras that flow
        // puts there.
        VideoChatActivity mine = Robolectric.buildActivity(VideoChatActivity.class,
                shadowOf(calling).getNextStartedActivity()).setup().get();

        View spinner = mine.findViewById(R.id.opponentImageLoading);
        // The loading spinner shows until the first opponent frame arrives; a 16 x 12 PNG fed
        // through the controller must appear in opponentView and hide it.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        qb.receiveOpponentVideo(png(16, 12));
        assertEquals(16, width(((ImageView) mine.findViewById(R.id.opponentView)).getDrawable()));
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(((CameraView) mine.findViewById(R.id.camera_preview)).isOpen());
        AudioManager am = (AudioManager) mine.getSystemService(Context.AUDIO_SERVICE);
        // The screen opens with the speakerphone on, so one tap turns it off and the next turns it
        // back on; mic taps toggle the mute the same way.
        tap(mine, R.id.speaker);
        assertFalse(am.isSpeakerphoneOn());
        tap(mine, R.id.speaker);
        tap(mine, R.id.mic);
        assertTrue(am.isSpeakerphoneOn() && am.isMicrophoneMute());
        tap(mine, R.id.mic);
        assertFalse(am.isMicrophoneMute());
        tap(mine, R.id.chat);
        Intent chat = shadowOf(mine).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(fay.id, ((Users) chat.getSerializableExtra("friend"))._ID);

        // From here this device's pushes are Fay's, so the end-call push the server sends her
        // reaches her screen built above.
        registerThisDevice(fay);
        tap(mine, R.id.end_call);
        waitFor("my call screen to close", mine::isFinishing);
        // Ending sends Fay a signal with IsIncomingCall "0"; her screen stays open until that push
        // is delivered.
        assertEquals("0", lastSignal(fay).getString("IsIncomingCall"));
        assertFalse(theirs.isFinishing());
        deliverPushes();
        waitFor("Fay's call screen to close", theirs::isFinishing);
    }

    @Test
    public void eachAnswerToAnOutgoingCallIsToldAndResetsTheCallButton() throws Exception {
        Db.User me = newUser("Gil Ray"), hal = newUser("Hal Ives");
        logIn(me);
        registerThisDevice(me);
        VideoCallingActivity a = callingScreen(hal);
        String call = a.getString(R.string.call_user);

        tap(a, R.id.video_call);
        tap(a, R.id.video_call); // a second tap cancels
        assertEquals("Missed call", lastSignal(hal).getString("Message"));
        // Cancelling must clear the controller's calling flag as well as reset the button text.
        assertTrue(call.equals(text(a, R.id.video_call)) && !qb.calling);

        tap(a, R.id.video_call); // Hal declines: his screen rejects through QuickBlox and the server
        qb.receiveFromOpponent(CallState.ON_REJECTED_BY_USER);
        otherDevice("api_reject_video_calling_request.php", hal, me);
        // The button is already reset, yet the controller still calls until the busy push that
        // Hal's server reject sent to me is delivered.
        assertTrue(call.equals(text(a, R.id.video_call)) && qb.calling);
        assertEquals("Call rejected", ShadowToast.getTextOfLatestToast());
        deliverPushes(); // his "busy"
        waitFor("the busy signal to stop the call", () -> !qb.calling);

        tap(a, R.id.video_call);
        qb.receiveFromOpponent(CallState.ON_CANCELED_CALL);
        assertEquals("Call canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(call, text(a, R.id.video_call));
        tap(a, R.id.video_call);
        qb.receiveFromOpponent(CallState.ON_CALL_END);
        assertEquals(call, text(a, R.id.video_call));

        tap(a, R.id.video_call);
        qb.receiveFromOpponent(CallState.ON_DID_NOT_ANSWERED);
        assertEquals("Did not answered", ShadowToast.getTextOfLatestToast());
        // On no answer the server records a timeout and pushes Hal "no answer"; the button reset
        // is polled here, not asserted at once as in the cases above.
        waitFor("the timeout on the server", () -> "timeout".equals(call(me, hal).state));
        assertEquals("no answer", lastSignal(hal).getString("Message"));
        waitFor("the call button", () -> call.equals(text(a, R.id.video_call)));
    }

    @Test
    public void declineAndTheCallersCancelOrTimeoutCloseTheIncomingCall() throws Exception {
        Db.User me = newUser("Ida Lowe"), jon = newUser("Jon Fell");
        // With video_vibrate off, the incoming call must not vibrate.
        logIn(me).edit().putBoolean("video_vibrate", false).commit();
        registerThisDevice(me);

        otherDevice(SEND, jon, me);
        VideoCalledActivity c = incomingCall();
        assertFalse(vibrating());
        qb.receiveFromOpponent(CallState.ACCEPT);
        c.findViewById(R.id.video_decline).performClick();
        assertTrue(c.isFinishing());
        // Declining marks the call rejected on the server and pushes Jon "busy".
        waitFor("the call rejected on the server", () -> "rejected".equals(call(jon, me).state));
        assertEquals("busy", lastSignal(jon).getString("Message"));

        // Each pass opens a fresh incoming call and then has Jon's device end it through one
        // endpoint; incomingCall already delivered the call, so the second delivery carries only
        // the ending.
        for (String end : new String[] { "api_cancel_video_calling_request.php", "api_timeout_video_calling_request.php" }) {
            otherDevice(SEND, jon, me);
            VideoCalledActivity d = incomingCall();
            otherDevice(end, jon, me);
            deliverPushes();
            waitFor("the caller's " + end + " to close the call", d::isFinishing);
        }
    }

    @Test
    public void aCallerTheServerLacksOpensNothingAndACallDuringACallIsOnlyTold() throws Exception {
        Db.User me = newUser("Kim Nash"), gone = newUser("Lou Gone"), max = newUser("Max Byrd");
        logIn(me);
        registerThisDevice(me);
        // The caller is removed after the push is queued but before it is delivered, so the app
        // gets a call from a user the server no longer knows.
        otherDevice(SEND, gone, me);
        synchronized (db()) {
            db().users.remove(gone);
        }
        deliverPushes();
        // The released wake lock marks the end of the push service's work; the last assert checks
        // that nothing was started for this push.
        waitFor("the push handled", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());

        // An open call screen: a call arriving now must only be toasted.
        callScreen(max);
        otherDevice(SEND, max, me);
        deliverPushes();
        waitFor("the call told", () -> "Incoming video call from Max Byrd".equals(ShadowToast.getTextOfLatestToast()));
        // Activities built by the helpers do not go through the application, so this proves
        // neither push started an activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void theCallScreenTellsTheOtherSidesCallStates() {
        Db.User me = newUser("Ned Hale");
        logIn(me);
        VideoChatActivity s = callScreen(newUser("Oda Finch"));
        qb.receiveFromOpponent(CallState.ON_CALL_START);
        assertEquals(s.getString(R.string.call_start_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        // Ending and cancelling each toast and finish the call screen, while a start only toasts.
        qb.receiveFromOpponent(CallState.ON_CALL_END);
        assertTrue("Call ended".equals(ShadowToast.getTextOfLatestToast()) && s.isFinishing());

        // A second screen, since the first has finished.
        VideoChatActivity t = callScreen(newUser("Pia Stout"));
        qb.receiveFromOpponent(CallState.ON_CANCELED_CALL);
        assertTrue(t.getString(R.string.call_canceled_txt).equals(ShadowToast.getTextOfLatestToast()) && t.isFinishing());
    }

    @Test
    public void endingTheCallUnmutesTheMicrophoneAndTurnsTheSpeakerOff() {
        logIn(newUser("Quin Dale"));
        ActivityController<VideoChatActivity> c = callScreenController(newUser("Rae Moon"));
        AudioManager am = (AudioManager) c.get().getSystemService(Context.AUDIO_SERVICE);
        // Mute and the speaker left on (one tap off, one tap on) must both be undone when the
        // screen is destroyed.
        tap(c.get(), R.id.mic);
        tap(c.get(), R.id.speaker);
        tap(c.get(), R.id.speaker);
        assertTrue(am.isMicrophoneMute() && am.isSpeakerphoneOn());
        c.pause().stop().destroy();
        assertFalse(am.isMicrophoneMute() || am.isSpeakerphoneOn());
    }

    // ---------------------------------------------------------------- helpers

    private static VideoCallingActivity callingScreen(Db.User friend) {
        // friends_id is passed as a string; the profile loads asynchronously, so waiting for the
        // name makes the video call tap act on the friend's loaded profile.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("friends_id", String.valueOf(friend.id))).setup().get();
        waitFor("the profile", () -> text(p, R.id.name_view).equals(friend.name));
        tap(p, R.id.video_call);
        // The profile starts the calling screen; building it from that intent keeps the extras the
        // profile set.
        return Robolectric.buildActivity(VideoCallingActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
    }

    private static VideoChatActivity callScreen(Db.User friend) {
        return callScreenController(friend).get();
    }

    /** A call screen as the caller's screen opens it. */
    private static ActivityController<VideoChatActivity> callScreenController(Db.User friend) {
        Users u = new Users();
        u._ID = friend.id;
        u.fullName = friend.name;
        // VideoChatConfig travels under its canonical class name as key; isMCaller true makes this
        // the caller's side, and the friend carries only id and name.
        Intent i = new Intent().putExtra("friend", u).putExtra("isMCaller", true)
                .putExtra(VideoChatConfig.class.getCanonicalName(), new VideoChatConfig(CallType.VIDEO_AUDIO, 0));
        // setup() takes the activity through create, start and resume and makes it visible; the
        // controller is returned so a test can drive pause, stop and destroy.
        return Robolectric.buildActivity(VideoChatActivity.class, i).setup();
    }

    private static VideoCalledActivity incomingCall() throws Exception {
        deliverPushes();
        // The push service starts the incoming screen from the application context, so it is
        // looked for there; peek waits without taking the intent, which the next line takes.
        waitFor("the incoming call screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideoCalledActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(VideoCalledActivity.class, i).setup().get();
    }

    /** Hands this device's waiting pushes to the app and runs the push service on them. */
    private static void deliverPushes() throws Exception {
        // deliver returns how many pushes were handed over; requiring at least one makes a missing
        // push fail here instead of in a later wait.
        assertTrue(GoogleCloudMessaging.deliver(app()) > 0);
        waitFor("the push service", () -> shadowOf(app()).peekNextStartedService() != null);
        // Robolectric only records started services; this runs them.
        TestUtil.runStartedServices();
    }

    private void registerThisDevice(Db.User u) throws Exception {
        new HttpCalls().onUpdateDeviceID(u.id, device);
    }

    /** A request the other user's device makes. */
    private static void otherDevice(String endpoint, Db.User from, Db.User to) throws Exception {
        // A GET carrying the sender and receiver ids, sent the way the other user's device would
        // send it.
        new HttpCalls().onGetExecute("http://api.example/classifieds/API/" + endpoint + "?Sender_User_ID=" + from.id
                + "&Receiver_User_ID=" + to.id);
    }

    /** The last call signal the server pushed to the user. */
    private static JSONObject lastSignal(Db.User to) throws Exception {
        synchronized (db()) {
            // Walks the log from newest to oldest and parses the first entry for the user: its
            // data's Message is a JSON string holding the signal.
            for (int i = db().pushLog.size() - 1; i >= 0; i--) {
                if (db().pushLog.get(i).userId == to.id) {
                    return new JSONObject(db().pushLog.get(i).data.getString("Message"));
                }
            }
        }
        // With no push for the user the object is empty, so a getString on it throws
        // JSONException.
        return new JSONObject();
    }

    /** The user's last call to the callee on the server. */
    private static Db.Call call(Db.User caller, Db.User callee) {
        // Starts empty, so no match gives a Call with unset fields instead of null; the loop keeps
        // the last match, which is the newest if calls are appended.
        Db.Call last = new Db.Call();
        synchronized (db()) {
            for (Db.Call c : db().calls) {
                if (c.caller == caller.id && c.callee == callee.id) {
                    last = c;
                }
            }
        }
        return last;
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Waits until the view is enabled again, so a button the click disables while its work
        // runs is waited out; one that stays enabled returns at once.
        waitFor("the tap to be done", () -> a.findViewById(id).isEnabled());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean vibrating() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static int width(Drawable d) {
        // -1 for null or any non-bitmap drawable, which never equals a real width.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality value; the bytes decode to a w x h bitmap.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The user's profile picture, 30 x 20, as their device would have sent it. */
    private static void setPicture(Db.User u) throws Exception {
        BackendServer.FilePart f = new BackendServer.FilePart();
        f.field = "Photo";
        f.filename = "me.png";
        f.contentType = "image/png";
        f.data = png(30, 20);
        synchronized (db()) {
            // Stored as an uploaded Photo part would be; the saved name and thumbnail become the
            // user's picture fields.
            Db.Upload up = db().saveUpload(f, u.id);
            u.photo = up.name;
            u.photoThumb = up.thumb;
        }
    }
}
