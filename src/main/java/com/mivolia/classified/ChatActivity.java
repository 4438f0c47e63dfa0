/*
 * Shows a one-to-one conversation with a single friend and keeps it in step with the server.
 * onCreate prepares sent-media folders, reads the friend and any shared text or images from the
 * launching intent, builds the action bar and the list, then loads the history in a background
 * task. Outgoing text is appended to chatList at once and its status is updated later through the
 * OnChatTextSent callbacks. Incoming messages and read receipts arrive through two broadcast
 * receivers that are registered only between onResume and onPause. chatList is the one list shared
 * by the adapter, the receivers, the selection mode, the delete callbacks and the history loader,
 * and each change to it is followed by an adapter notification.
 */
package com.mivolia.classified;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimerix.customgallery.util.MediaDAO;
import com.emojicon.EmojiconEditText;
import com.emojicon.EmojiconGridFragment;
import com.emojicon.EmojiconsFragment;
import com.emojicon.emoji.Emojicon;
import com.mivolia.classified.adapters.ConversationListAdapter;
import com.mivolia.classified.listeners.OnChatDeleteListener;
import com.mivolia.classified.listeners.OnChatImageUploaded;
import com.mivolia.classified.listeners.OnChatTextSent;
import com.mivolia.classified.models.Photo;
import com.mivolia.classified.models.SingleChat;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.AlertDialogManager;
import com.mivolia.classified.util.BuzzAppImageLoader;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.ConnectionDetector;
import com.mivolia.classified.util.DeleteChat;
import com.mivolia.classified.util.HttpCalls;
import com.mivolia.classified.util.SendTextMessage;
import com.mivolia.classified.util.UploadChatImageMsg;
import com.mivolia.classified.util.Utility;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the text, image-upload and delete listener interfaces plus the emoji fragment's click
 * and backspace listeners. The helper tasks created below are given this activity for both of
 * their constructor arguments.
 */
