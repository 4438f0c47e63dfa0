/*
 * Part of the replacement for the app's backend server, which cannot be had.
 *
 * ClassifiedsApi: categories and locations (trees, by parent id), the post-form data, the listing query,
 * submitting a listing (multipart with images).
 */
package server;

import static server.BackendServer.fail;
import static server.BackendServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.BackendServer.Api;
import server.BackendServer.FilePart;
import server.BackendServer.Req;
import server.Db.Listing;
import server.Db.ListingPackage;
import server.Db.Node;

class ClassifiedsApi {

	static void register(Map<String, Api> routes, Db db) {
		routes.put("api_list_classifieds_categories.php", r -> categories(db, parent(r.p("Category_ID"))));
		routes.put("api_list_classifieds_locations.php", r -> locations(db, parent(r.p("Location_ID"))));
		routes.put("api_list_classifieds_main_cat_loc_pack_data.php", r -> {
			JSONArray packs = new JSONArray();
			for (ListingPackage p : db.listingPackages)
				if (p.active.equals("1"))
					packs.put(packageJson(p));
			return ok().put("categories", categories(db, "0")).put("location", locations(db, "0")).put("packages", packs);
		});
		routes.put("api_list_classifieds_listings.php", r -> list(db, r));
		routes.put("api_submit_link_classifieds.php", r -> submit(db, r));
	}

	private static String parent(String id) {
		id = id.trim();
		return id.isEmpty() || id.equals("null") ? "0" : id;
	}

	private static JSONArray categories(Db db, String parentId) throws Exception {
		JSONArray a = new JSONArray();
		for (Node n : Db.children(db.categories, parentId))
			a.put(new JSONObject().put("Category_ID", n.id).put("Title", n.title)
					.put("Has_Category", Db.children(db.categories, n.id).isEmpty() ? "0" : "1"));
		return a;
	}

	private static JSONArray locations(Db db, String parentId) throws Exception {
		JSONArray a = new JSONArray();
		for (Node n : Db.children(db.locations, parentId))
			a.put(new JSONObject().put("Location_ID", n.id).put("Title", n.title)
					.put("Has_Location", Db.children(db.locations, n.id).isEmpty() ? "0" : "1"));
		return a;
	}

	static JSONObject packageJson(ListingPackage p) throws Exception {
		return new JSONObject().put("id", p.id).put("name", p.name).put("description", p.description).put("price", p.price)
				.put("active", p.active).put("featured", p.featured).put("follow", p.follow);
	}

	private static boolean noFilter(String v) {
		v = v.trim();
		return v.isEmpty() || v.equals("0") || v.equalsIgnoreCase("null");
	}

	/** Newest first; only paid (live) listings; filters combine. */
	private static Object list(Db db, Req r) throws Exception {
		String pack = r.p("Package_ID"), loc = r.p("Location_ID"), cat = r.p("Category_ID");
		String kw = r.p("Keyword").trim().toLowerCase();
		JSONArray a = new JSONArray();
		for (int i = db.listings.size() - 1; i >= 0; i--) {
			Listing l = db.listings.get(i);
			if (!l.paid)
				continue;
			if (!noFilter(pack) && !l.packageId.equals(pack.trim()))
				continue;
			if (!noFilter(loc) && !Db.within(db.locations, l.locationId, loc.trim()))
				continue;
			if (!noFilter(cat) && !Db.within(db.categories, l.categoryId, cat.trim()))
				continue;
			if (!kw.isEmpty() && !l.title.toLowerCase().contains(kw) && !l.description.toLowerCase().contains(kw))
				continue;
			a.put(listingJson(db, l, r.base()));
		}
		return ok().put("listings", a);
	}

	static JSONObject listingJson(Db db, Listing l, String base) throws Exception {
		ListingPackage p = db.listingPackage(l.packageId);
		JSONArray imgs = new JSONArray();
		for (String name : l.images) {
			Db.Upload u = db.uploads.get(name);
			imgs.put(new JSONObject().put("original_url", Db.url(base, name)).put("thumb_url", Db.url(base, u == null ? name : u.thumb)));
		}
		JSONObject j = new JSONObject().put("id", String.valueOf(l.id)).put("code", l.code).put("date", l.dateSec)
				.put("title", l.title).put("description", l.description).put("name", l.name).put("email", l.email)
				.put("phone", l.phone).put("location", db.locationName(l.locationId)).put("Location_ID", l.locationId)
				.put("link_category", l.categoryId).put("ip", l.ip).put("dofollow", p == null ? "0" : p.follow)
				.put("featured", p == null ? "0" : p.featured).put("status", l.paid ? "1" : "0")
				.put("UserType", l.userType).put("images", imgs)
				.put("package", p == null ? new JSONObject().put("id", l.packageId).put("name", "").put("description", "")
						.put("price", "0").put("active", "0").put("featured", "0").put("follow", "0") : packageJson(p));
		Db.User poster = db.userByEmail(l.email);
		if (poster != null)
			j.put("isUser", "1").put("UserDetail", db.userJson(poster, base));
		else
			j.put("isUser", "0");
		return j;
	}

	private static Object submit(Db db, Req r) throws Exception {
		Node cat = Db.node(db.categories, r.p("Category_ID").trim());
		if (cat == null)
			return fail("Please choose a category");
		String loc = r.p("Location_ID").trim();
		if (!loc.isEmpty() && Db.node(db.locations, loc) == null)
			return fail("Unknown location");
		if (r.p("Title").trim().isEmpty())
			return fail("Please enter a title");
		if (r.p("Name").trim().isEmpty() || r.p("Email").trim().isEmpty())
			return fail("Please enter your name and email");
		ListingPackage p = db.listingPackage(r.p("Package_ID").trim());
		if (p == null || !p.active.equals("1"))
			return fail("Please choose a package");
		List<FilePart> images = new ArrayList<>();
		if (!r.p("ImageFields").trim().isEmpty()) {
			for (String f : r.p("ImageFields").split(","))
				if (r.file(f.trim()) != null)
					images.add(r.file(f.trim()));
		} else
			for (int i = 1; i <= 50; i++)
				if (r.file("Image" + i) != null)
					images.add(r.file("Image" + i));
		if (images.size() > 10)
			return fail("At most 10 images");

		Listing l = new Listing();
		l.id = db.next("listing");
		l.code = String.format("CL%06d", l.id);
		l.dateSec = System.currentTimeMillis() / 1000;
		l.title = r.p("Title").trim();
		l.description = r.p("Description").trim();
		l.name = r.p("Name").trim();
		l.email = r.p("Email").trim();
		l.phone = r.p("Phone").trim();
		l.locationId = loc;
		l.categoryId = cat.id;
		l.packageId = p.id;
		l.userType = r.p("UserType");
		l.ip = r.remote;
		Db.User poster = db.userByEmail(l.email);
		for (FilePart f : images)
			l.images.add(db.saveUpload(f, poster == null ? 0 : poster.id).name);
		l.paid = Db.isFree(p.price);
		if (!l.paid)
			l.orderId = String.valueOf(db.nextOrderId++);
		db.listings.add(l);
		JSONObject j = listingJson(db, l, r.base())
				.put("payment_link", l.paid ? "" : Db.payLink(r.base(), Integer.parseInt(l.orderId)))
				.put("Order_ID", l.orderId);
		return ok().put("listings", new JSONArray().put(j))
				.put("message", l.paid ? "Your listing is live" : "Your listing goes live once it is paid");
	}
}
