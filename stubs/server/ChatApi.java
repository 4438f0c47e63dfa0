/*
 * Part of the replacement for the app's backend server, which cannot be had.
 *
 * ChatApi: sending chat messages (text, location, media), history, the chat-users list, deleting messages and
 * conversations, read status, media download status, album photos, and the video-call signals.
 * Pushes (shapes P1, P2, P3 of the reading notes) go through Db.push.
 */
package server;

import static server.BackendServer.fail;
import static server.BackendServer.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.BackendServer.Api;
import server.BackendServer.FilePart;
import server.BackendServer.Req;
import server.Db.Message;
import server.Db.User;

class ChatApi {

	static void register(Map<String, Api> routes, Db db) {
		routes.put("api_send_chat_request.php", r -> send(db, r));
		routes.put("api_get_chat_conversation.php", r -> {
			User me = db.user(r.p("Sender_User_ID")), other = db.user(r.p("Receiver_User_ID"));
			if (me == null || other == null)
				return fail("No such user");
			JSONArray a = new JSONArray();
			for (Message m : db.messages)
				if (between(m, me.id, other.id))
					a.put(historyJson(db, m, r.base()));
			return ok().put("chat", a);
		});
		routes.put("api_list_chat_users.php", r -> {
			User me = db.user(r.p("User_ID"));
			if (me == null)
				return fail("No such user");
			Map<Integer, Message> last = new LinkedHashMap<>();
			for (Message m : db.messages)
				if (m.sender == me.id || m.receiver == me.id)
					last.put(m.sender == me.id ? m.receiver : m.sender, m);
			List<Message> order = new ArrayList<>(last.values());
			order.sort((x, y) -> Integer.compare(y.id, x.id));
			JSONArray a = new JSONArray();
			for (Message m : order) {
				User other = db.user(String.valueOf(m.sender == me.id ? m.receiver : m.sender));
				if (other == null)
					continue;
				int unread = 0;
				for (Message x : db.messages)
					if (x.sender == other.id && x.receiver == me.id && !x.read)
						unread++;
				a.put(db.userJson(other, r.base()).put("LastMessage", label(m)).put("LastMessageDateTime", Db.formatAppTime(m.timeMs))
						.put("Unread_Count", String.valueOf(unread)).put("Invite_Status", db.inviteStatus(me, other)));
			}
			return ok().put("users", a);
		});
		routes.put("api_delete_chat_conversation.php", r -> {
			User a = db.user(r.p("Sender_User_ID")), b = db.user(r.p("Receiver_User_ID"));
			if (a == null || b == null)
				return fail("No such user");
			int before = db.messages.size();
			db.messages.removeIf(m -> between(m, a.id, b.id));
			return ok().put("message", (before - db.messages.size()) + " messages deleted");
		});
		routes.put("api_delete_chat_message.php", r -> {
			User me = db.user(r.p("User_ID"));
			if (me == null)
				return fail("No such user");
			List<Message> del = new ArrayList<>();
			for (String id : r.p("Chat_Msg_ID").split(",")) {
				if (id.trim().isEmpty())
					continue;
				Message m = db.message(id.trim());
				if (m == null)
					return fail("No message " + id.trim());
				if (m.sender != me.id && m.receiver != me.id)
					return fail("Message " + id.trim() + " is not yours");
				del.add(m);
			}
			if (del.isEmpty())
				return fail("No message chosen");
			db.messages.removeAll(del);
			return ok().put("message", del.size() + " messages deleted");
		});
		routes.put("setMessageReadStatus.php", r -> {
			Message m = db.message(r.p("Message_ID").trim());
			if (m == null)
				return fail("No such message");
			if (r.has("User_ID") && Db.toInt(r.p("User_ID"), -1) != m.receiver)
				return fail("Only the receiver can mark a message read");
			boolean changed = false;
			for (Message x : db.messages)
				if (x.sender == m.sender && x.receiver == m.receiver && x.id <= m.id && !x.read) {
					x.read = true;
					changed = true;
				}
			User sender = db.user(String.valueOf(m.sender));
			if (changed && m.sender != m.receiver && sender != null)
				db.push(sender, new JSONObject().put("Type", "read_message").put("Chat_Msg_ID", String.valueOf(m.id)));
			return ok();
		});
		routes.put("api_download_chat_media.php", r -> {
			Message m = db.message(r.p("Chat_Msg_ID").trim());
			if (m == null || m.media.isEmpty())
				return fail("No media for this message");
			if (!r.p("Storage_Location").trim().isEmpty())
				m.storage = r.p("Storage_Location").trim();
			return ok().put("Media_File", Db.url(r.base(), m.media)).put("Storage_Location", m.storage);
		});
		routes.put("api_upload_album_photo.php", r -> {
			String album = r.p("Album_ID").trim();
			if (album.isEmpty())
				return fail("Album_ID is missing");
			JSONArray a = new JSONArray();
			for (FilePart f : r.files.values()) {
				if (!f.field.startsWith("Photo_") || f.data.length == 0)
					continue;
				Db.Photo p = new Db.Photo();
				p.id = db.next("photo");
				p.albumId = album;
				p.upload = db.saveUpload(f, 0).name;
				p.cover = true;
				for (Db.Photo o : db.photos)
					if (o.albumId.equals(album))
						p.cover = false;
				db.photos.add(p);
				a.put(new JSONObject().put("Photo_ID", String.valueOf(p.id)).put("Image_Path", Db.url(r.base(), p.upload))
						.put("Image_Thumb_Path", Db.url(r.base(), db.uploads.get(p.upload).thumb)).put("Is_Cover", p.cover ? "1" : "0"));
			}
			if (a.length() == 0)
				return fail("No photo was sent");
			return ok().put("Photos", a);
		});

		// Video-call signals: "calling" only in the incoming-call push; no Media_Path and no Type key in any.
		routes.put("api_send_video_calling_request.php", r -> video(db, r, "calling", "calling", null));
		routes.put("api_cancel_video_calling_request.php", r -> video(db, r, "cancelled", "Missed call", null));
		routes.put("api_timeout_video_calling_request.php", r -> video(db, r, "timeout", "no answer", null));
		routes.put("api_reject_video_calling_request.php", r -> video(db, r, "rejected", "busy", null));
		routes.put("api_accept_video_calling_request.php", r -> video(db, r, "accepted", null, null));
		routes.put("api_finish_video_calling_request.php", r -> video(db, r, "finished", "Call ended",
				r.p("IsIncomingCall").equals("1") ? "1" : "0"));
	}

