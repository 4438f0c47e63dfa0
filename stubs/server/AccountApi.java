/*
 * Part of the replacement for the app's backend server, which cannot be had.
 *
 * AccountApi: registration and confirmation, login, forgot password, profile, chat id (QB_User_ID), device id,
 * last seen, the social-login check, countries and states, users, friends and groups, the advertiser account calls.
 */
package server;

import static server.BackendServer.fail;
import static server.BackendServer.ok;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.BackendServer.Api;
import server.BackendServer.FilePart;
import server.BackendServer.Req;
import server.Db.User;

class AccountApi {

	static void register(Map<String, Api> routes, Db db) {
		routes.put("api_list_country.php", r -> {
			JSONArray a = new JSONArray();
			for (Db.Country c : db.countries)
				a.put(new JSONObject().put("Country_ID", c.id).put("Title", c.title).put("Phonecode", c.phonecode));
			return a;
		});
		routes.put("api_list_states_by_country.php", r -> {
			JSONArray a = new JSONArray();
			for (Db.State s : db.states)
				if (s.countryId.equals(r.p("Country_ID")))
					a.put(new JSONObject().put("State_ID", s.id).put("Title", s.title));
			return a;
		});
		routes.put("api_register.php", r -> registerUser(db, r));
		routes.put("api_confirm_registration.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			if (r.p("Confirm_Code").trim().isEmpty() || !r.p("Confirm_Code").trim().equals(u.confirmCode))
				return fail("The confirmation code is not correct");
			u.verified = true;
			return ok().put("message", "Your account is verified").put("User_ID", String.valueOf(u.id));
		});
		routes.put("api_resend_confirm_code.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			if (u.verified)
				return fail("The account is already verified");
			u.confirmCode = db.newCode(u.confirmCode);
			return ok().put("Confirm_Code", u.confirmCode).put("message", "A new code was sent");
		});
		routes.put("api_login.php", r -> {
			User u = db.userByName(r.p("User_Name"));
			if (u == null)
				u = db.userByEmail(r.p("User_Name"));
			if (u == null || !u.password.equals(r.p("User_Password")))
				return fail("Wrong username or password");
			JSONObject j = db.userJson(u, r.base()).put("Is_Verified", u.verified ? "1" : "0");
			return ok().put("users", new JSONArray().put(j));
		});
		routes.put("api_forgot_password.php", r -> {
			User u = db.userByEmail(r.p("User_Email"));
			if (u == null)
				return fail("No account has this email address");
			u.resetNote = "password reset asked at " + System.currentTimeMillis();
			return ok().put("message", "Password reset instructions were sent to " + u.email);
		});
		routes.put("api_update_profile.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			if (!r.has("Name") && !r.has("User_Password"))
				return fail("Nothing to update");
			if (r.has("Name")) {
				if (r.p("Name").trim().isEmpty())
					return fail("The name is empty");
				u.name = r.p("Name").trim();
			}
			if (r.has("User_Password")) {
				if (r.p("User_Password").isEmpty())
					return fail("The password is empty");
				u.password = r.p("User_Password");
			}
			return ok().put("message", "Profile updated").put("users", new JSONArray().put(db.userJson(u, r.base())));
		});
		routes.put("api_update_status.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			u.status = r.p("Status").trim();
			return ok().put("Status", u.status);
		});
		routes.put("api_update_picture.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			FilePart f = r.file("Photo");
			if (f == null || f.data.length == 0) {
				u.photo = "";
				u.photoThumb = "";
				return ok().put("message", "Photo removed").put("Profile_Picture", "").put("Profile_Picture_Thumb", "");
			}
			Db.Upload up = db.saveUpload(f, u.id);
			u.photo = up.name;
			u.photoThumb = up.thumb;
			return ok().put("Profile_Picture", Db.url(r.base(), u.photo)).put("Profile_Picture_Thumb", Db.url(r.base(), u.photoThumb));
		});
		routes.put("api_update_qb.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			int qb = Db.toInt(r.p("QB_User_ID"), -1);
			if (qb <= 0)
				return fail("QB_User_ID is not a number: " + r.p("QB_User_ID"));
			u.qbId = qb;
			return ok();
		});
		routes.put("api_update_dtypeid.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			if (r.p("Register_Device_ID").trim().isEmpty())
				return fail("Register_Device_ID is empty");
			u.deviceType = r.p("Device_Type");
			u.deviceRegId = r.p("Register_Device_ID").trim();
			return ok();
		});
		routes.put("api_setlastseen.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			long ms = parseLong(r.p("Lastseen"), System.currentTimeMillis());
			u.lastSeenMs = ms;
			u.online = r.p("Online").equalsIgnoreCase("Yes");
			return ok();
		});
		routes.put("api_getlastseen.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			return ok().put("Lastseen", u.lastSeenMs == 0 ? (Object) "" : (Object) u.lastSeenMs).put("Online", u.online ? "Yes" : "No");
		});
		routes.put("api_check_facebook_users.php", r -> {
			String fb = r.p("Facebook_Id").trim();
			if (fb.isEmpty())
				return new JSONObject().put("status", "fail").put("is_facebook_user", "").put("error", "Facebook_Id is missing")
						.put("message", "Facebook_Id is missing");
			for (User u : db.users)
				if (u.facebookId.equals(fb)) {
					// The app's social sign-in path has no typed password, so this answer carries it.
					JSONObject j = db.userJson(u, r.base()).put("User_Password", u.password).put("Is_Verified", u.verified ? "1" : "0");
					return ok().put("is_facebook_user", "1").put("users", new JSONArray().put(j));
				}
			return new JSONObject().put("status", "fail").put("is_facebook_user", "0").put("message", "No user has this Facebook_Id");
		});
		routes.put("api_list_user.php", r -> {
			User me = db.user(r.p("User_ID"));
			User u = db.user(r.has("Receiver_User_ID") ? r.p("Receiver_User_ID") : r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			return ok().put("users", new JSONArray().put(db.userJson(u, r.base()).put("Invite_Status", db.inviteStatus(me, u))));
		});
		routes.put("api_send_request.php", r -> {
			User from = db.user(r.p("Sender_User_ID")), to = db.user(r.p("Receiver_User_ID"));
			if (from == null || to == null || from == to)
				return fail("No such user");
			String st = db.inviteStatus(from, to);
			if (st.equals("Received"))
				db.makeFriends(from, to);
			else if (st.equals("Invite")) {
				Db.FriendRequest f = new Db.FriendRequest();
				f.from = from.id;
				f.to = to.id;
				f.text = r.p("Invite_Text");
				f.timeMs = System.currentTimeMillis();
				db.friendRequests.add(f);
			}
			return ok().put("Invite_Status", db.inviteStatus(from, to));
		});
		routes.put("api_list_keyword.php", r -> {
			User me = db.user(r.p("User_ID"));
			String k = r.p("Keyword").trim().toLowerCase();
			JSONArray a = new JSONArray();
			for (User u : db.users)
				if (u != me && !k.isEmpty() && (u.name.toLowerCase().contains(k) || u.userName.toLowerCase().contains(k)
						|| u.email.toLowerCase().contains(k)))
					a.put(db.userJson(u, r.base()).put("Invite_Status", db.inviteStatus(me, u)));
			return ok().put("users", a);
		});
		routes.put("api_add_device_contact_as_friend.php", r -> {
			User me = db.user(r.p("User_ID"));
			if (me == null)
				return fail("No such user");
			JSONArray a = new JSONArray();
			for (User u : db.users) {
				if (u == me)
					continue;
				boolean match = false;
				for (String c : r.p("Contacts").split(","))
					match |= samePhone(c, u.mobile);
				for (String f : r.p("Facebookids").split(","))
					match |= !f.trim().isEmpty() && f.trim().equals(u.facebookId);
				if (match) {
					db.makeFriends(me, u);
					a.put(db.userJson(u, r.base()).put("Invite_Status", "Friend"));
				}
			}
			return ok().put("users", a);
		});
		routes.put("api_create_group.php", r -> {
			User owner = db.user(r.p("User_ID"));
			if (owner == null)
				return fail("No such user");
			if (r.p("Title").trim().isEmpty())
				return fail("The title is empty");
			Db.Group g = new Db.Group();
			g.id = db.next("group");
			g.owner = owner.id;
			g.title = r.p("Title").trim();
			g.members.add(owner.id);
			for (String m : r.p("Member_ID").split(",")) {
				User u = db.user(m);
				if (u != null && !g.members.contains(u.id))
					g.members.add(u.id);
			}
			db.groups.add(g);
			return ok().put("Group_ID", String.valueOf(g.id)).put("Title", g.title);
		});
		routes.put("api_edit_group.php", r -> {
			for (Db.Group g : db.groups)
				if (String.valueOf(g.id).equals(r.p("Group_ID"))) {
					if (r.p("Title").trim().isEmpty())
						return fail("The title is empty");
					g.title = r.p("Title").trim();
					return ok().put("Group_ID", String.valueOf(g.id)).put("Title", g.title);
				}
			return fail("No such group");
		});

		// Advertiser accounts: no reader in the app; answers carry the object BuzzUtils.getAdsUserfromJson reads.
		routes.put("api_create_advertisement_account.php", r -> {
			if (r.p("Username").trim().isEmpty() || r.p("Password").isEmpty())
				return fail("Username and password are required");
			for (Db.Advertiser a : db.advertisers)
				if (a.username.equalsIgnoreCase(r.p("Username").trim()))
					return fail("This username is taken");
			Db.Advertiser a = new Db.Advertiser();
			a.id = db.next("advertiser");
			a.username = r.p("Username").trim();
			a.password = r.p("Password");
			a.name = r.p("Name");
			a.email = r.p("Email");
			a.phone = r.p("Phone");
			a.countryId = r.p("Country_ID");
			a.stateId = r.p("State_ID");
			db.advertisers.add(a);
			return ok().put("users", new JSONArray().put(advertiserJson(db, a)));
		});
		routes.put("api_advertisement_login.php", r -> {
			for (Db.Advertiser a : db.advertisers)
				if (a.username.equalsIgnoreCase(r.p("Username").trim()) && a.password.equals(r.p("Password")))
					return ok().put("users", new JSONArray().put(advertiserJson(db, a)));
			return fail("Wrong username or password");
		});
		routes.put("api_update_advertisement_account.php", r -> {
			for (Db.Advertiser a : db.advertisers)
				if (a.username.equalsIgnoreCase(r.p("Username").trim())) {
					if (r.has("Name")) a.name = r.p("Name");
					if (r.has("Email")) a.email = r.p("Email");
					if (r.has("Phone")) a.phone = r.p("Phone");
					if (r.has("Country_ID")) a.countryId = r.p("Country_ID");
					if (r.has("State_ID")) a.stateId = r.p("State_ID");
					return ok().put("users", new JSONArray().put(advertiserJson(db, a)));
				}
			return fail("No such advertiser");
		});
		routes.put("api_advertisement_forgot_password.php", r -> {
			for (Db.Advertiser a : db.advertisers)
				if (!r.p("Email").trim().isEmpty() && a.email.equalsIgnoreCase(r.p("Email").trim()))
					return ok().put("message", "Password reset instructions were sent to " + a.email);
			return fail("No advertiser has this email address");
		});
	}

	private static Object registerUser(Db db, Req r) throws Exception {
		String userName = r.p("User_Name").trim(), email = r.p("User_Email").trim();
		if (userName.isEmpty() || r.p("User_Password").isEmpty() || email.isEmpty() || r.p("Name").trim().isEmpty())
			return fail("Username, password, name and email are required");
		if (db.userByName(userName) != null)
			return fail("This username is taken");
		if (db.userByEmail(email) != null)
			return fail("This email address is already registered");
		if (!r.p("Country_ID").isEmpty() && db.country(r.p("Country_ID")) == null)
			return fail("Unknown country");
		Db.State st = db.state(r.p("State_ID"));
		if (!r.p("State_ID").isEmpty() && (st == null || !st.countryId.equals(r.p("Country_ID"))))
			return fail("Unknown state for this country");
		String fb = r.p("Facebook_Id").trim();
		if (!fb.isEmpty())
			for (User o : db.users)
				if (o.facebookId.equals(fb))
					return fail("This Facebook_Id is already registered");
		User u = new User();
		u.id = db.next("user");
		u.userName = userName;
		u.password = r.p("User_Password");
		u.email = email;
		u.name = r.p("Name").trim();
		u.mobile = r.p("MobileNo").trim();
		u.anchorUsername = r.p("Anchor_Username");
		u.countryId = r.p("Country_ID");
		u.stateId = r.p("State_ID");
		u.registerType = r.p("Register_Type").isEmpty() ? "o" : r.p("Register_Type");
		u.facebookId = fb;
		u.confirmCode = db.newCode("");
		db.users.add(u);
		FilePart f = r.file("Photo");
		if (f != null && f.data.length > 0) {
			Db.Upload up = db.saveUpload(f, u.id);
			u.photo = up.name;
			u.photoThumb = up.thumb;
		}
		JSONObject j = ok().put("User_ID", String.valueOf(u.id)).put("Confirm_Code", u.confirmCode).put("Status", u.status);
		if (!u.photo.isEmpty())
			j.put("Profile_Picture", Db.url(r.base(), u.photo)).put("Profile_Picture_Thumb", Db.url(r.base(), u.photoThumb));
		return j;
	}

	private static JSONObject advertiserJson(Db db, Db.Advertiser a) throws Exception {
		Db.Country c = db.country(a.countryId);
		Db.State s = db.state(a.stateId);
		return new JSONObject().put("User_ID", String.valueOf(a.id)).put("Username", a.username).put("Email", a.email)
				.put("Name", a.name).put("Phone", a.phone).put("Country_ID", a.countryId)
				.put("Country_Name", c == null ? "" : c.title).put("Country_Code", c == null ? "" : c.phonecode)
				.put("State_ID", a.stateId).put("State_Name", s == null ? "" : s.title);
	}

	static long parseLong(String s, long dflt) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/** Same number if the digits agree on the last min(len) digits, at least 6 of them. */
	private static boolean samePhone(String a, String b) {
		String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
		if (x.length() < 6 || y.length() < 6)
			return false;
		return x.endsWith(y) || y.endsWith(x);
	}
}
