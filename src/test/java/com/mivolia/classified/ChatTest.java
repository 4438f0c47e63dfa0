/*
 * Drives the chat screens end to end under Robolectric. Each test posts as other users through the
 * server's HTTP API, then takes or delivers the resulting pushes. It then checks what the chat
 * list, the conversation, the notification and the upload and download callbacks show. Server
 * state lives in the shared Db from TestUtil.db(), and every helper reads it under that object's
 * monitor; settled holds the same monitor while a screen is built, so the screen lays out before
 * any answer arrives. setUp must run first: it ties this device's push registration to the
 * logged-in user and resets static chat and notification state that would otherwise carry across
 * tests.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.app;
import static com.mivolia.classified.TestUtil.db;
import static com.mivolia.classified.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimerix.customgallery.ChooseFileActivityTest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivolia.classified.listeners.OnChatAudioUploaded;
import com.mivolia.classified.listeners.OnChatDocumentUploaded;
import com.mivolia.classified.listeners.OnChatImageUploaded;
import com.mivolia.classified.listeners.OnChatTextSent;
import com.mivolia.classified.listeners.OnChatVideoUploaded;
import com.mivolia.classified.listeners.OnDownloadListener;
import com.mivolia.classified.listeners.OnPhotoUploadListener;
import com.mivolia.classified.listeners.OnUpdateDownloadStatusListener;
import com.mivolia.classified.models.Photo;
import com.mivolia.classified.models.SingleChat;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.DownloadManager;
import com.mivolia.classified.util.SendLocationTextMessage;
import com.mivolia.classified.util.UpdateDownloadStatus;
import com.mivolia.classified.util.UploadChatAudioMsg;
import com.mivolia.classified.util.UploadChatDocumentMsg;
import com.mivolia.classified.util.UploadChatImageMsg;
import com.mivolia.classified.util.UploadChatVideoMsg;
import com.mivolia.classified.util.UploadPhoto;
import com.mivolia.classified.util.Utility;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMimeTypeMap;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import server.Db;

/**
 * Chat jobs through the replacement server: chat list, conversation, push messages, a chat partner's
 * profile, chat media calls, sharing into a chat; then the rules they rest on. The other user is a
 * second user posting to the server; the server's pushes reach the app through the GCM stand-in.
 */
@RunWith(HostTestRunner.class)
public class ChatTest {
    /**
     * me is logged in on this device; friend is the usual partner, whose messages are posted
     * straight to the server with say.
     */
    private Db.User me, friend;
    private SharedPreferences pref;
    /**
     * Every MediaPlayer the app creates, in creation order, filled by the create listener set in
     * setUp, so a test can check which sound played and whether it started.
     */
    private final List<MediaPlayer> tones = new ArrayList<>();

    /**
     * Runs before each test; the Db and the static fields below outlive a single test, so each is
     * put back into a known state here.
     */
    @Before
    public void setUp() throws Exception {
        me = TestUtil.newUser("Mia Stone");
        friend = TestUtil.newUser("Finn Clark");
        pref = TestUtil.logIn(me);
        // The registration id is what the server keys pushes on, so it has to end up on me alone.
        String regId = GoogleCloudMessaging.getInstance(app()).register("sender");
        // Users from earlier tests may still hold the same id; clearing it from them makes every
        // push queued for this device belong to me.
        synchronized (db()) {
            for (Db.User u : db().users) {
                if (u.deviceRegId.equals(regId)) {
                    u.deviceRegId = "";
                }
            }
            me.deviceRegId = regId;
            // Drops pushes already queued for this id so that none of them reaches the app in this
            // test.
            db().pullPushes(regId);
        }
        // With the session service marked as running, screens do not start it; a test that needs
        // the login path sets this back to false.
        QBSessionService.isRunning = true;
        // An empty friendID means no conversation is in front, so an incoming push becomes a
        // notification rather than a row.
        ChatActivity.friendID = "";
        // The unread count and lists feed the notification's lines and summary; left over, they
        // would add earlier tests' messages to the counts.
        GcmIntentService.unreadCount = 0;
        GcmIntentService.unreadList.clear();
        GcmIntentService.unreadUserList.clear();
        GcmIntentService.idList.clear();
        // Every media source reports a duration of 100 and no preparation delay, so a message tone
        // can prepare and start without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(player));
    }

