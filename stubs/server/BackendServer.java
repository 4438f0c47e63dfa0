/*
 * Part of the replacement for the app's backend server, which cannot be had.
 * Written from the app's callers (util/HttpCalls, util/BuzzUtils, the tasks and activities).
 *
 * BackendServer: HTTP, request parsing (query, urlencoded, multipart), routing, uploads, pay page, push pull.
 *
 * Use:
 *   BackendServer s = BackendServer.start();   // once per JVM; later calls return the same instance.
 *   Port 80, or system property backend.port; binds 0.0.0.0. Seed data: stubs/server/data.json relative
 *   to the working directory, or system property backend.data.
 *   HTTPS too, the same paths, on port 443 or system property backend.https.port, with the certificate in
 *   stubs/server/backend.p12 (password "backend"; the names of stubs/server/hosts), which the test JVM trusts.
 *   s.db                                         // all state (class Db); plain public fields.
 *   synchronized (s.db) { ... }                  // every request runs inside this lock; do the same.
 *
 * Tests may read and change the state directly, e.g.
 *   s.db.adOrder("3").paid = true;      s.db.storageOrder("4").paid = true;     s.db.listing("2").paid = true;
 *   Db.User u = s.db.createUser("seconduser", "password1", "Second User", "second@mail.example");  // verified
 *   u.deviceRegId = "device-2";  s.db.pullPushes("device-2");
 * The server never marks anything paid: a paid package order gets a payment_link to /classifieds/pay.php,
 * a page that only shows the order.
 *
 * Choices made here:
 *   - Listings on a paid package stay unlisted (api_list_classifieds_listings.php skips them) until
 *     listing.paid is true. Free-package listings are live at once.
 *   - Every path is routed by its last segment, on any Host. Upload, thumbnail and payment URLs are built
 *     from the Host header of the request that asks for them (fallback http://api.example[:port]).
 *   - Pushes are queued per device registration id (api_update_dtypeid.php) as {"Message":"<json string>"}
 *     and handed out, oldest first, by GET /gcm/pull?Register_Device_ID=<id>. db.pushLog keeps every push.
 *   - Ids count from 1 per kind (users, listings, messages, uploads...); all orders (ad packages, storage
 *     plans, paid listings) share one sequence, the "order" of the pay page.
 *   - An ad order is is_used "1" once its banners reach the package's max_allowed_banners; banners need a paid,
 *     unexpired order with a free slot. The current storage plan is the one of the newest paid storage
 *     order, else the default plan; chat media beyond its capacity is refused.
 *   - Deleting messages or a conversation removes them for both users. setMessageReadStatus.php marks the
 *     message and the earlier ones of that sender to that receiver read, and pushes P1 to the sender (not
 *     when already read, nor for a message to oneself); an optional User_ID must be the receiver.
 *   - JSON is sent with non-ASCII characters escaped, so any reader charset gets the same text.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {

	/** One endpoint: gets the parsed request, returns a JSONObject, a JSONArray or a {@link Reply}. */
	public interface Api {
		Object call(Req r) throws Exception;
	}

	/** A raw reply (HTML page, file, status other than 200). */
	public static class Reply {
		public final int code;
		public final String type;
		public final byte[] body;

		public Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** A file part of a multipart request. */
	public static class FilePart {
		public String field, filename, contentType;
		public byte[] data;
	}

	/** A parsed request: parameters from the query and the body (the body wins), file parts, Host. */
	public static class Req {
		public String method, path, host, remote, fallbackBase = "http://api.example";
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, FilePart> files = new LinkedHashMap<>();

		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public boolean has(String name) {
			return params.containsKey(name);
		}

		public FilePart file(String name) {
			return files.get(name);
		}

		/** "http://host[:port]" as the client addressed this server. */
		public String base() {
			return host == null || host.isEmpty() ? fallbackBase : "http://" + host;
		}
	}

	private static BackendServer instance;

	public final Db db;
	public final int port;
	private final HttpServer http;
	private final HttpsServer https;
	/** "path?name&name..." (the parameter names) of each request that came over plain HTTP. */
	public final Set<String> plainRequests = ConcurrentHashMap.newKeySet();
	private final Map<String, Api> routes = new HashMap<>();

	public static synchronized BackendServer start() {
		if (instance != null)
			return instance;
		try {
			instance = new BackendServer();
			return instance;
		} catch (Exception e) {
			throw new RuntimeException("backend server could not start: " + e, e);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	private BackendServer() throws Exception {
		port = Integer.getInteger("backend.port", 80);
		String data = System.getProperty("backend.data", "stubs/server/data.json");
		if (!new java.io.File(data).isFile())
			throw new IOException("seed data not found: " + new java.io.File(data).getAbsolutePath()
					+ " (run from the project root or set -Dbackend.data=<file>)");
		db = new Db(new JSONObject(new String(Files.readAllBytes(new java.io.File(data).toPath()), StandardCharsets.UTF_8)),
				"http://api.example" + (port == 80 ? "" : ":" + port));
		AccountApi.register(routes, db);
		ClassifiedsApi.register(routes, db);
		AdsStorageApi.register(routes, db);
		ChatApi.register(routes, db);

		http = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 50);
		ExecutorService pool = Executors.newFixedThreadPool(16, r -> {
			Thread t = new Thread(r, "backend-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		https = HttpsServer.create(new InetSocketAddress("0.0.0.0", Integer.getInteger("backend.https.port", 443)), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https.setExecutor(pool);
		https.createContext("/", this::handle);
		// The dispatcher thread takes the daemon flag of the thread that starts it: start it from a daemon
		// thread so a test JVM can end; main() keeps itself alive.
		Thread starter = new Thread(() -> {
			http.start();
			https.start();
		}, "backend-server-start");
		starter.setDaemon(true);
		starter.start();
		starter.join();
		System.err.println("BackendServer listening on port " + port + " and " + https.getAddress().getPort() + " (https), uploads in " + db.uploadDir);
	}

	private static SSLContext tls() throws Exception {
		char[] password = "backend".toCharArray();
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(new java.io.File("stubs/server/backend.p12").toPath())) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	private void handle(HttpExchange ex) {
		try {
			Object out;
			try {
				Req r = parse(ex);
				if (!(ex instanceof HttpsExchange))
					plainRequests.add(r.path + "?" + String.join("&", r.params.keySet()));
				r.fallbackBase = db.defaultBase;
				out = route(r);
			} catch (Throwable t) {
				System.err.println("BackendServer: " + ex.getRequestURI() + " failed:");
				t.printStackTrace();
				out = new Reply(500, "application/json; charset=utf-8",
						fail(String.valueOf(t.getMessage() != null ? t.getMessage() : t)).toString().getBytes(StandardCharsets.UTF_8));
			}
			Reply reply = out instanceof Reply ? (Reply) out
					: new Reply(200, "application/json; charset=utf-8", ascii(out.toString()).getBytes(StandardCharsets.UTF_8));
			ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(reply.body);
			}
		} catch (Throwable t) {
			System.err.println("BackendServer: could not answer " + ex.getRequestURI());
			t.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private Object route(Req r) throws Exception {
		String path = r.path;
		if (path.startsWith("/classifieds/uploads/"))
			return serveUpload(path.substring("/classifieds/uploads/".length()));
		if (path.equals("/gcm/pull")) {
			synchronized (db) {
				JSONArray a = new JSONArray();
				for (JSONObject o : db.pullPushes(r.p("Register_Device_ID")))
					a.put(o);
				return ok().put("pushes", a);
			}
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.equals("pay.php")) {
			synchronized (db) {
				return payPage(r.p("order"));
			}
		}
		Api api = routes.get(name);
		if (api == null)
			return new Reply(404, "application/json; charset=utf-8",
					fail("Unknown path " + path).toString().getBytes(StandardCharsets.UTF_8));
		synchronized (db) {
			return api.call(r);
		}
	}

	private Reply serveUpload(String name) throws IOException {
		Db.Upload u;
		synchronized (db) {
			u = db.uploads.get(name);
		}
		if (u == null || !u.file.exists())
			return new Reply(404, "application/json; charset=utf-8",
					fail("No such file").toString().getBytes(StandardCharsets.UTF_8));
		return new Reply(200, u.contentType, Files.readAllBytes(u.file.toPath()));
	}

	private Reply payPage(String orderId) {
		String[] what = db.describeOrder(orderId);
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment</title></head><body>");
		int code = 200;
		if (what == null) {
			code = 404;
			sb.append("<h1>Unknown order</h1><p>No order ").append(html(orderId)).append(".</p>");
		} else {
			sb.append("<h1>Order ").append(html(orderId)).append("</h1>")
					.append("<p>Item: ").append(html(what[0])).append("</p>")
					.append("<p>Price: ").append(html(what[1])).append("</p>")
					.append("<p>Status: ").append(html(what[2])).append("</p>")
					.append("<p>Payments are not taken on this test server.</p>");
		}
		sb.append("</body></html>");
		return new Reply(code, "text/html; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** JSON text with every non-ASCII char as a unicode escape: the app reads bodies in the platform charset. */
	static String ascii(String json) {
		StringBuilder sb = new StringBuilder(json.length());
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (c < 0x80)
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static JSONObject ok() {
		return obj("status", "ok");
	}

	public static JSONObject fail(String message) {
		return obj("status", "fail", "message", message);
	}

	/** A JSONObject of key/value pairs (the provided org.json declares a checked JSONException on put). */
	public static JSONObject obj(Object... kv) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i + 1 < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
			return o;
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// ---------------------------------------------------------------- request parsing

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		URI uri = ex.getRequestURI();
		r.path = uri.getRawPath() == null ? "/" : uri.getRawPath();
		r.host = ex.getRequestHeaders().getFirst("Host");
		r.remote = ex.getRemoteAddress() == null ? "" : ex.getRemoteAddress().getAddress().getHostAddress();
		if (uri.getRawQuery() != null)
			decodeForm(uri.getRawQuery(), StandardCharsets.UTF_8, r.params);
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
		if (lower.startsWith("multipart/form-data")) {
			String boundary = headerParam(type, "boundary");
			if (boundary == null)
				throw new IOException("multipart request without boundary");
			parseMultipart(body, boundary, r);
		} else if (body.length > 0 && (lower.isEmpty() || lower.startsWith("application/x-www-form-urlencoded"))) {
			String cs = headerParam(type == null ? "" : type, "charset");
			Charset charset = cs != null && cs.equalsIgnoreCase("utf-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
			decodeForm(new String(body, StandardCharsets.ISO_8859_1), charset, r.params);
		}
		return r;
	}

	/** Value of a ";name=value" parameter of a header, quotes removed; null if absent. */
	static String headerParam(String header, String name) {
		for (String piece : splitParams(header)) {
			int eq = piece.indexOf('=');
			if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = piece.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
					v = v.substring(1, v.length() - 1).replace("\\\"", "\"");
				return v;
			}
		}
		return null;
	}

	private static java.util.List<String> splitParams(String header) {
		java.util.List<String> out = new java.util.ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < header.length(); i++) {
			char c = header.charAt(i);
			if (c == '"' && (i == 0 || header.charAt(i - 1) != '\\'))
				quoted = !quoted;
			if (c == ';' && !quoted) {
				out.add(cur.toString());
				cur.setLength(0);
			} else
				cur.append(c);
		}
		out.add(cur.toString());
		return out;
	}

	/** Decodes a=b&c=d (percent and '+'); the bytes are read in the given charset. Lenient with bad escapes. */
	static void decodeForm(String s, Charset cs, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(percentDecode(k, cs), percentDecode(v, cs));
		}
	}

	static String percentDecode(String s, Charset cs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				out.write(' ');
			else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else {
				byte[] b = String.valueOf(c).getBytes(cs);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), cs);
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	/** multipart/form-data: text parts become params (charset from the part, else UTF-8), parts with a filename become files. */
	static void parseMultipart(byte[] body, String boundary, Req r) throws IOException {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		if (pos < 0)
			throw new IOException("multipart body without its boundary");
		pos += delim.length;
		while (true) {
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
				return;
			pos = skipLine(body, pos);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			if (headersEnd < 0)
				throw new IOException("multipart part without header end");
			String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
			int dataStart = headersEnd + 4;
			int dataEnd = indexOf(body, nextDelim, dataStart);
			if (dataEnd < 0)
				throw new IOException("multipart part without closing boundary");
			String disposition = null, partType = null;
			for (String line : headers.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String hn = line.substring(0, colon).trim();
				if (hn.equalsIgnoreCase("Content-Disposition"))
					disposition = line.substring(colon + 1).trim();
				else if (hn.equalsIgnoreCase("Content-Type"))
					partType = line.substring(colon + 1).trim();
			}
			if (disposition != null) {
				String name = headerParam(disposition, "name");
				String filename = headerParam(disposition, "filename");
				byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
				if (name != null && filename != null) {
					FilePart f = new FilePart();
					f.field = name;
					f.filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
					f.contentType = partType == null ? "application/octet-stream" : partType;
					f.data = data;
					r.files.put(name, f);
				} else if (name != null) {
					String cs = partType == null ? null : headerParam(partType, "charset");
					Charset charset = StandardCharsets.UTF_8;
					try {
						if (cs != null && !cs.equalsIgnoreCase("us-ascii"))
							charset = Charset.forName(cs);
					} catch (Exception ignored) {
					}
					r.params.put(name, new String(data, charset));
				}
			}
			pos = dataEnd + nextDelim.length;
		}
	}

	private static int skipLine(byte[] b, int pos) {
		while (pos < b.length && b[pos] != '\n')
			pos++;
		return pos + 1;
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
