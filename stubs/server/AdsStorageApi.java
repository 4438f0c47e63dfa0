/*
 * Part of the replacement for the app's backend server, which cannot be had.
 *
 * AdsStorageApi: banners (list mine, add with image, remove), advertisement packages (catalogue and my orders),
 * buying a package, storage plans and buying one.
 */
package server;

import static server.BackendServer.fail;
import static server.BackendServer.ok;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.BackendServer.Api;
import server.BackendServer.FilePart;
import server.Db.AdOrder;
import server.Db.AdPackage;
import server.Db.Banner;
import server.Db.StoragePlan;
import server.Db.User;

class AdsStorageApi {

	static void register(Map<String, Api> routes, Db db) {
		routes.put("api_list_my_advertisements.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			JSONArray a = new JSONArray();
			for (Banner b : db.banners)
				if (b.userId == u.id)
					a.put(bannerJson(db, b, r.base()));
			return ok().put("advertisements", a);
		});
		routes.put("api_add_advertisement_banner.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			AdOrder o = db.adOrder(r.p("Package_Order_ID").trim());
			if (o == null || o.userId != u.id)
				return fail("Please choose one of your packages");
			if (!o.paid)
				return fail("This package is not paid yet");
			long now = System.currentTimeMillis() / 1000;
			if (o.expiresSec > 0 && o.expiresSec < now)
				return fail("This package has expired");
			AdPackage p = db.adPackage(o.packageId);
			if (p != null && db.bannerCount(o.id) >= p.maxAllowedBanners)
				return fail("This package has no banner left");
			FilePart f = r.file("Banner_Image");
			if (f == null || f.data.length == 0)
				return fail("Please choose a banner image");
			if (r.p("Banner_Link").trim().isEmpty())
				return fail("Please enter the banner link");
			Banner b = new Banner();
			b.id = db.next("banner");
			b.userId = u.id;
			b.orderId = o.id;
			b.image = db.saveUpload(f, u.id).name;
			b.link = r.p("Banner_Link").trim();
			b.countries = r.p("Banner_Country").isEmpty() ? ",-1," : r.p("Banner_Country");
			b.refreshRateMs = Db.toInt(r.p("Banner_Refresh_Rate"), 30000);
			db.banners.add(b);
			o.used = p == null || db.bannerCount(o.id) >= p.maxAllowedBanners;
			Db.Upload up = db.uploads.get(b.image);
			return ok().put("Banner_ID", String.valueOf(b.id)).put("Banner_Image", Db.url(r.base(), b.image))
					.put("Banner_Image_Thumb", Db.url(r.base(), up.thumb));
		});
		routes.put("api_remove_advertisement_banner.php", r -> {
			for (Banner b : db.banners)
				if (String.valueOf(b.id).equals(r.p("Banner_ID").trim())) {
					db.banners.remove(b);
					return ok().put("message", "Banner removed");
				}
			return fail("No such banner");
		});
		routes.put("api_advertisement_package_list.php", r -> {
			JSONArray a = new JSONArray();
			if (r.p("isAll").equals("0")) {
				User u = db.user(r.p("User_ID"));
				if (u == null)
					return fail("No such user");
				for (int i = db.adOrders.size() - 1; i >= 0; i--) {
					AdOrder o = db.adOrders.get(i);
					AdPackage p = db.adPackage(o.packageId);
					if (o.userId != u.id || p == null)
						continue;
					JSONObject j = packJson(p).put("Package_Order_ID", String.valueOf(o.id))
							.put("Purchased_Date_Time", String.valueOf(o.purchasedSec))
							.put("Exp_Date_Time", o.expiresSec == 0 ? "" : String.valueOf(o.expiresSec))
							.put("is_paid", o.paid ? "1" : "0").put("is_used", o.used ? "1" : "0")
							.put("available_banners", Math.max(0, p.maxAllowedBanners - db.bannerCount(o.id)))
							.put("is_expired", o.expiresSec > 0 && o.expiresSec < System.currentTimeMillis() / 1000 ? "1" : "0");
					if (!o.paid)
						j.put("payment_link", Db.payLink(r.base(), o.id));
					a.put(j);
				}
			} else {
				// each package with the user's newest order of it, if any: the catalogue shows when it was bought
				User u = db.user(r.p("User_ID"));
				for (AdPackage p : db.adPackages) {
					AdOrder last = null;
					for (AdOrder o : db.adOrders)
						if (u != null && o.userId == u.id && o.packageId.equals(p.id))
							last = o;
					a.put(packJson(p).put("Package_Order_ID", last == null ? "" : String.valueOf(last.id))
							.put("Purchased_Date_Time", last == null ? "" : String.valueOf(last.purchasedSec))
							.put("Exp_Date_Time", last == null || last.expiresSec == 0 ? "" : String.valueOf(last.expiresSec))
							.put("is_used", last != null && last.used ? "1" : "0").put("available_banners", p.maxAllowedBanners));
				}
			}
			return ok().put("packages", a);
		});
		routes.put("api_purchase_advertisement_package.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			AdPackage p = db.adPackage(r.p("Package_ID").trim());
			if (p == null)
				return fail("No such package");
			long now = System.currentTimeMillis() / 1000;
			long t = AccountApi.parseLong(r.p("PurchaseTime"), now);
			AdOrder o = new AdOrder();
			o.id = db.nextOrderId++;
			o.userId = u.id;
			o.packageId = p.id;
			o.purchasedSec = t > 0 ? t : now;
			o.expiresSec = Db.expiry(p, o.purchasedSec);
			o.paid = Db.isFree(p.price);
			db.adOrders.add(o);
			return ok().put("Package_Order_ID", String.valueOf(o.id)).put("Payment_Link", Db.payLink(r.base(), o.id))
					.put("is_paid", o.paid ? "1" : "0");
		});
		routes.put("api_list_storage_package.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			StoragePlan current = db.currentPlan(u.id);
			double usedMb = db.storageUsedBytes(u.id) / (1024.0 * 1024.0);
			JSONArray a = new JSONArray();
			for (StoragePlan p : db.storagePlans) {
				JSONObject j = new JSONObject().put("id", p.id).put("title", p.title).put("description", p.description)
						.put("is_purchased", p == current ? "1" : "0").put("max_allowed_storage_mb", p.maxMb).put("price", p.price)
						.put("is_recurring", p.isRecurring).put("storage_capacity", mb(p.maxMb))
						.put("storage_available", mb(Math.max(0, p.maxMb - usedMb))).put("storage_used", mb(usedMb));
				for (Db.StorageOrder o : db.storageOrders)
					if (o.userId == u.id && o.planId.equals(p.id) && !o.paid)
						j.put("payment_link", Db.payLink(r.base(), o.id));
				a.put(j);
			}
			return ok().put("packages", a);
		});
		routes.put("api_purchase_storage_package.php", r -> {
			User u = db.user(r.p("User_ID"));
			if (u == null)
				return fail("No such user");
			StoragePlan p = db.storagePlan(r.p("Package_ID").trim());
			if (p == null)
				return fail("No such storage plan");
			if (p == db.currentPlan(u.id))
				return fail("This is already your storage plan");
			Db.StorageOrder o = new Db.StorageOrder();
			o.id = db.nextOrderId++;
			o.userId = u.id;
			o.planId = p.id;
			o.timeSec = System.currentTimeMillis() / 1000;
			o.paid = Db.isFree(p.price);
			db.storageOrders.add(o);
			return ok().put("payment_link", Db.payLink(r.base(), o.id)).put("Order_ID", String.valueOf(o.id))
					.put("is_paid", o.paid ? "1" : "0");
		});
	}

	static String mb(double v) {
		if (v == Math.rint(v))
			return (long) v + " MB";
		return String.format(java.util.Locale.US, "%.2f MB", v);
	}

	private static JSONObject packJson(AdPackage p) throws Exception {
		return new JSONObject().put("Package_ID", p.id).put("title", p.title).put("description", p.description)
				.put("price", p.price).put("package_type", p.packageType).put("duration_value", p.durationValue)
				.put("package_term", p.packageTerm).put("package_value", p.packageValue)
				.put("max_allowed_banners", p.maxAllowedBanners);
	}

	private static JSONObject bannerJson(Db db, Banner b, String base) throws Exception {
		AdOrder o = db.adOrder(String.valueOf(b.orderId));
		AdPackage p = o == null ? null : db.adPackage(o.packageId);
		Db.Upload up = db.uploads.get(b.image);
		return new JSONObject().put("Banner_ID", String.valueOf(b.id)).put("Package_Order_ID", String.valueOf(b.orderId))
				.put("Banner_Image", Db.url(base, b.image)).put("Banner_Image_Thumb", Db.url(base, up == null ? b.image : up.thumb))
				.put("Banner_Link", b.link).put("title", p == null ? "" : p.title).put("description", p == null ? "" : p.description)
				.put("Banner_Refresh_Rate", b.refreshRateMs).put("Banner_Country", b.countries).put("User_ID", String.valueOf(b.userId));
	}
}