	private static boolean between(Message m, int a, int b) {
		return (m.sender == a && m.receiver == b) || (m.sender == b && m.receiver == a);
	}

	private static String label(Message m) {
		if (!m.text.isEmpty())
			return m.text;
		switch (m.type.toLowerCase()) {
			case "image": return "Image";
			case "audio": return "Audio";
			case "video": return "Video";
			case "other_media": return "File";
			case "location": return m.place.isEmpty() ? "Location" : m.place;
			default: return "";
		}
	}

	private static boolean isMedia(String type) {
		return type.equals("image") || type.equals("audio") || type.equals("video") || type.equals("other_media");
	}

	private static Object send(Db db, Req r) throws Exception {
		User from = db.user(r.p("Sender_User_ID")), to = db.user(r.p("Receiver_User_ID"));
		if (from == null || to == null)
			return fail("No such user").put("error", "No such user");
		Message m = new Message();
		m.sender = from.id;
		m.receiver = to.id;
		m.type = r.p("Message_Type").trim().isEmpty() ? "text" : r.p("Message_Type").trim().toLowerCase();
		m.text = r.p("Message");
		m.latLong = r.p("Lat_Long");
		m.place = r.p("Place_Address");
		m.duration = r.p("Media_File_Duration");
		long t = Db.parseAppTime(r.p("Datetime"));
		m.timeMs = t > 0 ? t : System.currentTimeMillis();
		if (isMedia(m.type)) {
			FilePart f = r.file("Media_File");
			if (f == null || f.data.length == 0)
				return fail("No media file was sent").put("error", "No media file was sent");
			Db.StoragePlan plan = db.currentPlan(from.id);
			if (db.storageUsedBytes(from.id) + f.data.length > plan.maxMb * 1024L * 1024L)
				return fail("Your storage is full").put("error", "Your storage is full");
			Db.Upload up = db.saveUpload(f, from.id);
			m.media = up.name;
			m.mediaThumb = m.type.equals("image") ? up.thumb : "";
			m.mediaName = f.filename;
			m.mediaSize = f.data.length;
		} else if (m.type.equals("location")) {
			if (m.latLong.trim().isEmpty())
				return fail("No location was sent").put("error", "No location was sent");
		} else if (m.text.trim().isEmpty())
			return fail("The message is empty").put("error", "The message is empty");
		m.id = db.next("message");
		db.messages.add(m);

		if (r.p("Push_Flag").equalsIgnoreCase("Yes"))
			db.push(to, pushJson(m, r.base()));
		JSONObject j = ok().put("Chat_Msg_ID", String.valueOf(m.id)).put("DateTime", Db.formatAppTime(m.timeMs));
		if (!m.media.isEmpty())
			j.put("Media_File", Db.url(r.base(), m.media))
					.put("Media_File_Thumb", m.mediaThumb.isEmpty() ? "" : Db.url(r.base(), m.mediaThumb))
					.put("Media_File_Name", m.mediaName).put("Media_File_Size", m.mediaSize);
		return j;
	}