@SuppressLint("NewApi")
public class ChatActivity extends BaseActivity implements OnChatTextSent,
		OnChatDeleteListener, OnChatImageUploaded, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
		EmojiconGridFragment.OnEmojiconClickedListener {
	
	private static final String TAG = ChatActivity.class.getSimpleName();
	
	/**
	 * Id of the friend whose conversation is shown, kept as a string. It is static, so one value
	 * is shared by every instance of this activity. It is blank while the screen is paused and
	 * restored from prevFriendID in onResume.
	 */
	public static String friendID = "";

	private static final int REQUEST_BLOCK_USER = 1122;
	private ProgressDialog pDialog;
	private AlertDialogManager noConnDialog;
	private ConnectionDetector cd;
	private TextView txtLastseenView;
	private Users friendUser;
	private String myID;
	/**
	 * Uses a 12-hour clock with an AM/PM marker, so 14:05 formats as "02:05 PM" once the later
	 * toUpperCase call is applied.
	 */
	private SimpleDateFormat lastSeenSDF = new SimpleDateFormat("hh:mm a");

	/**
	 * The receiver below expects a serialized SingleChat under the "chat_msg" extra of this
	 * broadcast action.
	 */
	private IntentFilter singleMsgRecFilter = new IntentFilter(
			"action_chat_single_msg_receive");
	private BroadcastReceiver receiveChatMsg = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				SingleChat chatMsg = (SingleChat) intent
						.getSerializableExtra("chat_msg");
				onReceiveMsg(chatMsg);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	};

	private IntentFilter singleMsgStatusUpdateFilter = new IntentFilter(
			"action_message_chat_read");
	private List<SingleChat> chatList = new ArrayList<SingleChat>();

	// Marks every message up to the given server id as read
	private BroadcastReceiver receiveChatMsgStatus = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Messages with an empty id are skipped. The others are compared as numbers, so a
			// receipt for id 57 marks ids 12 and 57 as read and leaves 58 unchanged. A missing
			// extra defaults to 0.
			long id = intent.getLongExtra("msg_server_id", 0);
			for (SingleChat msg : chatList) {
				if (!msg.id.isEmpty()) {
					if (id>=Integer.parseInt(msg.id)) {
						msg.mediaStatus = "read";
					}
				}
			}
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();
		}
	};

	/**
	 * Long-pressing a row starts this mode. Selected rows are tracked by message id in
	 * mCheckedItems, not by list position, so the later delete callback can find them even if rows
	 * shift.
	 */
	@SuppressLint("NewApi")
	private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			if (checked) {
				// remove(Object) drops only the first matching id. The contains check keeps an
				// unchecked row whose id was never recorded from causing a call.
				mCheckedItems.add(chatList.get(position).id);
			} else if (mCheckedItems.contains(chatList.get(position).id)) {
				mCheckedItems.remove(chatList.get(position).id);
			}
			setSubtitle(mode);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.conversation_delete:
				// Builds a comma-separated id list, and only ids still present in chatList are
				// added. For example, checked ids "12" and "15" give "12,15," and the trailing
				// comma is then trimmed to "12,15".
				StringBuilder sb = new StringBuilder();
				for (String id : mCheckedItems) {
					for (SingleChat chat : chatList) {
						if (chat.id.equals(id)) {
							sb.append(chat.id).append(",");
							break;
						}
					}
				}
				String delChat = sb.toString();
				if (delChat.endsWith(",")) {
					delChat = delChat.substring(0, delChat.length() - 1);
				}
				// This activity implements OnChatDeleteListener. Its onChatDeleted removes from
				// chatList the rows whose ids are still held in mCheckedItems.
				DeleteChat d = new DeleteChat(getContext(), delChat,
						getContext());
				d.execute();
				
				// Finishing the mode leaves mCheckedItems intact. It is cleared only when the next
				// selection mode is created.
				mode.finish();
				break;

			default:
				break;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The adapter reads this flag while drawing rows, so a notification follows each
			// change to it.
			adapter.isSelectionOn = true;
			adapter.notifyDataSetChanged();
			
			// The same list is reused across selection sessions and emptied at the start of each
			// one.
			if (mCheckedItems == null) {
				mCheckedItems = new ArrayList<String>();
			} else {
				mCheckedItems.clear();
			}
			getMenuInflater().inflate(R.menu.conversation_selection_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			adapter.isSelectionOn = false;
			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework that the menu was not changed.
			return false;
		}

		// The count comes from the ListView's own checked state, not from mCheckedItems. It gives
		// no title for 0, a singular title for 1 and a plural title otherwise.
		private void setSubtitle(ActionMode mode) {
			final int checkedCount = listView.getCheckedItemCount();
			switch (checkedCount) {
			case 0:
				mode.setTitle(null);
				break;
			case 1:
				mode.setTitle("1 item selected");
				break;
			default:
				mode.setTitle(checkedCount + " items selected");
				break;
			}
		}
	};

	private ListView listView;
	private ConversationListAdapter adapter;
	private EmojiconEditText messageText;
	private SharedPreferences pref;
	private boolean isMediaSend = false;
	private String prevFriendID = "";
	private String opponentImagePath = "";
	private BuzzAppImageLoader imageLoader;

	private HashMap<String, Object> sendImageQueue = new HashMap<String, Object>();
	private HashMap<String, Object> sendVideoQueue = new HashMap<String, Object>();
	private HashMap<String, Object> sendAudioQueue = new HashMap<String, Object>();
	private HashMap<String, Object> sendDocumentQueue = new HashMap<String, Object>();

	private ActionBar actionBar;

	private boolean isLocation;

	private View emojiPickerHolder;

	private ImageButton btnEmoji;

	private ArrayList<String> mCheckedItems;

	private ArrayList<Uri> imageUris;
	private File mainDir;
	private File sentImageDir;
	private File sentVideoDir;
	private File sentAudioDir;
	private File sentDocumentDir;

	private String selectedImagePath;

	private ProgressDialog progressDialog;

	private boolean isOnline;

	private Uri captureUri;

	private String sharedText;

	private Uri imageUri;

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);

		// Uses a folder named after the app on external storage when it is mounted, and the
		// private cache directory otherwise.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mainDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), getString(R.string.app_name));
		} else {
			mainDir = new File(getCacheDir().getAbsolutePath());
		}

		// Each media type has its own "sent" subfolder. mkdirs also creates any missing parent
		// folders.
		sentImageDir = new File(mainDir, "media/images/sent");
		sentVideoDir = new File(mainDir, "media/video/sent");
		sentAudioDir = new File(mainDir, "media/audio/sent");
		sentDocumentDir = new File(mainDir, "media/document/sent");

		if (!sentImageDir.exists()) {
			sentImageDir.mkdirs();
		}
		if (!sentVideoDir.exists()) {
			sentVideoDir.mkdirs();
		}
		if (!sentAudioDir.exists()) {
			sentAudioDir.mkdirs();
		}
		if (!sentDocumentDir.exists()) {
			sentDocumentDir.mkdirs();
		}

		Bundle extra = getIntent().getExtras();
		Intent intent = getIntent();
		// Text or images shared from another app arrive as standard EXTRA_TEXT and EXTRA_STREAM
		// extras.
		if (extra.containsKey(Intent.EXTRA_TEXT)) {
			sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		}
		if (extra.containsKey(Intent.EXTRA_STREAM)) {
			imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// Bundle's typed getter returns null when EXTRA_STREAM holds a single Uri rather than
			// a list, so the single form is read instead.
			if (imageUris == null) {
				imageUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			}
		}
		
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		Bundle extras = getIntent().getExtras();
		imageLoader = new BuzzAppImageLoader(getContext());
		imageLoader.isSample = true;
		// A missing stored user id gives the string "0".
		myID = pref.getInt("user_id", 0) + "";
		if (extras != null) {
			friendUser = (Users) extras.getSerializable("friend");
		}
		friendID = friendUser._ID + "";

		// initActionBar must run before initView because it sets opponentImagePath, which initView
		// hands to the adapter. loadChatHistory needs the adapter, so it runs last.
		initActionBar();
		initView();
		loadChatHistory();
		// Shared text is only placed in the input box. The user still has to press send.
		if (sharedText != null) {
			messageText.setText(sharedText);
		}
		// Each shared image is uploaded at once, and the rows appear only when onImageUploaded
		// adds them.
		if (imageUri != null) {
			sendSharedImage(imageUri);
		}
		if (imageUris != null) {
			for (Uri uri : imageUris) {
				sendSharedImage(uri);
			}
		}

		// The connection detector is used only when a conversation is cleared from the menu.
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
	}

	/**
	 * Builds an outgoing image message from the file path resolved for the content Uri. It is not
	 * added to chatList here; onImageUploaded adds it after the upload succeeds.
	 */
	private void sendSharedImage(Uri uri) {
		SingleChat chatMsg = new SingleChat();
		chatMsg.messageType = "image";
		chatMsg.msg = "Image";
		chatMsg.mediaPath = MediaDAO.getPathByUri(getContext(), uri);
		chatMsg.isMyMsg = true;
		chatMsg.sender = myID;
		chatMsg.receiver = friendID;
		chatMsg.msgTime = System.currentTimeMillis();
		new UploadChatImageMsg(getContext(), chatMsg, getContext()).execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Switches the screen to another friend without recreating the activity. prevFriendID is
		// set so that the onResume that follows restores the new id.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			friendUser = (Users) extras.getSerializable("friend");
		}
		friendID = friendUser._ID + "";
		prevFriendID = friendID;

		initActionBar();

		// The list is emptied before reloading because loadChatHistory appends to chatList rather
		// than replacing it.
		chatList.clear();
		adapter.notifyDataSetChanged();
		loadChatHistory();

		txtLastseenView.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open emoji picker first and only leaves the screen when the picker is
		// hidden.
		if (emojiPickerHolder.getVisibility() == View.VISIBLE) {
			emojiPickerHolder.setVisibility(View.GONE);
			btnEmoji.setImageResource(R.drawable.emoji_btn);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opening the conversation resets the service's unread count, drops this friend from its
		// unread lists and cancels the new-message notification.
		GcmIntentService.unreadCount = 0;
		GcmIntentService.unreadUserList.remove(friendUser.fullName);
		GcmIntentService.idList.remove(friendID);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(GcmIntentService.NOTIFICATION_NEWMSG_ID);

		// onPause blanks friendID, so the saved id is put back here.
		if (!prevFriendID.isEmpty()) {
			friendID = prevFriendID;
		}

		// Both receivers are registered here and unregistered in onPause, so broadcasts that
		// arrive while the screen is paused do not reach chatList.
		registerReceiver(receiveChatMsg, singleMsgRecFilter);

		registerReceiver(receiveChatMsgStatus, singleMsgStatusUpdateFilter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the id for the next onResume before blanking the shared static value.
		prevFriendID = friendID;
		friendID = "";
		// unregisterReceiver throws if a receiver is not registered, so failures are caught and
		// printed instead of crashing the pause.
		try {
			unregisterReceiver(receiveChatMsg);
			unregisterReceiver(receiveChatMsgStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again before every display, so items never pile up.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_conversation, menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity. The clear item asks for confirmation before deleting the
		// whole conversation.
		super.onOptionsItemSelected(item);
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_clear_conversation:
			promptDeleteChat();
			break;
		default:
			break;
		}
		return true;
	}

	private void initActionBar() {
		actionBar = getActionBar();
		if (actionBar != null) {
			// Hides the standard title and home parts and shows a custom bar with a back button,
			// photo, name and last-seen line instead.
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);

			View actionBarView = LayoutInflater.from(getContext()).inflate(
					R.layout.conversation_actionbar, null);
			actionBarView.findViewById(R.id.back).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});

			ImageView imgProfilePic = (ImageView) actionBarView
					.findViewById(R.id.profile_pic);

			imgProfilePic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the full preview unless both the full image and thumbnail paths are
					// empty.
					if (!(friendUser.imagePath.isEmpty() && friendUser.imageThumbPath
							.isEmpty())) {
						Intent intent = new Intent(getContext(),
								FullPreviewActivity.class);
						intent.putExtra("chat_photos", true);
						ArrayList<Photo> list = new ArrayList<Photo>();
						Photo photo = new Photo();
						photo.imagePath = friendUser.imagePath;
						photo.imageThumbPath = friendUser.imageThumbPath;
						list.add(photo);
						intent.putParcelableArrayListExtra("photos", list);
						startActivity(intent);
					} else {
						Toast.makeText(getContext(),
								"Profile picture not set by this user",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			try {
				// Prefers the thumbnail path and falls back to the full image path.
				if (!friendUser.imageThumbPath.isEmpty()) {
					opponentImagePath = friendUser.imageThumbPath;
				} else {
					opponentImagePath = friendUser.imagePath;
				}
				if (!opponentImagePath.isEmpty()) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = Utility.calculateInSampleSize(opt, 150,
							150);
					// Decodes the file that the image loader maps to the URL. OutOfMemoryError is
					// caught, so the bar is still shown without a photo.
					Bitmap bmp = BitmapFactory.decodeFile(imageLoader
							.getImagePathbyURL(opponentImagePath), opt);
					imgProfilePic.setImageBitmap(bmp);
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}

			TextView nameView = (TextView) actionBarView.findViewById(R.id.name);
			nameView.setText(friendUser.fullName);

			txtLastseenView = (TextView) actionBarView
					.findViewById(R.id.lastseen);
			// The last-seen line starts hidden and empty until _getLastSeen fills it.
			txtLastseenView.setVisibility(View.GONE);
			txtLastseenView.setText("");
			actionBar.setCustomView(actionBarView);
		}
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(getContext())
				.setTitle("Warning")
				.setMessage(message)
				.setPositiveButton(R.string.ok,
						null).create().show();
	}

	private void promptDeleteChat() {
		new AlertDialog.Builder(getContext())
				.setMessage(getString(R.string.prompt_clear_conversation_msg))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The network is checked before the delete request, and the user is told
						// when there is no connection.
						if (cd.isConnectingToInternet()) {
							deleteConversation(friendUser);
						} else {
							showNoConnection();
						}
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	private View.OnClickListener onSendMessageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SingleChat chatMsg = new SingleChat();
			chatMsg.messageType = "text";
			sendMessage(chatMsg);
		}
	};

	private void initView() {

		listView = (ListView) findViewById(android.R.id.list);
		// The modal multiple-choice mode turns a long press into multiChoiceListener's selection
		// mode. ALWAYS_SCROLL transcript mode moves the list to the bottom whenever the data
		// changes.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setMultiChoiceModeListener(multiChoiceListener);
		listView.setItemsCanFocus(false);
		registerForContextMenu(listView);
		adapter = new ConversationListAdapter(getContext());
		adapter.setList(chatList);
		adapter.setOpponentImage(opponentImagePath);
		listView.setAdapter(adapter);

		findViewById(R.id.sendButton).setOnClickListener(
				onSendMessageClickListener);

		btnEmoji = (ImageButton) findViewById(R.id.emoji_picker_btn);
		emojiPickerHolder = findViewById(R.id.emoji_picker_holder);
		btnEmoji.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (emojiPickerHolder.getVisibility() == View.GONE) {
					Utility.hideKeyboard(getContext(), messageText);
					emojiPickerHolder.setVisibility(View.VISIBLE);
					btnEmoji.setImageResource(R.drawable.hardware_keyboard);
				} else {
					emojiPickerHolder.setVisibility(View.GONE);
					btnEmoji.setImageResource(R.drawable.emoji_btn);
					Utility.openKeyboard(getContext(), messageText);
					messageText.requestFocus();
				}
			}
		});

		// Places the emoji grid in the picker holder. Its click and backspace events come back to
		// onEmojiconClicked and onEmojiconBackspaceClicked.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.emoji_picker_holder,
						EmojiconsFragment.newInstance(false)).commit();

		messageText = (EmojiconEditText) findViewById(R.id.messageEdit);
		// Tapping or focusing the input box hides the picker and brings the newest messages into
		// view.
		messageText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (emojiPickerHolder.getVisibility() == View.VISIBLE) {
					emojiPickerHolder.setVisibility(View.GONE);
				}
				scrollMyListViewToBottom();
			}
		});

		messageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (emojiPickerHolder.getVisibility() == View.VISIBLE) {
					emojiPickerHolder.setVisibility(View.GONE);
				}
				if (hasFocus) {
					scrollMyListViewToBottom();
				}
			}
		});
	}

	/**
	 * Fills in the sender, receiver and time, then sends only non-blank trimmed text, so "  hi "
	 * is sent as "hi" and whitespace alone is ignored. The row is appended with status "sending"
	 * before any reply arrives, and the send callbacks later change that status on the same
	 * object.
	 */
	private void sendMessage(SingleChat chatMsg) {
		chatMsg.isMyMsg = true;
		chatMsg.sender = myID;
		chatMsg.receiver = friendID;
		chatMsg.msgTime = System.currentTimeMillis();
		if (messageText != null) {
			String messageString = messageText.getText().toString().trim();
			if (!messageString.equals("")) {
				chatMsg.msg = messageString;
				chatMsg.mediaStatus = "sending";
				SendTextMessage sendTextMessage = new SendTextMessage(
						getContext(), chatMsg, getContext());
				sendTextMessage.execute();

				chatList.add(chatMsg);
				adapter.notifyDataSetChanged();
				scrollMyListViewToBottom();

				messageText.setText("");
			}
		}
	}

	/**
	 * Plays the incoming sound, appends the message and jumps to the last row. It then passes the
	 * message id to ChatStatusUpdateService.
	 */
	public void onReceiveMsg(SingleChat chatMsg) {
		BuzzUtils.playIncomingSound(getContext(), pref);
		chatList.add(chatMsg);
		adapter.notifyDataSetChanged();
		listView.setSelection(listView.getCount() - 1);
		Intent intent = new Intent(getContext(), ChatStatusUpdateService.class);
		intent.putExtra(ChatStatusUpdateService.EXTRA_MESSAGE_ID, chatMsg.id);
		startService(intent);
	}

	/**
	 * The work is posted so it runs after the list has laid out its rows. It keeps the current
	 * first row and offset, and the notification at the end lets the transcript mode scroll to the
	 * bottom.
	 */
	private void scrollMyListViewToBottom() {
		listView.post(new Runnable() {

			@Override
			public void run() {
				int firstVisiblePosition = listView.getFirstVisiblePosition();
				View c = listView.getChildAt(0);
				int top = c == null ? 0 : c.getTop();
				listView.setSelectionFromTop(firstVisiblePosition, top);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Returns the activity typed as ChatActivity, so the same value serves as both context and
	 * listener argument for the helper tasks.
	 */
	private ChatActivity getContext() {
		return this;
	}

	public void setActionSubtitle(String subtitle) {
		actionBar.setSubtitle(subtitle);
	}

	/**
	 * Sends a GET request with this user as Receiver_User_ID and the friend as Sender_User_ID. An
	 * empty result string means success, and any other result is shown to the user.
	 */
	private void deleteConversation(final Users users) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				StringBuilder url = new StringBuilder();
				url.append("https://chat-server.example/classifieds/API/api_delete_chat_conversation.php?");
				url.append("Receiver_User_ID=").append(pref.getInt("user_id", 0));
				url.append("&Sender_User_ID=").append(users._ID);

				Log.e("", "del url" + url.toString());
				HttpCalls request = new HttpCalls();
				String status = "";
				try {
					request.onGetExecute(url.toString());
					status = parseJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					status = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					status = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					status = getString(R.string.io_error);
				}
				return status;
			}

			// Returns "" for an "ok" status. Otherwise it returns the server's message, or
			// "Invalid response" when there is no message.
			private String parseJson(String contents) throws JSONException {
				String status = "Invalid response";
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					status = "";
				} else {
					if (json.has("message"))
						status = json.getString("message");
				}
				return status;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					if (result.isEmpty()) {
						// On success every row is removed, not only the selected ones.
						chatList.clear();
						adapter.notifyDataSetChanged();
						Toast.makeText(getContext(),
								R.string.delete_conversation_successfully,
								Toast.LENGTH_SHORT).show();
						if (pDialog != null)
							pDialog.dismiss();
						pDialog = null;
					} else {
						if (pDialog != null)
							pDialog.dismiss();
						pDialog = null;
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					if (pDialog != null)
						pDialog.dismiss();
					pDialog = null;
					Toast.makeText(getContext(), "Something happen wrong",
							Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();

	}

	@Override
	public void onChatTextSent(SingleChat chatMsg) {
		// The same object that sendMessage placed in chatList is updated, so a notification is
		// enough to redraw its status.
		isLocation = false;
		chatMsg.mediaStatus = "sent";
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTextSendFailure(SingleChat chatMsg, String msg) {
		// A failed send sets the status to "send" and shows the failure text for a long toast.
		chatMsg.mediaStatus = "send";
		adapter.notifyDataSetChanged();
		Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onImageUploaded(SingleChat chatMsg) {
		// Uploaded images are added to the list only here, and are then marked "sent" through
		// onChatTextSent.
		chatList.add(chatMsg);
		onChatTextSent(chatMsg);
	}

	@Override
	public void onImageFailure(SingleChat chatMsg, String reason) {
		onTextSendFailure(chatMsg, reason);
	}

	@Override
	public void onChatDeleted() {
		// The inner loop breaks straight after remove, because continuing to iterate chatList
		// after a removal would throw ConcurrentModificationException.
		for (String id : mCheckedItems) {
			for (SingleChat chat : chatList) {
				if (chat.id.equals(id)) {
					chatList.remove(chat);
					break;
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onChatDeleteFail(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(),
				getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);
	}

	/**
	 * Builds the friend's last-seen label in value. An empty result means value was set and the
	 * line should be shown.
	 */
	private void _getLastSeen() {
		new AsyncTask<Void, Void, String>() {

			String value = "";

			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				String status = "";
				String url = "http://chat-server.example/classifieds/API/api_getlastseen.php?User_ID="
						+ friendID;
				try {
					request.onGetExecute(url);
					status = onParseJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					status = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					status = getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					status = getString(R.string.json_parsing_error);
				}
				return status;
			}

			private String onParseJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					// Any "ok" response clears isOnline before the timestamp is examined.
					isOnline = false;
					if (json.has("Lastseen")) {
						String lastSeen = json.getString("Lastseen");
						if (!lastSeen.isEmpty()) {
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(json.getLong("Lastseen"));
							Calendar pastDate = Calendar.getInstance();
							// Only DAY_OF_MONTH is compared. If now is 3rd 10:00 and Lastseen is
							// 3rd 14:05, the label is "Last seen today at 02:05 PM".
							if (c.get(Calendar.DAY_OF_MONTH) == pastDate
									.get(Calendar.DAY_OF_MONTH)) {
								value = "Last seen today at "
										+ lastSeenSDF.format(c.getTime())
												.toUpperCase();
								return "";
							}
							// pastDate becomes this moment one day earlier, so a Lastseen on the
							// 2nd matches the day number and gives "Last seen yesterday at …".
							pastDate.add(Calendar.DAY_OF_MONTH, -1);
							if (c.get(Calendar.DAY_OF_MONTH) == pastDate
									.get(Calendar.DAY_OF_MONTH)) {
								value = "Last seen yesterday at "
										+ lastSeenSDF.format(c.getTime())
												.toUpperCase();
								return "";
							}
							// applyPattern changes the shared formatter itself, so later labels
							// from this activity also include the date.
							if (c.getTimeInMillis() < pastDate
									.getTimeInMillis()) {
								lastSeenSDF.applyPattern("dd/MM/yyyy hh:mm a");
								value = "Last seen at "
										+ lastSeenSDF.format(c.getTime())
												.toUpperCase();
								return "";
							}
						}
						// A present but empty Lastseen also returns "", which shows the line with
						// an empty label.
						return "";
					}
				}

				// Returned for a status other than "ok" or for a response without a Lastseen key.
				// onPostExecute leaves the line unchanged in that case.
				return "Invalid response";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					if (result.isEmpty()) {
						txtLastseenView.setText(value);
						txtLastseenView.setVisibility(View.VISIBLE);
						txtLastseenView.setFocusable(true);
					}
				} else {
					txtLastseenView.setVisibility(View.GONE);
				}
			}

		}.execute();
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Both emoji callbacks edit messageText directly, so picked emoji are sent along with the
		// typed text.
		EmojiconsFragment.backspace(messageText);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(messageText, emojicon);
	}
	
	/**
	 * Fetches the conversation in the background and appends it to chatList. It adds to whatever
	 * is already there, so callers that switch friends clear the list first. The parsed messages
	 * are gathered in history off the main thread and merged into chatList only in onPostExecute,
	 * on the main thread.
	 */
	public void loadChatHistory() {
		new AsyncTask<Integer, Void, String>() {
			private List<SingleChat> history = new ArrayList<SingleChat>();
			
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Integer... params) {
				StringBuilder url = new StringBuilder();
				url.append("http://chat-server.example/classifieds/API/api_get_chat_conversation.php?");
				// friendID is read when the task runs, so it must already hold the target friend.
				url.append("Sender_User_ID=").append(pref.getInt("user_id", 0));
				url.append("&Receiver_User_ID=").append(friendID);
				Log.e(TAG, "url " + url);
				HttpCalls request = new HttpCalls();
				String status = "";
				try {
					request.onGetExecute(url.toString());
					status = parseJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					status = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					status = getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					status = getString(R.string.json_parsing_error);
				}
				return status;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The dialog is dismissed and history merged whatever the status, so a parse error
				// partway through the array still shows the messages read before it.
				if (progressDialog != null)
					progressDialog.dismiss();
				chatList.addAll(history);
				adapter.notifyDataSetChanged();
				if (chatList.size() > 0) {
					// If the newest message came from the friend and has an id other than "0", its
					// id is passed to ChatStatusUpdateService.
					if (!chatList.get(chatList.size() - 1).id.equals("0")
							&& !chatList.get(chatList.size() - 1).isMyMsg) {
						Intent intent = new Intent(getContext(),
								ChatStatusUpdateService.class);
						intent.putExtra(ChatStatusUpdateService.EXTRA_MESSAGE_ID,
								chatList.get(chatList.size() - 1).id);
						startService(intent);
					}
				}
				// The one-second delay gives the newly added rows time to lay out before
				// scrolling.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						scrollMyListViewToBottom();
					}
				}, 1000);
			}

			private String parseJson(String contents) throws JSONException {
				String status = "Invalid response";
				JSONObject json = new JSONObject(contents);
				// On an "ok" status each element of the chat array becomes one SingleChat. The
				// json variable is reused for the current element.
				if (json.getString("status").equalsIgnoreCase("ok")) {

					JSONArray jArr = json.getJSONArray("chat");
					for (int i = 0; i < jArr.length(); i++) {
						SingleChat gc = new SingleChat();
						json = jArr.getJSONObject(i);
						gc.id = json.getString("Chat_Msg_ID");
						gc.isMyMsg = json.getString("Sender_User_ID").equals(
								myID);
						gc.mediaPath = json.getString("Media_File");
						gc.mediaSize = 0;
						gc.mediaThumbPath = json.getString("Media_File_Thumb");
						gc.messageType = json.getString("Message_Type");
						gc.msg = json.getString("Message");
						gc.mediaName = json.getString("Media_File_Name");
						// An empty size string leaves the size at 0.
						if (!json.getString("Media_File_Size").isEmpty()) {
							gc.mediaSize = json.getLong("Media_File_Size");
						}
						gc.mediaDuration = json.getString("Media_File_Duration");
						gc.mediaThumbPath = json.getString("Media_File_Thumb");
						gc.storageType = json.getString("Storage_Location");
						gc.location = json.getString("Lat_Long");
						gc.placeAddress = json.getString("Place_Address");
						// An empty DateTime uses the current time. A numeric value is taken as
						// milliseconds, and anything else is converted by
						// Utility.getUniversalTimestamp.
						if (json.getString("DateTime").isEmpty()) {
							gc.msgTime = System.currentTimeMillis();
						} else {
							try {
								gc.msgTime = json.getLong("DateTime");
							} catch (Exception e) {
								gc.msgTime = Utility.getUniversalTimestamp(json
										.getString("DateTime"));
							}
						}
						gc.receiver = json.getString("Receiver_User_ID");
						gc.sender = json.getString("Sender_User_ID");
						// Sender and receiver are rewritten to myID and friendID. Only this user's
						// messages get a status: "read" when isRead is "1" and "sent" otherwise.
						if (gc.sender.equals(myID)) {
							gc.isMyMsg = true;
							gc.sender = myID;
							gc.receiver = friendID;
							
							boolean isRead = json.getString("isRead").equals("1");
							if (isRead) {
								gc.mediaStatus = "read";
							} else {
								gc.mediaStatus = "sent";
							}
						} else {
							gc.isMyMsg = false;
							gc.sender = friendID;
							gc.receiver = myID;
						}
						history.add(gc);
					}
					// The status is set to success only after every element has been parsed.
					status = "";
				} else {
					if (json.has("message")) {
						status = json.getString("message");
					}
				}
				return status;
			}
		}.execute();
	}
}
