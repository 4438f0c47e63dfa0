/*
 * Part of the replacement for the app's backend server, which cannot be had.
 *
 * Db: all server state for one run, in plain public fields. The seed lists (countries, states, categories,
 * locations, packages, storage plans) come from data.json; everything else only from what the app posts.
 * Requests run while holding this object's monitor; tests should synchronize on it too.
 */
package server;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Db {

	// ------------------------------------------------------------------ seed types

	public static class Country {
		public String id, title, phonecode;
	}

	public static class State {
		public String id, countryId, title;
	}

	/** A classified category or location: a tree through parentId ("0" = top level). */
	public static class Node {
		public String id, parentId, title;
	}

	public static class ListingPackage {
		public String id, name, description, price, active, featured, follow;
	}

	public static class AdPackage {
		public String id, title, description, price, packageTerm, packageValue;
		public int packageType, durationValue, maxAllowedBanners;
	}

	public static class StoragePlan {
		public String id, title, description, price, isRecurring;
		public int maxMb;
		public boolean isDefault;
	}

	// ------------------------------------------------------------------ run-time types

	public static class User {
		public int id;
		public String userName = "", password = "", email = "", name = "", mobile = "", countryId = "", stateId = "";
		public String registerType = "o", facebookId = "", anchorUsername = "", status = "Available";
		/** Upload names ("" = none). */
		public String photo = "", photoThumb = "";
		public Integer qbId;
		public String deviceType = "", deviceRegId = "";
		public boolean verified;
		public String confirmCode = "";
		public long lastSeenMs;
		public boolean online;
		public final Set<Integer> friends = new LinkedHashSet<>();
		public String resetNote = "";
	}

	public static class Listing {
		public int id;
		public String orderId = "", code, title, description, name, email, phone, locationId, categoryId, packageId, userType, ip;
		public long dateSec;
		public final List<String> images = new ArrayList<>();
		/** Listed only when paid; free packages are paid at once. */
		public boolean paid;
	}

	public static class AdOrder {
		public int id, userId;
		public String packageId;
		public long purchasedSec, expiresSec;
		public boolean paid, used;
	}

	public static class Banner {
		public int id, userId, orderId, refreshRateMs;
		public String image, link, countries;
	}

	public static class StorageOrder {
		public int id, userId;
		public String planId;
		public long timeSec;
		public boolean paid;
	}

	public static class Message {
		public int id, sender, receiver;
		public String text = "", type = "text", latLong = "", place = "";
		public long timeMs;
		/** Upload names ("" for none). */
		public String media = "", mediaThumb = "";
		public String mediaName = "", duration = "", storage = "server";
		public long mediaSize;
		public boolean read;
	}

	public static class Upload {
		public String name, original, contentType;
		public long size;
		public int owner;
		public File file;
		/** Upload name of a smaller copy, or the name itself when none could be made. */
		public String thumb;
	}

	public static class Group {
		public int id, owner;
		public String title;
		public final List<Integer> members = new ArrayList<>();
	}

	public static class Advertiser {
		public int id;
		public String username, password, name, email, phone, countryId, stateId;
	}

	public static class FriendRequest {
		public int from, to;
		public String text;
		public long timeMs;
	}

	public static class Photo {
		public int id;
		public String albumId, upload;
		public boolean cover;
	}

	public static class Call {
		public int id, caller, callee;
		/** calling, accepted, rejected, cancelled, timeout, finished */
		public String state;
		public long startedMs, updatedMs;
	}

	public static class Push {
		public int userId;
		public String regId;
		public JSONObject data;
		public long timeMs;
	}

	// ------------------------------------------------------------------ state

	public final List<Country> countries = new ArrayList<>();
	public final List<State> states = new ArrayList<>();
	public final List<Node> categories = new ArrayList<>();
	public final List<Node> locations = new ArrayList<>();
	public final List<ListingPackage> listingPackages = new ArrayList<>();
	public final List<AdPackage> adPackages = new ArrayList<>();
	public final List<StoragePlan> storagePlans = new ArrayList<>();

	public final List<User> users = new ArrayList<>();
	public final List<Listing> listings = new ArrayList<>();
	public final List<AdOrder> adOrders = new ArrayList<>();
	public final List<Banner> banners = new ArrayList<>();
	public final List<StorageOrder> storageOrders = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	public final Map<String, Upload> uploads = new LinkedHashMap<>();
	public final List<Group> groups = new ArrayList<>();
	public final List<Advertiser> advertisers = new ArrayList<>();
	public final List<FriendRequest> friendRequests = new ArrayList<>();
	public final List<Photo> photos = new ArrayList<>();
	public final List<Call> calls = new ArrayList<>();
	/** Pending pushes per device registration id, oldest first. */
	public final Map<String, Deque<JSONObject>> pushQueues = new HashMap<>();
	/** Every push made, delivered or not (a user without a device id gets none). */
	public final List<Push> pushLog = new ArrayList<>();

	public final File uploadDir;
	/** Base for URLs made outside a request. */
	public String defaultBase;
	/** Next id per kind (user, listing, message, upload, banner, photo, call, group, advertiser). */
	public final Map<String, Integer> counters = new HashMap<>();
	/** Orders (ads, storage, paid listings) share one id space: /classifieds/pay.php?order=<id>. */
	public int nextOrderId = 1;
	public final Random random = new Random();

	public static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

	Db(JSONObject seed, String defaultBase) throws Exception {
		this.defaultBase = defaultBase;
		uploadDir = Files.createTempDirectory("backend-uploads").toFile();
		uploadDir.deleteOnExit();
		JSONArray cs = seed.getJSONArray("countries");
		for (int i = 0; i < cs.length(); i++) {
			JSONObject c = cs.getJSONObject(i);
			Country k = new Country();
			k.id = c.getString("id");
			k.title = c.getString("title");
			k.phonecode = c.getString("phonecode");
			countries.add(k);
			JSONArray ss = c.optJSONArray("states");
			for (int j = 0; ss != null && j < ss.length(); j++) {
				State s = new State();
				s.id = ss.getJSONObject(j).getString("id");
				s.title = ss.getJSONObject(j).getString("title");
				s.countryId = k.id;
				states.add(s);
			}
		}
		readTree(seed.getJSONArray("categories"), "0", categories);
		readTree(seed.getJSONArray("locations"), "0", locations);
		JSONArray lp = seed.getJSONArray("listing_packages");
		for (int i = 0; i < lp.length(); i++) {
			JSONObject o = lp.getJSONObject(i);
			ListingPackage p = new ListingPackage();
			p.id = o.getString("id");
			p.name = o.getString("name");
			p.description = o.getString("description");
			p.price = o.getString("price");
			p.active = o.optString("active", "1");
			p.featured = o.optString("featured", "0");
			p.follow = o.optString("follow", "0");
			listingPackages.add(p);
		}
		JSONArray ap = seed.getJSONArray("ad_packages");
		for (int i = 0; i < ap.length(); i++) {
			JSONObject o = ap.getJSONObject(i);
			AdPackage p = new AdPackage();
			p.id = o.getString("id");
			p.title = o.getString("title");
			p.description = o.getString("description");
			p.price = o.getString("price");
			p.packageType = o.getInt("package_type");
			p.durationValue = o.getInt("duration_value");
			p.packageTerm = o.getString("package_term");
			p.packageValue = o.optString("package_value", "");
			p.maxAllowedBanners = o.getInt("max_allowed_banners");
			adPackages.add(p);
		}
		JSONArray sp = seed.getJSONArray("storage_plans");
		for (int i = 0; i < sp.length(); i++) {
			JSONObject o = sp.getJSONObject(i);
			StoragePlan p = new StoragePlan();
			p.id = o.getString("id");
			p.title = o.getString("title");
			p.description = o.getString("description");
			p.price = o.getString("price");
			p.maxMb = o.getInt("max_allowed_storage_mb");
			p.isRecurring = o.optString("is_recurring", "0");
			p.isDefault = o.optBoolean("default", false);
			storagePlans.add(p);
		}
	}

	private static void readTree(JSONArray arr, String parent, List<Node> into) throws JSONException {
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Node n = new Node();
			n.id = o.getString("id");
			n.title = o.getString("title");
			n.parentId = parent;
			into.add(n);
			JSONArray kids = o.optJSONArray("children");
			if (kids != null)
				readTree(kids, n.id, into);
		}
	}

	/** A new id of the given kind: 1, 2, 3... */
	public int next(String kind) {
		int n = counters.getOrDefault(kind, 1);
		counters.put(kind, n + 1);
		return n;
	}

	// ------------------------------------------------------------------ look-ups

	/** First element matching, or null. */
	public static <T> T find(List<T> list, java.util.function.Predicate<T> p) {
		for (T t : list)
			if (p.test(t))
				return t;
		return null;
	}

	public User user(String id) {
		int n = toInt(id, -1);
		return find(users, u -> u.id == n);
	}

	public User userByName(String userName) {
		return find(users, u -> u.userName.equalsIgnoreCase(userName.trim()));
	}

	public User userByEmail(String email) {
		return find(users, u -> !email.trim().isEmpty() && u.email.equalsIgnoreCase(email.trim()));
	}

	public Country country(String id) {
		return find(countries, c -> c.id.equals(id));
	}

	public State state(String id) {
		return find(states, s -> s.id.equals(id));
	}

	public static Node node(List<Node> tree, String id) {
		return find(tree, n -> n.id.equals(id));
	}

	public static List<Node> children(List<Node> tree, String parentId) {
		List<Node> out = new ArrayList<>();
		for (Node n : tree)
			if (n.parentId.equals(parentId))
				out.add(n);
		return out;
	}

	/** True if id is ancestorId or lies below it. */
	public static boolean within(List<Node> tree, String id, String ancestorId) {
		for (int guard = 0; id != null && guard < 100; guard++) {
			if (id.equals(ancestorId))
				return true;
			Node n = node(tree, id);
			id = n == null ? null : n.parentId;
		}
		return false;
	}

	/** "Leaf, Parent, Top" for a location id; "" if unknown. */
	public String locationName(String id) {
		StringBuilder sb = new StringBuilder();
		Node n = node(locations, id);
		for (int guard = 0; n != null && guard < 100; guard++) {
			sb.append(sb.length() > 0 ? ", " : "").append(n.title);
			n = node(locations, n.parentId);
		}
		return sb.toString();
	}

	public ListingPackage listingPackage(String id) {
		return find(listingPackages, p -> p.id.equals(id));
	}

	public AdPackage adPackage(String id) {
		return find(adPackages, p -> p.id.equals(id));
	}

	public StoragePlan storagePlan(String id) {
		return find(storagePlans, p -> p.id.equals(id));
	}

	public Listing listing(String id) {
		return find(listings, l -> String.valueOf(l.id).equals(id));
	}

	public AdOrder adOrder(String id) {
		return find(adOrders, o -> String.valueOf(o.id).equals(id));
	}

	public StorageOrder storageOrder(String id) {
		return find(storageOrders, o -> String.valueOf(o.id).equals(id));
	}

	public Message message(String id) {
		return find(messages, m -> String.valueOf(m.id).equals(id));
	}

	public static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	public static boolean isFree(String price) {
		try {
			return Double.parseDouble(price.replace("$", "").trim()) == 0;
		} catch (Exception e) {
			return price.trim().isEmpty();
		}
	}

	// ------------------------------------------------------------------ users

	/** Makes a verified user directly (for tests that need a second user). */
	public User createUser(String userName, String password, String name, String email) {
		User u = new User();
		u.id = next("user");
		u.userName = userName;
		u.password = password;
		u.name = name;
		u.email = email;
		u.verified = true;
		u.confirmCode = newCode("");
		users.add(u);
		return u;
	}

	public String newCode(String old) {
		String c;
		do {
			c = String.valueOf(100000 + random.nextInt(900000));
		} while (c.equals(old));
		return c;
	}

	/** The user object as api_list_user.php gives it (no password). */
	public JSONObject userJson(User u, String base) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("User_ID", String.valueOf(u.id));
		j.put("User_Name", u.userName);
		j.put("User_Email", u.email);
		j.put("Name", u.name);
		j.put("MobileNo", u.mobile);
		j.put("Profile_Picture", u.photo.isEmpty() ? "" : url(base, u.photo));
		j.put("Profile_Picture_Thumb", u.photoThumb.isEmpty() ? "" : url(base, u.photoThumb));
		Country c = country(u.countryId);
		j.put("Country_ID", u.countryId);
		j.put("Country_Name", c == null ? "" : c.title);
		j.put("Country_Code", c == null ? "" : c.phonecode);
		State s = state(u.stateId);
		j.put("State_ID", u.stateId);
		j.put("State_Name", s == null ? "" : s.title);
		j.put("Status", u.status);
		j.put("Facebook_Id", u.facebookId);
		if (u.qbId != null) {
			j.put("QB_User_ID", String.valueOf(u.qbId));
			j.put("Chatname_short", "chat" + u.qbId);
			j.put("Chatname_full", "chat" + u.qbId + "@chat.example");
		} else
			j.put("QB_User_ID", "");
		j.put("Online", u.online ? "Yes" : "No");
		j.put("Lastseen", u.lastSeenMs == 0 ? "" : String.valueOf(u.lastSeenMs));
		return j;
	}

	/** Friend state of other as seen by me: Friend, Sent, Received or Invite. */
	public String inviteStatus(User me, User other) {
		if (me == null)
			return "Invite";
		if (me.friends.contains(other.id))
			return "Friend";
		for (FriendRequest f : friendRequests) {
			if (f.from == me.id && f.to == other.id)
				return "Sent";
			if (f.from == other.id && f.to == me.id)
				return "Received";
		}
		return "Invite";
	}

	public void makeFriends(User a, User b) {
		if (a.id == b.id)
			return;
		a.friends.add(b.id);
		b.friends.add(a.id);
		friendRequests.removeIf(f -> (f.from == a.id && f.to == b.id) || (f.from == b.id && f.to == a.id));
	}

	// ------------------------------------------------------------------ uploads

	public static String url(String base, String uploadName) {
		return base + "/classifieds/uploads/" + uploadName;
	}

	public static String uploadBase(String base) {
		return base + "/classifieds/uploads/";
	}

	public Upload saveUpload(BackendServer.FilePart part, int owner) throws IOException {
		String clean = part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
		if (clean.isEmpty() || clean.startsWith("."))
			clean = "file" + clean;
		if (!clean.contains("."))
			clean = clean + "." + extensionFor(part.contentType);
		Upload u = new Upload();
		u.name = next("upload") + "_" + clean;
		u.original = part.filename;
		u.contentType = contentTypeFor(u.name, part.contentType);
		u.size = part.data.length;
		u.owner = owner;
		u.file = new File(uploadDir, u.name);
		Files.write(u.file.toPath(), part.data);
		u.file.deleteOnExit();
		u.thumb = u.name;
		uploads.put(u.name, u);
		makeThumb(u, part.data);
		return u;
	}

	/** A JPEG at most 240 px wide or high next to an image upload; leaves u.thumb = u.name when it cannot. */
	private void makeThumb(Upload u, byte[] data) {
		if (!u.contentType.startsWith("image/"))
			return;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null)
				return;
			double scale = Math.min(1.0, 240.0 / Math.max(img.getWidth(), img.getHeight()));
			int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
			BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.drawImage(img, 0, 0, w, h, java.awt.Color.WHITE, null);
			g.dispose();
			String base = u.name.substring(0, u.name.lastIndexOf('.'));
			Upload th = new Upload();
			th.name = base + "_thumb.jpg";
			th.original = u.original;
			th.contentType = "image/jpeg";
			th.owner = u.owner;
			th.file = new File(uploadDir, th.name);
			if (!ImageIO.write(t, "jpg", th.file))
				return;
			th.file.deleteOnExit();
			th.size = th.file.length();
			th.thumb = th.name;
			uploads.put(th.name, th);
			u.thumb = th.name;
		} catch (Throwable e) {
			// not a readable image (or no image support): the thumbnail is the file itself
		}
	}

	static String extensionFor(String contentType) {
		String t = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
		if (t.contains("jpeg") || t.contains("jpg")) return "jpg";
		if (t.contains("png")) return "png";
		if (t.contains("gif")) return "gif";
		if (t.contains("mp4")) return "mp4";
		if (t.contains("3gpp")) return "3gp";
		if (t.contains("mpeg")) return "mp3";
		if (t.contains("pdf")) return "pdf";
		if (t.startsWith("text/")) return "txt";
		return "bin";
	}

	static String contentTypeFor(String name, String given) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "jpg": case "jpeg": return "image/jpeg";
			case "png": return "image/png";
			case "gif": return "image/gif";
			case "webp": return "image/webp";
			case "bmp": return "image/bmp";
			case "mp4": return "video/mp4";
			case "3gp": return "video/3gpp";
			case "webm": return "video/webm";
			case "mp3": return "audio/mpeg";
			case "m4a": return "audio/mp4";
			case "aac": return "audio/aac";
			case "amr": return "audio/amr";
			case "wav": return "audio/wav";
			case "ogg": return "audio/ogg";
			case "pdf": return "application/pdf";
			case "txt": return "text/plain";
			case "doc": return "application/msword";
			case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			case "zip": return "application/zip";
			default:
				return given != null && !given.isEmpty() && !given.startsWith("application/octet-stream") ? given
						: "application/octet-stream";
		}
	}

	public long storageUsedBytes(int userId) {
		long sum = 0;
		for (Upload u : uploads.values())
			if (u.owner == userId && userId > 0)
				sum += u.size;
		return sum;
	}

	// ------------------------------------------------------------------ storage plans

	public StoragePlan defaultPlan() {
		for (StoragePlan p : storagePlans)
			if (p.isDefault)
				return p;
		for (StoragePlan p : storagePlans)
			if (isFree(p.price))
				return p;
		return storagePlans.get(0);
	}

	/** The plan of the user's newest paid storage order, else the default plan. */
	public StoragePlan currentPlan(int userId) {
		StoragePlan plan = defaultPlan();
		int best = -1;
		for (StorageOrder o : storageOrders)
			if (o.userId == userId && o.paid && o.id > best && storagePlan(o.planId) != null) {
				best = o.id;
				plan = storagePlan(o.planId);
			}
		return plan;
	}

	// ------------------------------------------------------------------ orders and payment

	public static String payLink(String base, int orderId) {
		return base + "/classifieds/pay.php?order=" + orderId;
	}

	/** {item, price, status} of an order of any kind, or null. */
	public String[] describeOrder(String orderId) {
		int id = toInt(orderId, -1);
		for (AdOrder o : adOrders)
			if (o.id == id) {
				AdPackage p = adPackage(o.packageId);
				return new String[] {"Advertisement package: " + (p == null ? o.packageId : p.title), price(p == null ? "" : p.price),
						o.paid ? "paid" : "unpaid"};
			}
		for (StorageOrder o : storageOrders)
			if (o.id == id) {
				StoragePlan p = storagePlan(o.planId);
				return new String[] {"Storage plan: " + (p == null ? o.planId : p.title + " (" + p.maxMb + " MB)"),
						price(p == null ? "" : p.price), o.paid ? "paid" : "unpaid"};
			}
		for (Listing l : listings)
			if (!l.orderId.isEmpty() && l.orderId.equals(String.valueOf(id))) {
				ListingPackage p = listingPackage(l.packageId);
				return new String[] {"Classified listing \"" + l.title + "\", package " + (p == null ? l.packageId : p.name),
						price(p == null ? "" : p.price), l.paid ? "paid" : "unpaid"};
			}
		return null;
	}

	private static String price(String p) {
		return isFree(p) ? "free" : p.startsWith("$") ? p : "$" + p;
	}

	/** Unix seconds of the end of an ad order: type 1 (duration) and 3 (recurring, one period) end; 0 = no end. */
	public static long expiry(AdPackage p, long startSec) {
		if (p.packageType == 2 || p.durationValue <= 0)
			return 0;
		ZonedDateTime t = Instant.ofEpochSecond(startSec).atZone(ZoneOffset.UTC);
		switch (p.packageTerm.toLowerCase(Locale.ROOT)) {
			case "w": t = t.plusWeeks(p.durationValue); break;
			case "y": t = t.plusYears(p.durationValue); break;
			case "d": t = t.plusDays(p.durationValue); break;
			default: t = t.plusMonths(p.durationValue);
		}
		return t.toEpochSecond();
	}

	public int bannerCount(int orderId) {
		int n = 0;
		for (Banner b : banners)
			if (b.orderId == orderId)
				n++;
		return n;
	}

	// ------------------------------------------------------------------ time

	/** Epoch ms of "yyyy-MM-dd HH:mm:ss" (UTC); -1 if it does not parse. */
	public static long parseAppTime(String s) {
		try {
			return LocalDateTime.parse(s.trim(), APP_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (Exception e) {
			return -1;
		}
	}

	public static String formatAppTime(long ms) {
		return APP_TIME.format(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC));
	}

	// ------------------------------------------------------------------ pushes

	/** Queues {"Message": payload as a string} for the user's device; always logs it. */
	public void push(User to, JSONObject payload) throws JSONException {
		JSONObject data = new JSONObject().put("Message", payload.toString());
		Push p = new Push();
		p.userId = to.id;
		p.regId = to.deviceRegId;
		p.data = data;
		p.timeMs = System.currentTimeMillis();
		pushLog.add(p);
		if (!to.deviceRegId.isEmpty())
			pushQueues.computeIfAbsent(to.deviceRegId, k -> new java.util.ArrayDeque<>()).add(data);
	}

	/** Removes and returns the pending pushes of a device, oldest first. */
	public List<JSONObject> pullPushes(String regId) {
		Deque<JSONObject> q = pushQueues.remove(regId);
		return q == null ? new ArrayList<>() : new ArrayList<>(q);
	}
}