    /**
     * Login, first load, opening a chat, a reload by broadcast, and delete with confirmation, all
     * on the chat list.
     */
    @Test
    public void chatListLogsInLoadsOpensDeletesAndReloads() throws Exception {
        say(friend, me, "Is the bike still for sale?");
        // Cleared so that opening the list has to start the session service; runStartedServices
        // runs it inside settled, before the server answers.
        QBSessionService.isRunning = false;
        ChatListActivity a = open(ChatListActivity.class, null, TestUtil::runStartedServices);
        ListView list = a.findViewById(R.id.usersList);
        waitFor("the recent chats", () -> rows(a).size() == 1 && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Finn Clark", text(row, R.id.name));
        assertEquals("Is the bike still for sale?", text(row, R.id.message));
        // The row for a message from today shows only hours and minutes, two digits each.
        assertTrue(text(row, R.id.date_view).matches("\\d\\d:\\d\\d"));

        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(friend.id, ((Users) next.getSerializableExtra("friend"))._ID);

        Db.User other = TestUtil.newUser("Olga Brand");
        say(other, me, "Hello there");
        // The broadcast sent inside settled makes the list reload while the server is held, so the
        // reload is seen only after the lock drops.
        settled(() -> app().sendBroadcast(new Intent("action_chat_new_msg_receive")));
        waitFor("the reloaded list", () -> rows(a).size() == 2);
        // The chat with the newest message comes first, so Olga's row moves to index 0.
        assertEquals("Olga Brand", rows(a).get(0).fullName);

        // Row 1 is now Finn's chat; item 0 of its long-press menu is the delete entry, which asks
        // for a confirmation.
        list.getChildAt(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete chat with \"Finn Clark\"?", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the row gone", () -> rows(a).size() == 1);
        assertEquals("Olga Brand", rows(a).get(0).fullName);
        // Deleting the chat removes every message between the two users on the server, in both
        // directions.
        assertEquals(0, between(me, friend));
        assertFalse(TestUtil.sentInClear("api_list_chat_users.php") || TestUtil.sentInClear("api_delete_chat_conversation.php"));
    }

    /**
     * Read ticks on history and on a push, sending, an incoming tone, single delete, the emoji
     * picker, and clearing a conversation.
     */
    @Test
    public void conversationShowsSendsReceivesReadsDeletesAndClears() throws Exception {
        Db.User olga = TestUtil.newUser("Olga Brand");
        say(me, olga, "Still there?");
        ActivityController<ChatActivity> mine = chat(olga);
        // My message to Olga is not yet read, so its status is sent rather than read.
        waitFor("my last message, unread", () -> shown(mine.get()).equals("[>Still there?/sent]"));
        mine.pause();
        // Pausing that chat starts no service.
        assertEquals(null, shadowOf(app()).getNextStartedService());
        String one = sayAndRead(me, friend, "one");
        say(me, friend, "two");
        say(friend, me, "three");
        // Drains the pushes for one, two and three so that the next deliver brings only five.
        pushed();
        ChatActivity a = chat(friend).get();
        waitFor("the history", () -> shown(a).equals("[>one/read, >two/sent, <three]"));
        TestUtil.runStartedServices();
        // Opening the conversation marks the partner's last message read on the server through a
        // started service, which is why the services are run first.
        waitFor("the last message read on the server", () -> lastOf(friend).read);

        ((EditText) a.findViewById(R.id.messageEdit)).setText("  four ");
        a.findViewById(R.id.sendButton).performClick();
        waitFor("the sent tick", () -> shown(a).endsWith("<three, >four/sent]"));
        // The text typed with spaces around it reaches the server trimmed.
        assertEquals("four", lastOf(me).text);

        say(friend, me, "five");
        deliver();
        waitFor("the pushed message", () -> shown(a).endsWith(">four/sent, <five]"));
        // The first player created is the incoming-message tone, set from its raw resource and
        // started.
        assertEquals(R.raw.default_incoming, shadowOf(tones.get(0)).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tones.get(0)).getState());

        // The friend marks only four as read, yet the check below expects two to turn read as
        // well.
        api("setMessageReadStatus.php", "Message_ID", lastOf(me).id + "", "User_ID", friend.id + "");
        deliver();
        waitFor("the read ticks", () -> shown(a).contains(">two/read") && shown(a).contains(">four/read"));

        deleteRow(a, 0);
        waitFor("the deleted row", () -> shown(a).startsWith("[>two/read"));
        // Row 0 was one; after the delete, the server no longer holds it under its id.
        assertEquals(null, db().message(one));

        a.findViewById(R.id.emoji_picker_btn).performClick();
        View picker = a.findViewById(R.id.emoji_picker_holder);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // Clicking the first cell of the picker grid inserts its emoji into the edit box.
        find(picker, GridView.class).performItemClick(null, 0, 0);
        assertEquals("\uD83D\uDE00", ((EditText) a.findViewById(R.id.messageEdit)).getText().toString());
        // Back while the picker is open hides the picker and leaves the activity running.
        a.onBackPressed();
        assertEquals(View.GONE, picker.getVisibility());
        assertTrue(!a.isFinishing());

        shadowOf(a).clickMenuItem(R.id.menu_clear_conversation);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the cleared conversation", () -> shown(a).equals("[]"));
        assertEquals(0, between(me, friend));
    }

    /**
     * A push from a user whose chat is not open becomes a notification and a list-reload
     * broadcast.
     */
    @Test
    public void pushForAnotherConversationNotifiesAndReloadsTheList() throws Exception {
        Db.User olga = TestUtil.newUser("Olga Brand");
        say(olga, me, "Hi, I saw your ad");
        deliver();
        waitFor("the notification", () -> notification() != null);
        Notification n = notification();
        assertEquals("Message from Olga Brand", n.tickerText.toString());
        assertEquals("Global Classifieds", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi, I saw your ad", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The info text carries the unread count, 1 after one message.
        assertEquals("1", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("[Hi, I saw your ad] 1 new message.", summary(n));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
        // No preference was changed in this test, so the default sound and vibration apply; the
        // test of summaries turns both off.
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        // Tapping the notification opens the chat with the sender.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(olga.id, ((Users) open.getSerializableExtra("friend"))._ID);
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "action_chat_new_msg_receive".equals(i.getAction())));
    }

    /**
     * A partner's picture in the history opens their profile, whose buttons start a chat and a
     * video call with them.
     */
    @Test
    public void partnersPictureOpensTheirProfileWithChatAndVideoCall() throws Exception {
        say(friend, me, "Hello");
        pushed();
        Users pictured = users(friend);
        // A 24 by 20 upload, so a loaded picture is known by its width of 24.
        pictured.imagePath = Db.url("http://api.example", TestUtil.upload(24, 20).name);
        ChatActivity a = open(ChatActivity.class, new Intent(app(), ChatActivity.class).putExtra("friend", pictured), null);
        ListView list = a.findViewById(android.R.id.list);
        waitFor("the history with the partner's picture", () -> list.getChildCount() == 1
                && PhotosTest.width(list.getChildAt(0).findViewById(R.id.profile_pic)) == 24);
        list.getChildAt(0).findViewById(R.id.profile_pic).performClick();
        // The started profile intent is built into an activity by hand, since Robolectric does not
        // launch the next activity itself.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        waitFor("the profile", () -> text(p, R.id.name_view).equals("Finn Clark"));
        assertEquals(friend.email, text(p, R.id.email));

        p.findViewById(R.id.chat).performClick();
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(friend.id, ((Users) next.getSerializableExtra("friend"))._ID);
        p.findViewById(R.id.video_call).performClick();
        next = shadowOf(p).getNextStartedActivity();
        VideoCallingActivity call = Robolectric.buildActivity(VideoCallingActivity.class, next).setup().get();
        assertEquals("Finn Clark", text(call, R.id.opponent_name));
    }

    /**
     * Each upload and send call, the download status update, the file download and the album photo
     * upload, checked through their callbacks and the server's push log.
     */
    @Test
    public void mediaAndLocationCallsReachTheServerAndTheOtherUser() throws Exception {
        // Without the extension mappings the shadow MimeTypeMap knows no types, so the uploads
        // could not find their files' media types.
        mimeTypes();
        ChatActivity a = chat(friend).get();
        Calls calls = new Calls();
        SingleChat image = media("image", "pic.jpg");
        new UploadChatImageMsg(a, image, calls).execute();
        new UploadChatVideoMsg(a, media("video", "clip.mp4"), calls).execute();
        new UploadChatAudioMsg(a, media("audio", "note.mp3"), calls).execute();
        new UploadChatDocumentMsg(a, media("other_media", "terms.pdf"), calls).execute();
        SingleChat place = media("location", null);
        place.location = "52.52,13.40";
        place.placeAddress = "Alexanderplatz";
        new SendLocationTextMessage(a, place, calls).execute();
        // Five callbacks are awaited; the order asserted next is the order in which the calls were
        // started.
        waitFor("the five sends", () -> calls.done.size() == 5);
        assertEquals("[image uploaded, video uploaded, audio uploaded, other_media uploaded, location sent]",
                calls.done.toString());
        List<String> types = new ArrayList<>();
        synchronized (db()) {
            // Each push to the friend holds its message as a JSON string under Message; media
            // pushes carry Media_File and the location push carries Place.
            for (Db.Push push : db().pushLog) {
                if (push.userId == friend.id) {
                    JSONObject p = new JSONObject(push.data.getString("Message"));
                    types.add(p.getString("Message_Type") + (p.has("Media_File") ? " file" : "")
                            + (p.has("Place") ? " " + p.getString("Place") : ""));
                }
            }
        }
        assertEquals("[image file, video file, audio file, other_media file, location Alexanderplatz]", types.toString());

        // Reporting that the image was saved on the device returns the file's path, kept in
        // calls.url for the download below.
        new UpdateDownloadStatus(a, image.id, "device", calls, "row").execute();
        waitFor("the download status", () -> calls.done.size() == 6);
        assertEquals(image.id + " device row", calls.done.get(5));
        assertTrue(calls.url, calls.url.startsWith("http://"));
        File copy = new File(a.getCacheDir(), "copy.jpg");
        new DownloadManager(a, calls).queueFile(new ProgressBar(a), "row", copy, calls.url);
        waitFor("the download", () -> calls.done.size() == 7);
        assertEquals("row downloaded", calls.done.get(6));
        // Media files hold their own names, so the downloaded copy reading back as pic.jpg shows
        // it is the image that was uploaded.
        assertEquals("pic.jpg", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        Photo photo = new Photo();
        photo.imagePath = media("image", "album.jpg").mediaPath;
        new UploadPhoto(a, "album-1", photo, calls).execute();
        waitFor("the album photo", () -> calls.done.size() == 8);
        // The eighth entry must begin with the success text and go on into a JSON array that names
        // Image_Path.
        assertTrue(calls.done.get(7), calls.done.get(7).matches("Photo uploaded successfully \\[\\{.*Image_Path.*"));
    }

    /**
     * Text and pictures shared into the app go to the chat picked from the list: a file Uri, one
     * media store Uri, then several.
     */
    @Test
    public void sharedTextAndPictureGoIntoTheChosenChat() throws Exception {
        say(friend, me, "Hi");
        pushed();
        ChatActivity a = shareTo(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"));
        // Shared text is only put into the edit box, not sent.
        assertEquals("Look at this", ((EditText) a.findViewById(R.id.messageEdit)).getText().toString());

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        File pic = new File(media("image", "shared.jpg").mediaPath);
        ChatActivity b = shareTo(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic)));
        // A shared picture is sent at once and shows as an Image row of mine.
        waitFor("the picture sent", () -> shown(b).equals("[<Hi, >Image/sent]"));
        assertEquals(friend.id, lastOf(me).receiver);
        assertEquals("[shared.jpg]", sentPictures());
        ChatActivity reopened = chat(friend).get();
        waitFor("the reopened conversation", () -> shown(reopened).equals("[<Hi, >Image/sent]"));

        // a gallery app shares media store Uris, one or several
        ChooseFileActivityTest.MediaProvider.images.clear();
        Robolectric.setupContentProvider(ChooseFileActivityTest.MediaProvider.class, MediaStore.AUTHORITY);
        ArrayList<Uri> gallery = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            File f = new File(media("image", "gallery" + i + ".jpg").mediaPath);
            // Ids 71 to 73 match the content Uris built on the next line, so each Uri resolves to
            // its file's path.
            ChooseFileActivityTest.MediaProvider.images.add(new Object[] { 70L + i, f.getName(), "Camera", 1L, f.length(), f.getPath() });
            gallery.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 70 + i));
        }
        // gallery.remove(0) shares gallery1 alone and leaves gallery2 and gallery3 for the
        // multiple share.
        shareTo(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, gallery.remove(0)));
        waitFor("the gallery picture on the server", () -> sentPictures().equals("[shared.jpg, gallery1.jpg]"));
        shareTo(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, gallery));
        waitFor("both pictures on the server", () -> sentPictures().equals("[shared.jpg, gallery1.jpg, gallery2.jpg, gallery3.jpg]"));
    }

    /**
     * Pushes of each kind go where they belong: a video and a text into the open chat, another
     * user's text into the notification.
     */
    @Test
    public void pushesAreRoutedByType() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        ChatActivity a = chat(friend).get();
        SingleChat clip = media("video", "clip.mp4");
        // Sender and receiver are swapped so the upload arrives as the friend's video to me.
        clip.sender = friend.id + "";
        clip.receiver = me.id + "";
        new UploadChatVideoMsg(a, clip, new Calls()).execute();
        waitFor("the friend's video on the server", () -> lastOf(friend) != null);
        deliver();
        waitFor("the video in the conversation", () -> shown(a).equals("[<Video]"));
        say(friend, me, "A video calling app? Call me");
        deliver();
        // A text is shown as a text row even when it speaks of a video call.
        waitFor("the text in the conversation", () -> shown(a).equals("[<Video, <A video calling app? Call me]"));
        say(TestUtil.newUser("Olga Brand"), me, "Still for sale?");
        deliver();
        waitFor("the other chat as a notification", () -> notification() != null);
        assertEquals("[Still for sale?] 1 new message.", summary(notification()));
        assertEquals("[<Video, <A video calling app? Call me]", shown(a));
        // The other user's message starts no activity and leaves the open conversation unchanged.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());

        Db.User gone = TestUtil.newUser("Gone User"); // a sender the server cannot list
        say(gone, me, "Anyone there?");
        synchronized (db()) {
            // Removed after its message was queued, so the list the server gives back no longer
            // contains this sender.
            db().users.remove(gone);
        }
        // Delivery brings both the removed user's push and Carl's; only Carl and Olga appear,
        // counted as two conversations.
        notified(TestUtil.newUser("Carl Diaz"), "back", "[Carl Diaz: back, Olga Brand: Still for sale?] 2 messages from 2 conversations.");
    }

    /**
     * Inbox lines and counts as messages arrive from one and then from several conversations, with
     * the sound and vibration preferences.
     */
    @Test
    public void notificationSumsUpMessagesAndConversations() throws Exception {
        // The chosen sound Uri and vibration off should show up on the notification.
        pref.edit().putBoolean("chat_vibrate", false).putString("chat_notification", "content://media/internal/audio/media/7").commit();
        Db.User olga = TestUtil.newUser("Olga Brand"), carl = TestUtil.newUser("Carl Diaz");
        notified(friend, "a1", "[a1] 1 new message.");
        // Lines run newest first; with one conversation they carry no sender name.
        notified(friend, "a2", "[a2, a1] 2 new messages.");
        // Once a second conversation appears, each line is prefixed with its sender's name.
        Notification n = notified(olga, "b1", "[Olga Brand: b1, Finn Clark: a2, Finn Clark: a1] 3 messages from 2 conversations.");
        assertEquals("content://media/internal/audio/media/7", n.sound.toString());
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);

        // Opening and pausing the friend's chat cancels the notification and resets the counts for
        // every conversation, not just the friend's: Olga's b1 is gone from the summary below.
        chat(friend).pause();
        assertEquals(null, notification());
        notified(carl, "c1", "[c1] 1 new message.");
        notified(olga, "b2", "[Olga Brand: b2, Carl Diaz: c1] 2 messages from 2 conversations.");
    }

    /**
     * Times from the server's Datetime text survive the list, the history, a push and a send, in a
     * default zone other than the server's.
     */
    @Test
    public void messageTimesRoundTripThroughTheServer() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is global to the JVM, so it is put back in finally even when an
        // assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            long sent = 1614834367000L;
            api("api_send_chat_request.php", "Sender_User_ID", friend.id + "", "Receiver_User_ID", me.id + "",
                    "Message", "then", "Datetime", "2021-03-04 05:06:07", "Push_Flag", "Yes", "Message_Type", "text");
            pushed();
            ChatListActivity list = open(ChatListActivity.class, null, null);
            waitFor("the list", () -> rows(list).size() == 1);
            assertEquals(sent, rows(list).get(0).msgTime);
            ChatActivity a = chat(friend).get();
            waitFor("the history", () -> shown(a).equals("[<then]"));
            api("api_send_chat_request.php", "Sender_User_ID", friend.id + "", "Receiver_User_ID", me.id + "",
                    "Message", "later", "Datetime", "2021-03-04 05:07:07", "Push_Flag", "Yes", "Message_Type", "text");
            deliver();
            waitFor("the pushed message", () -> shown(a).equals("[<then, <later]"));
            ((EditText) a.findViewById(R.id.messageEdit)).setText("now");
            a.findViewById(R.id.sendButton).performClick();
            waitFor("the sent message", () -> shown(a).endsWith(">now/sent]"));
            assertEquals(sent, message(a, 0).msgTime);
            // The second Datetime is one minute after the first, so it arrives 60000 ms later.
            assertEquals(sent + 60000, message(a, 1).msgTime);
            // The server keeps whole seconds: a client time of 1234567 ms is stored as 1234000.
            assertEquals(message(a, 2).msgTime / 1000 * 1000, lastOf(me).timeMs);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * A delete the server refuses shows its reason in a toast and leaves the rows in place.
     */
    @Test
    public void aFailedDeleteKeepsTheMessagesAndSaysWhy() throws Exception {
        String one = say(friend, me, "one");
        say(friend, me, "two");
        pushed();
        ChatActivity a = chat(friend).get();
        waitFor("the history", () -> shown(a).equals("[<one, <two]"));
        // The friend deletes one on the server first, so the app's delete of it fails with the
        // server's reason.
        api("api_delete_chat_message.php", "User_ID", friend.id + "", "Chat_Msg_ID", one);
        deleteRow(a, 0);
        waitFor("the reason", () -> ("No message " + one).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[<one, <two]", shown(a));
    }

    /** The paused chat is handed another user in a new intent: messages then go to that user. */
    @Test
    public void aChatReopenedForAnotherUserSendsToThem() throws Exception {
        // An already created chat activity, paused and handed a different partner, has to send to
        // the new one.
        Db.User olga = TestUtil.newUser("Olga Brand");
        ActivityController<ChatActivity> c = chat(friend);
        c.pause().newIntent(new Intent(app(), ChatActivity.class).putExtra("friend", users(olga))).resume();
        ((EditText) c.get().findViewById(R.id.messageEdit)).setText("Hello Olga");
        c.get().findViewById(R.id.sendButton).performClick();
        waitFor("the sent message", () -> shown(c.get()).endsWith(">Hello Olga/sent]"));
        assertEquals(olga.id, lastOf(me).receiver);
    }

    /** The chat list's and the history's rows change when their answer reaches the main thread. */
    @Test
    public void rowsChangeOnTheMainThread() throws Exception {
        // The rows stay unchanged until the answer's work runs on the main thread.
        say(friend, me, "Hi");
        pushed();
        ChatListActivity l = open(ChatListActivity.class, null, null);
        // After the background tasks have run, the list is still empty; it fills only on the main
        // looper, through waitFor.
        TestUtil.tasksRan();
        assertEquals(0, rows(l).size());
        waitFor("the chats", () -> rows(l).size() == 1);
        ChatActivity a = chat(friend).get();
        TestUtil.tasksRan();
        assertEquals("[]", shown(a));
        waitFor("the history", () -> shown(a).equals("[<Hi]"));
    }

    /** A new message reloads and reorders the list while a chat's delete is asked: that chat goes. */
    @Test
    public void aReloadDuringADeleteRemovesThatChat() throws Exception {
        // The delete targets the chat it was asked for, even though the list reorders before it is
        // confirmed.
        Db.User olga = TestUtil.newUser("Olga Brand");
        say(friend, me, "Is the bike still for sale?");
        say(olga, me, "Hello there");
        pushed();
        ChatListActivity a = open(ChatListActivity.class, null, null);
        waitFor("the recent chats", () -> rows(a).size() == 2);
        ((ListView) a.findViewById(R.id.usersList)).getChildAt(1).performLongClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        say(TestUtil.newUser("Carl Diaz"), me, "Still for sale?");
        settled(() -> app().sendBroadcast(new Intent("action_chat_new_msg_receive")));
        waitFor("the reloaded list", () -> rows(a).size() == 3);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deleted chat gone", () -> rows(a).size() == 2);
        // Finn's chat is removed, not Olga's, which sat at the old index when the confirmation was
        // shown.
        assertEquals("Carl Diaz, Olga Brand", rows(a).get(0).fullName + ", " + rows(a).get(1).fullName);
        assertEquals(0, between(me, friend));
    }

    /** The chat list opened while the chat login is pending: its wait dialog goes once logged in. */
    @Test
    public void aPendingLoginLeavesNoDialog() throws Exception {
        // Opened with the login pending, the list still loads its chats and ends with no wait
        // dialog showing.
        say(friend, me, "Hi");
        QBSessionService.isRunning = false;
        QBSessionService.LOGIN_STATE = QBSessionService.USER_LOGIN_PENDING;
        ChatListActivity a = open(ChatListActivity.class, null, TestUtil::runStartedServices);
        waitFor("the chats", () -> rows(a).size() == 1);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** Sent media copied into the app's sent folder is then found at that copy. */
    @Test
    public void sentMediaPointsAtItsCopy() throws Exception {
        // Sent media is copied into a folder named sent, and the message's path moves to that
        // copy.
        mimeTypes();
        ChatActivity a = chat(friend).get();
        Calls calls = new Calls();
        SingleChat[] sent = { media("image", "pic.jpg"), media("video", "clip.mp4"), media("other_media", "terms.pdf") };
        new UploadChatImageMsg(a, sent[0], calls).execute();
        new UploadChatVideoMsg(a, sent[1], calls).execute();
        new UploadChatDocumentMsg(a, sent[2], calls).execute();
        waitFor("the uploads", () -> calls.done.size() == 3);
        for (SingleChat m : sent) {
            File f = new File(m.mediaPath);
            assertEquals(m.mediaPath, "sent", f.getParentFile().getName());
            assertTrue(m.mediaPath, f.isFile());
        }
    }

    /** A file sent with no length (chunked, as a script streams it) downloads in full. */
    @Test
    public void aDownloadOfUnknownLengthCompletes() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back for the URL.
        HttpServer streaming = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        streaming.createContext("/", x -> {
            // A length of 0 makes this server send the body chunked, with no Content-Length.
            x.sendResponseHeaders(200, 0);
            try (OutputStream o = x.getResponseBody()) {
                o.write("pic.jpg".getBytes(StandardCharsets.UTF_8));
            }
        });
        streaming.start();
        try {
            ChatActivity a = chat(friend).get();
            Calls calls = new Calls();
            File copy = new File(a.getCacheDir(), "streamed.jpg");
            new DownloadManager(a, calls).queueFile(new ProgressBar(a), "row", copy,
                    "http://127.0.0.1:" + streaming.getAddress().getPort() + "/pic.jpg");
            waitFor("the download", () -> calls.done.size() == 1);
            assertEquals("row downloaded", calls.done.get(0));
            assertEquals("pic.jpg", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        } finally {
            // Stopped with no delay in finally so the port and threads do not outlive the test.
            streaming.stop(0);
        }
    }

    // ---- helpers ----

    /** The media types of the chat's media files, as a device knows them. */
    private static void mimeTypes() {
        // The shadow map starts with no mappings; these four cover every media file the tests
        // create.
        ShadowMimeTypeMap mime = shadowOf(MimeTypeMap.getSingleton());
        mime.addExtensionMimeTypeMapping("jpg", "image/jpeg");
        mime.addExtensionMimeTypeMapping("mp4", "video/mp4");
        mime.addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        mime.addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    /** The other user's device sends a text message. */
    private static String say(Db.User from, Db.User to, String text) throws Exception {
        // Datetime is the current time as Utility.getUniversalDate formats it, and the server's
        // Chat_Msg_ID is returned for later deletes and read marks.
        return api("api_send_chat_request.php", "Sender_User_ID", from.id + "", "Receiver_User_ID", to.id + "",
                "Message", text, "Datetime", Utility.getUniversalDate(System.currentTimeMillis()), "Push_Flag", "Yes",
                "Message_Type", "text").getString("Chat_Msg_ID");
    }

    /**
     * Posts the message and marks it read as the receiver, returning its id.
     */
    private static String sayAndRead(Db.User from, Db.User to, String text) throws Exception {
        String id = say(from, to, text);
        api("setMessageReadStatus.php", "Message_ID", id, "User_ID", to.id + "");
        return id;
    }

    /**
     * Posts a form to the named endpoint and parses the whole answer as a JSON object.
     */
    private static JSONObject api(String name, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/classifieds/API/" + name).openConnection();
        c.setDoOutput(true);
        StringBuilder b = new StringBuilder();
        // kv holds name, value pairs; an odd count fails on kv[i + 1]. For "Message", "a b" and
        // "User_ID", "7", the body is Message=a+b&User_ID=7.
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        try (OutputStream o = c.getOutputStream()) {
            o.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The server's pushes for this device reach the app, as GCM hands them over. */
    private static void deliver() throws Exception {
        // Hands queued pushes to the app, idles the main looper so the receivers run, then runs
        // the services they started.
        GoogleCloudMessaging.deliver(app());
        shadowOf(Looper.getMainLooper()).idle();
        TestUtil.runStartedServices();
    }

    /** The pushes waiting for this device, taken off the server's queue. */
    private static List<JSONObject> pushed() throws Exception {
        synchronized (db()) {
            // Same monitor as the server's queue, so nothing is added while it drains; callers
            // mostly drop the list to keep those pushes from a later deliver.
            return db().pullPushes(GoogleCloudMessaging.getInstance(app()).register(""));
        }
    }

    /**
     * Waits for this exact summary, not just any notification, since a notification from an
     * earlier step may still be showing.
     */
    private Notification notified(Db.User from, String text, String expected) throws Exception {
        say(from, me, text);
        deliver();
        waitFor(expected, () -> notification() != null && summary(notification()).equals(expected));
        return notification();
    }

    private static Notification notification() {
        // The app shows new-message notifications under one id; null means none is posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntentService.NOTIFICATION_NEWMSG_ID);
    }

    /** The inbox lines and the summary line. */
    private static String summary(Notification n) {
        // Missing inbox lines read as null here.
        return Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) + " "
                + n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
    }

    /** Shares into the app: pick the first chat of the list and open it. */
    private static ChatActivity shareTo(Intent share) throws Exception {
        // Shares only into the first row, so the list must hold exactly one chat.
        ChatListActivity l = open(ChatListActivity.class, share, null);
        ListView list = l.findViewById(R.id.usersList);
        waitFor("the chats", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return open(ChatActivity.class, shadowOf(l).getNextStartedActivity(), null);
    }

    /** A message of mine to the friend; for media, a file whose content is its name. */
    private SingleChat media(String type, String name) throws Exception {
        // A location message has no file, so name is null and mediaPath stays unset.
        SingleChat m = new SingleChat();
        m.messageType = type;
        m.sender = me.id + "";
        m.receiver = friend.id + "";
        m.msgTime = System.currentTimeMillis();
        if (name != null) {
            File f = new File(app().getFilesDir(), name);
            // Each file holds its own name as UTF-8, so server copies and downloads can be matched
            // by content.
            Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
            m.mediaPath = f.getAbsolutePath();
        }
        return m;
    }

    /** Long-press selection of a row, then Delete in the selection's menu. */
    private static void deleteRow(ChatActivity a, int row) {
        ListView list = a.findViewById(android.R.id.list);
        // Checking an item starts the list's selection action mode, whose menu holds the delete
        // entry.
        list.setItemChecked(row, true);
        // The action mode is kept in the list's private mChoiceActionMode field, read here by
        // reflection; it is null if the check started no mode.
        ReflectionHelpers.<ActionMode>getField(list, "mChoiceActionMode").getMenu()
                .performIdentifierAction(R.id.conversation_delete, 0);
    }

    private static SingleChat message(ChatActivity a, int i) {
        return (SingleChat) ((ListView) a.findViewById(android.R.id.list)).getAdapter().getItem(i);
    }

    /** Records what each call reports back. */
    private static class Calls implements OnChatImageUploaded, OnChatVideoUploaded, OnChatAudioUploaded,
            OnChatDocumentUploaded, OnChatTextSent, OnUpdateDownloadStatusListener, OnDownloadListener, OnPhotoUploadListener {
        final List<String> done = new ArrayList<>();
        String url;

        /**
         * A message the server gave no id is recorded as no id, so a missing id shows up in the
         * asserted list.
         */
        private void up(SingleChat m, String what) {
            done.add(m.id.isEmpty() ? "no id" : m.messageType + " " + what);
        }

        public void onImageUploaded(SingleChat m) { up(m, m.mediaStatus); }
        public void onImageFailure(SingleChat m, String why) { done.add(why); }
        public void onVideoUploaded(SingleChat m) { up(m, m.mediaStatus); }
        public void onVideoFailure(SingleChat m, String why) { done.add(why); }
        public void onAudioUploaded(SingleChat m) { up(m, m.mediaStatus); }
        public void onAudioFailure(SingleChat m, String why) { done.add(why); }
        public void onDocumentUploaded(SingleChat m) { up(m, m.mediaStatus); }
        public void onDocumentFailure(SingleChat m, String why) { done.add(why); }
        public void onChatTextSent(SingleChat m) { up(m, m.mediaStatus); }
        public void onTextSendFailure(SingleChat m, String why) { done.add(why); }
        public void onUpdateStatusSuccess(String id, String path, String storage, Object tag) {
            // The path from the status update is kept for the later download.
            url = path;
            done.add(id + " " + storage + " " + tag);
        }
        public void onUpdateStatusFail(String why) { done.add(why); }
        public void onDownloadCompleted(Object tag, File f) { done.add(tag + " downloaded"); }
        public void onDownloadFailed(Object tag, String why) { done.add(tag + " " + why); }
        public void onUploadedPhoto(String img, String thumb) { done.add(img + " " + thumb); }
        public void onFailed(String why) { done.add(why); }
    }

    /**
     * Server order is insertion order, so this is the sender's most recently stored message, or
     * null if there is none.
     */
    private static Db.Message lastOf(Db.User sender) {
        synchronized (db()) {
            Db.Message last = null;
            for (Db.Message m : db().messages) {
                if (m.sender == sender.id) {
                    last = m;
                }
            }
            return last;
        }
    }

    /** The contents of the pictures I sent, as the server keeps them (each file holds its name). */
    private String sentPictures() {
        List<String> r = new ArrayList<>();
        synchronized (db()) {
            for (Db.Message m : db().messages) {
                if (m.sender == me.id && m.type.equals("image")) {
                    try {
                        // Each image message refers to its upload by m.media; the file's content
                        // is the name it was created with.
                        r.add(new String(Files.readAllBytes(db().uploads.get(m.media).file.toPath()), StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        // Wrapped unchecked because this is called inside waitFor conditions,
                        // which cannot throw checked exceptions.
                        throw new UncheckedIOException(e);
                    }
                }
            }
        }
        return r.toString();
    }

    /**
     * Counts messages between the two users in either direction.
     */
    private static int between(Db.User x, Db.User y) {
        synchronized (db()) {
            int n = 0;
            for (Db.Message m : db().messages) {
                if ((m.sender == x.id && m.receiver == y.id) || (m.sender == y.id && m.receiver == x.id)) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * Only the id, user name and full name are filled, which is what the chat intent's friend
     * extra carries here.
     */
    private static Users users(Db.User u) {
        Users x = new Users();
        x._ID = u.id;
        x.username = u.userName;
        x.fullName = u.name;
        return x;
    }

    private static ActivityController<ChatActivity> chat(Db.User with) throws Exception {
        // A one-element list lets the lambda hand back the controller it builds.
        List<ActivityController<ChatActivity>> c = new ArrayList<>();
        settled(() -> c.add(Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra("friend", users(with))).setup()));
        return c.get(0);
    }

    /**
     * then runs inside the same held lock, after setup, for steps such as starting services before
     * the server answers.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent, Step then) throws Exception {
        List<T> a = new ArrayList<>();
        settled(() -> {
            a.add(Robolectric.buildActivity(screen, intent).setup().get());
            if (then != null) {
                then.run();
            }
        });
        return a.get(0);
    }

    /**
     * Lets the lambdas given to settled and open throw checked exceptions.
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Does a step while the server holds back its answers, and lets the screen settle: on a device the
     * network answers after the screen is laid out.
     */
    private static void settled(Step step) throws Exception {
        // Holding the Db monitor keeps the server from answering until step and the layout are
        // done.
        synchronized (db()) {
            step.run();
            // Advances the main looper by 100 ms so that posted layout and delayed work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The conversation's rows: ">text/status" for mine, "<text" for the other's. */
    private static String shown(ChatActivity a) {
        ListView l = a.findViewById(android.R.id.list);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            SingleChat m = (SingleChat) l.getAdapter().getItem(i);
            // For example, my message hi with status sent gives >hi/sent, and the partner's hi
            // gives <hi.
            r.add(m.isMyMsg ? ">" + m.msg + "/" + m.mediaStatus : "<" + m.msg);
        }
        return r.toString();
    }

    private static List<Users> rows(ChatListActivity a) {
        ListView l = a.findViewById(R.id.usersList);
        List<Users> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            r.add((Users) l.getAdapter().getItem(i));
        }
        return r;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, parent before children; returns the first match in that order, or null when
     * none is found.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