	/** P3: media keys are relative to Media_Path. */
	private static JSONObject pushJson(Message m, String base) throws Exception {
		JSONObject p = new JSONObject().put("status", "ok").put("Sender_User_ID", String.valueOf(m.sender))
				.put("Receiver_User_ID", String.valueOf(m.receiver)).put("Chat_Msg_ID", String.valueOf(m.id))
				.put("Message", m.text).put("Message_Type", m.type).put("DateTime", Db.formatAppTime(m.timeMs))
				.put("Media_Path", m.media.isEmpty() ? "" : Db.uploadBase(base));
		if (!m.media.isEmpty())
			p.put("Media_File", m.media).put("Media_File_Thumb", m.mediaThumb).put("Media_File_Name", m.mediaName)
					.put("Media_File_Size", m.mediaSize).put("Media_File_Duration", m.duration);
		if (m.type.equals("location"))
			p.put("Location", m.latLong).put("Place", m.place);
		return p;
	}

	private static JSONObject historyJson(Db db, Message m, String base) throws Exception {
		return new JSONObject().put("Chat_Msg_ID", String.valueOf(m.id)).put("Sender_User_ID", String.valueOf(m.sender))
				.put("Receiver_User_ID", String.valueOf(m.receiver)).put("Message", label(m)).put("Message_Type", m.type)
				.put("Media_File", m.media.isEmpty() ? "" : Db.url(base, m.media))
				.put("Media_File_Thumb", m.mediaThumb.isEmpty() ? "" : Db.url(base, m.mediaThumb))
				.put("Media_File_Name", m.mediaName).put("Media_File_Size", m.media.isEmpty() ? "" : String.valueOf(m.mediaSize))
				.put("Media_File_Duration", m.duration).put("Storage_Location", m.media.isEmpty() ? "" : m.storage)
				.put("Lat_Long", m.latLong).put("Place_Address", m.place).put("DateTime", m.timeMs)
				.put("isRead", m.read ? "1" : "0");
	}

	/** Records the call state; pushes P2 (pushText) to the other side unless pushText is null. */
	private static Object video(Db db, Req r, String state, String pushText, String incoming) throws Exception {
		User from = db.user(r.p("Sender_User_ID")), to = db.user(r.p("Receiver_User_ID"));
		if (from == null || to == null || from == to)
			return fail("No such user");
		long now = System.currentTimeMillis();
		Db.Call c = null;
		for (Db.Call x : db.calls)
			if ((x.caller == from.id && x.callee == to.id) || (x.caller == to.id && x.callee == from.id))
				c = x;
		if (state.equals("calling") || c == null) {
			c = new Db.Call();
			c.id = db.next("call");
			c.caller = state.equals("accepted") || state.equals("rejected") ? to.id : from.id;
			c.callee = c.caller == from.id ? to.id : from.id;
			c.startedMs = now;
			db.calls.add(c);
		}
		c.state = state;
		c.updatedMs = now;
		if (pushText != null) {
			JSONObject p = new JSONObject().put("Message_Type", "video").put("Sender_User_ID", String.valueOf(from.id))
					.put("Receiver_User_ID", String.valueOf(to.id)).put("Message", pushText);
			if (incoming != null)
				p.put("IsIncomingCall", incoming);
			db.push(to, p);
		}
		return ok().put("Call_ID", String.valueOf(c.id)).put("Call_Status", state);
	}
}
