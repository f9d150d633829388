/* Stand-in for the app's backend server, which no registry serves: answers POST /api/<command> (JSON or
 * multipart), GET /photo, GET /doc_download and the attachment uploads (POST /doc_upload) on 127.0.0.1
 * from a Store, doing the plain work each command asks for. */
package com.belrarex.zula.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;

public class StandInServer {

	/** One command: reads the call, changes the store, returns the reply (return_code 200 is added). */
	public interface Command {
		JsonObject run(Call call) throws IOException;
	}

	/** A request: the JSON body, or the text and file parts of a multipart one, or the raw text and bytes; the
	 * URL's query parameters are in form too. */
	public static class Call {
		public JsonObject body = new JsonObject();
		public Map<String, String> form = new HashMap<>();
		public Map<String, byte[]> files = new HashMap<>();
		public String text = "";
		public byte[] raw = new byte[0];

		/** A number in the JSON body, or otherwise when the body lacks it. */
		public int integer(String key, int otherwise) {
			return body.has(key) ? body.get(key).getAsInt() : otherwise;
		}

		public String str(String key) {
			JsonElement e = body.get(key);
			if (e != null && !e.isJsonNull())
				return e.getAsString();
			return form.containsKey(key) ? form.get(key) : "";
		}
	}

	/** Thrown by a command to answer {return_code: code, message}. */
	public static class Fail extends RuntimeException {
		final int code;

		public Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Map<String, Command> commands = new HashMap<>();
	private final File dataFile;
	private final int requestedPort;
	/** The domain of the groups' mail addresses (mail_name@MAIL_DOMAIN). */
	public static final String MAIL_DOMAIN = "groups.localhost";
	private static final int[] STOCK_COLORS = {0x3F51B5, 0xE91E63, 0x4CAF50, 0xFF9800};
	private HttpServer http;
	private Store store;
	private String latestVersion = "0", updateMessage = "";
	private boolean clientSupported = true, allowSkipVerify = true, requireVerification;
	private final List<String> passwordResets = new ArrayList<>();
	private final List<String> logUploads = new ArrayList<>();

	public StandInServer(int port, File dataFile) throws IOException {
		this.requestedPort = port;
		this.dataFile = dataFile;
		store = Store.load(dataFile);
		on("username_taken", this::usernameTaken);
		on("user_signup", this::userSignup);
		on("user_authenticate", this::userAuthenticate);
		on("forgot_password", this::forgotPassword);
		on("session_start", this::sessionStart);
		on("session_end", this::sessionEnd);
		on("user_details", this::userDetails);
		on("user_change", this::userChange);
		on("user_set_photo", this::userSetPhoto);
		on("user_add_email", c -> addEmail(c, false));
		on("user_replace_email", c -> addEmail(c, true));
		on("user_delete_email", this::deleteEmail);
		on("user_verify_handle", this::verifyHandle);
		on("android_set_channel", this::setChannel);
		on("group_list", this::groupList);
		on("group_join", this::groupJoin);
		on("user_get_friends", this::userGetFriends);
		on("group_get_stock_photos", this::stockPhotos);
		on("group_suggest_mail_names", this::suggestMailNames);
		on("group_create", this::groupCreate);
		on("group_set_icon", this::groupSetIcon);
		on("group_details", this::groupDetails);
		on("group_change", this::groupChange);
		on("group_member_change", this::groupMemberChange);
		on("group_delete", this::groupDelete);
		on("group_leave", this::groupLeave);
		on("posts_newest", this::postsNewest);
		on("posts_unpin", this::postsUnpin);
		on("conf_call_info", this::confCallInfo);
		on("post_send", this::postSend);
		on("posts_read", this::postsRead);
		on("action_response", this::actionResponse);
		on("posts_delete", this::postsDelete);
		on("posts_search", this::postsSearch);
		on("group_members", this::groupMembers);
		on("doc_get_info", this::docGetInfo);
		on("doc_details", this::docDetails);
		on("posts_events_list", this::postsEventsList);
		on("posts_event_cancel", this::postsEventCancel);
		on("doc_list", this::docList);
		on("doc_change", this::docChange);
		on("client_log_upload", this::logUpload);
		on("c2call_get_password", this::c2callGetPassword);
		on("c2call_user_set_id", this::c2callSetId);
		on("group_kick", this::groupKick);
		on("invite", this::invite);
		on("invite_revoke", this::inviteRevoke);
		on("invite_claim", this::inviteClaim);
		on("user_search", this::userSearch);
		on("task_list", this::taskList);
		on("task_create", this::taskCreate);
		on("task_change", this::taskChange);
		on("task_delete", this::taskDelete);
		on("task_info", this::taskInfo);
		on("c2call_group_set_id", this::c2callGroupSetId);
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Listening on " + server.getUrl());
	}

	public void on(String command, Command handler) {
		commands.put(command, handler);
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		http.createContext("/api/", this::serveCommand);
		http.createContext("/photo", this::servePhoto);
		http.createContext("/doc_download", this::serveDoc);
		http.createContext("/doc_upload", this::serveUpload);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public synchronized Store getStore() {
		return store;
	}

	/** The newest app version named in session_start, whether older clients may go on, and the text shown. */
	public synchronized void setLatestVersion(String version, boolean supported, String message) {
		latestVersion = version;
		clientSupported = supported;
		updateMessage = message;
	}

	/** Whether sessions of users with no verified address ask for verification, and whether it may be skipped. */
	public synchronized void setVerification(boolean required, boolean allowSkip) {
		requireVerification = required;
		allowSkipVerify = allowSkip;
	}

	/** What following the link of a verification mail does: the address moves from pending to verified. */
	public synchronized void confirmEmail(String email) throws IOException {
		Store.User u = store.ownerOfEmail(email);
		if (u != null && u.pendingEmails.remove(email)) {
			u.verifiedEmails.add(email);
			store.save(dataFile);
		}
	}

	/** Login names for which forgot_password was asked, oldest first. */
	public synchronized List<String> getPasswordResets() {
		return new ArrayList<>(passwordResets);
	}

	public synchronized List<String> getLogUploads() {
		return new ArrayList<>(logUploads);
	}

	private void serveCommand(HttpExchange ex) throws IOException {
		JsonObject reply;
		try {
			Command command = commands.get(ex.getRequestURI().getPath().substring("/api/".length()));
			if (command == null)
				throw new Fail(404, "unknown command");
			Call call = readCall(ex);
			synchronized (this) {
				reply = command.run(call);
				store.save(dataFile);
			}
			if (!reply.has("return_code"))
				reply.addProperty("return_code", 200);
		} catch (Fail f) {
			reply = new JsonObject();
			reply.addProperty("return_code", f.code);
			reply.addProperty("message", f.getMessage());
		}
		send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private void servePhoto(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex);
		String photo = null;
		synchronized (this) {
			Store.User u = store.users.get(query.get("id"));
			Store.Group g = store.groups.get(query.get("id"));
			if (u != null)
				photo = u.photo;
			else if (g != null)
				photo = g.photo;
		}
		if (query.containsKey("stock"))
			send(ex, 200, "image/jpeg", stockPhoto(Integer.parseInt(query.get("stock"))));
		else if (photo == null)
			send(ex, 404, "text/plain", new byte[0]);
		else
			send(ex, 200, "image/jpeg", Base64.getDecoder().decode(photo));
	}

	/** The uploaded bytes of a document; with thumb=true its thumb when it has one. */
	private void serveDoc(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex);
		Store.Doc d;
		synchronized (this) {
			d = store.docs.get(query.get("doc_id"));
		}
		if (d != null && "true".equals(query.get("thumb")) && d.attachment.has("thumb"))
			send(ex, 200, "image/jpeg", Base64.getMimeDecoder().decode(d.attachment.get("thumb").getAsString()));
		else if (d == null || d.data == null)
			send(ex, 404, "text/plain", new byte[0]);
		else
			send(ex, 200, str(d.attachment, "mime_type"), d.data);
	}

	/** Keeps the bytes of an attachment (to the upload_url of post_send): multipart with session_token, doc_id and
	 * a file part "file" or "image", or the raw bytes with session_token and doc_id in the URL's query. Answers
	 * the HTTP status too, as the uploader reads that. */
	private void serveUpload(HttpExchange ex) throws IOException {
		JsonObject reply = new JsonObject();
		int status = 200;
		try {
			Call call = readCall(ex);
			synchronized (this) {
				Store.Doc d = store.docs.get(call.str("doc_id"));
				if (d == null || !d.uploaderId.equals(me(call).userId))
					throw new Fail(404, "no such document");
				byte[] data = call.files.containsKey("file") ? call.files.get("file") : call.files.getOrDefault("image", call.raw);
				if (data.length == 0)
					throw new Fail(400, "no data");
				d.data = data;
				d.attachment.addProperty("completed", true);
			}
		} catch (Fail f) {
			status = f.code;
			reply.addProperty("message", f.getMessage());
		}
		reply.addProperty("return_code", status);
		send(ex, status, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static Call readCall(HttpExchange ex) throws IOException {
		Call call = new Call();
		call.form.putAll(query(ex));
		byte[] data = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			readMultipart(call, data, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
			return call;
		}
		call.raw = data;
		call.text = new String(data, StandardCharsets.UTF_8);
		try {
			call.body = JsonParser.parseString(call.text).getAsJsonObject();
		} catch (RuntimeException notJson) {
			// client_log_upload sends plain text
		}
		return call;
	}

	/** Splits a multipart/form-data body into text parts (form) and file parts (files). */
	private static void readMultipart(Call call, byte[] data, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			int headStart = at + delimiter.length + 2; // past the CRLF after the delimiter
			int next = indexOf(data, delimiter, headStart);
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(data, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(data, headEnd + 4, next - 2); // drop the CRLF before the delimiter
			String name = attribute(head, "name");
			if (head.contains("filename="))
				call.files.put(name, content);
			else
				call.form.put(name, new String(content, StandardCharsets.UTF_8));
			at = next;
		}
	}

	private static String attribute(String head, String key) {
		int start = head.indexOf(" " + key + "=\"") + key.length() + 3;
		return head.substring(start, head.indexOf('"', start));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The caller's user, from the session_token of the call. */
	private Store.User me(Call call) {
		Store.Session s = store.sessions.get(call.str("session_token"));
		if (s == null)
			throw new Fail(401, "invalid session_token");
		Store.User u = store.users.get(s.userId);
		u.lastActivity = now();
		return u;
	}

	private static JsonArray array(List<String> list) {
		JsonArray a = new JsonArray();
		list.forEach(a::add);
		return a;
	}

	private String photoUrl(Store.User u) {
		return u.photo == null ? "" : getUrl() + "/photo?id=" + u.userId;
	}

	/** A solid square in the n-th stock colour. */
	private static byte[] stockPhoto(int n) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				image.setRGB(x, y, STOCK_COLORS[n % STOCK_COLORS.length]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** A flag sent as a JSON boolean or as 0/1. */
	private static boolean flag(JsonElement e) {
		return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : e.getAsInt() != 0;
	}

	/** A string member of o, "" when o lacks it. */
	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** The group of the call's group_id, when the caller is a member of it. */
	private Store.Group myGroup(Store.User u, Call call) {
		Store.Group g = store.groups.get(call.str("group_id"));
		if (g == null || !g.members.contains(u.userId))
			throw new Fail(404, "no such group");
		return g;
	}

	/** A member, friend or group-list person record. */
	private JsonObject person(Store.User u) {
		JsonObject item = new JsonObject();
		item.addProperty("user_id", u.userId);
		item.addProperty("name", u.name);
		item.addProperty("company", u.company);
		item.addProperty("title", u.title);
		item.addProperty("photo_url", photoUrl(u));
		item.addProperty("photo_timestamp", u.photoTimestamp);
		if (u.c2callId != null)
			item.addProperty("c2call_id", u.c2callId);
		return item;
	}

	/** The group as group_list and group_details give it, seen by user u; flags as 0/1. */
	private JsonObject groupRecord(Store.Group g, Store.User u) {
		JsonObject item = new JsonObject();
		item.addProperty("group_id", g.groupId);
		item.addProperty("name", g.name);
		item.addProperty("description", g.description);
		item.addProperty("owner", g.owner);
		item.addProperty("owner_name", store.users.get(g.owner).name);
		item.addProperty("photo_url", g.photo == null ? "" : getUrl() + "/photo?id=" + g.groupId);
		item.addProperty("photo_timestamp", g.photoTimestamp);
		item.addProperty("mail_name", g.mailName);
		item.addProperty("zula_url", g.isOpen ? getUrl() + "/join?g=" + g.groupId + "&c=" + g.accessCode : "");
		item.addProperty("is_member", true);
		item.addProperty("is_support", false);
		item.addProperty("is_open", g.isOpen ? 1 : 0);
		item.addProperty("all_can_invite", g.allCanInvite ? 1 : 0);
		item.addProperty("suppress_noise_pns", g.suppressNoisePns ? 1 : 0);
		item.addProperty("block_conf_calls", g.blockConfCalls ? 1 : 0);
		if (g.c2callGroupId != null)
			item.addProperty("c2call_group_id", g.c2callGroupId);
		item.addProperty("member_count", g.members.size());
		item.addProperty("unread_count", g.unread.getOrDefault(u.userId, 0));
		return item;
	}

	// Accounts and sessions

	private JsonObject usernameTaken(Call call) {
		JsonObject r = new JsonObject();
		r.addProperty("name_in_use", store.userByLogin(call.str("login_name")) != null);
		return r;
	}

	private JsonObject userSignup(Call call) {
		String login = call.str("login_name");
		if (login.isEmpty() || call.str("password").isEmpty())
			throw new Fail(400, "login_name and password are required");
		if (store.userByLogin(login) != null)
			throw new Fail(409, "login_name already in use");
		Store.User u = new Store.User();
		u.userId = newId();
		u.loginName = login;
		u.email = login;
		u.password = call.str("password");
		u.name = call.str("real_name");
		u.token = newId();
		String handle = call.str("recovery_handle");
		if (handle.startsWith("@:"))
			u.pendingEmails.add(handle.substring(2));
		u.lastActivity = now();
		store.users.put(u.userId, u);
		JsonObject r = new JsonObject();
		r.addProperty("token", u.token);
		return r;
	}

	private JsonObject userAuthenticate(Call call) {
		Store.User u = store.userByLogin(call.str("login_name"));
		if (u == null || !u.password.equals(call.str("password")))
			throw new Fail(401, "wrong login name or password");
		JsonObject r = new JsonObject();
		r.addProperty("token", u.token);
		return r;
	}

	private JsonObject forgotPassword(Call call) {
		Store.User u = store.userByLogin(call.str("login_name"));
		if (u == null)
			throw new Fail(404, "no such login name");
		passwordResets.add(u.loginName);
		return new JsonObject();
	}

	/** A known user token opens a session (the old one is kept when it is that user's); an old session alone goes on. */
	private JsonObject sessionStart(Call call) {
		JsonObject user = call.body.has("user") ? call.body.getAsJsonObject("user") : new JsonObject();
		String credential = user.has("token") && !user.get("token").isJsonNull() ? user.get("token").getAsString() : "";
		Store.User u = store.userByToken(credential);
		Store.Session s = store.sessions.get(call.str("session_token"));
		if (u == null && s == null && credential.isEmpty())
			throw new Fail(401, "invalid session_token");
		if (u == null && s == null)
			throw new Fail(401, "unknown user token");
		if (u == null)
			u = store.users.get(s.userId);
		if (s == null || !s.userId.equals(u.userId)) {
			s = new Store.Session();
			s.token = newId();
			s.userId = u.userId;
			s.started = now();
			JsonObject client = call.body.getAsJsonObject("client");
			if (client != null && client.has("device_info") && client.getAsJsonObject("device_info").has("udid"))
				s.udid = client.getAsJsonObject("device_info").get("udid").getAsString();
			store.sessions.put(s.token, s);
		}
		u.lastActivity = now();
		JsonObject r = new JsonObject();
		r.addProperty("session_token", s.token);
		r.addProperty("user_id", u.userId);
		r.addProperty("name", u.name);
		r.addProperty("photo_url", photoUrl(u));
		r.addProperty("email", u.email);
		r.addProperty("has_password", u.password != null);
		r.addProperty("latest_version", latestVersion);
		r.addProperty("latest_version_url", "");
		r.addProperty("client_supported", clientSupported);
		r.addProperty("update_message", updateMessage);
		r.addProperty("disable_calls", false);
		r.addProperty("disable_c2call", false);
		r.add("config", new JsonObject());
		r.add("coworker_domains", array(Arrays.asList(u.email.substring(u.email.indexOf('@') + 1)))); // coworkers share the user's mail domain
		r.addProperty("show_verify_nag", requireVerification && u.verifiedEmails.isEmpty());
		r.addProperty("allow_skip_verify", allowSkipVerify);
		r.addProperty("last_activity_timestamp", u.lastActivity);
		return r;
	}

	private JsonObject sessionEnd(Call call) {
		me(call);
		store.sessions.remove(call.str("session_token"));
		return new JsonObject();
	}

	private JsonObject userDetails(Call call) {
		Store.User u = me(call);
		JsonObject r = person(u);
		r.addProperty("email", u.email);
		r.addProperty("about_me", u.aboutMe);
		r.addProperty("pn_off", u.pnOff);
		r.addProperty("calls_off", u.callsOff);
		r.add("pending_emails", array(u.pendingEmails));
		r.add("verified_emails", array(u.verifiedEmails));
		JsonArray ids = new JsonArray();
		ids.add("pp:" + u.userId);
		for (String e : u.verifiedEmails)
			ids.add("@:" + e);
		for (String e : u.pendingEmails)
			ids.add("@:" + e);
		r.add("ids", ids);
		r.addProperty("deleted", false);
		r.addProperty("last_activity_timestamp", u.lastActivity);
		r.addProperty("timestamp", System.currentTimeMillis() / 1000.0);
		r.addProperty("show_verify_nag", requireVerification && u.verifiedEmails.isEmpty());
		r.addProperty("allow_skip_verify", allowSkipVerify);
		return r;
	}

	/** Merges the keys sent in info; a new email becomes the login name and a pending address. */
	private JsonObject userChange(Call call) {
		Store.User u = me(call);
		JsonObject info = call.body.getAsJsonObject("info");
		for (String key : info.keySet()) {
			JsonElement v = info.get(key);
			switch (key) {
				case "name": u.name = v.getAsString(); break;
				case "company": u.company = v.getAsString(); break;
				case "title": u.title = v.getAsString(); break;
				case "about_me": u.aboutMe = v.getAsString(); break;
				case "password": u.password = v.getAsString(); break;
				case "pn_off": u.pnOff = v.getAsBoolean(); break;
				case "calls_off": u.callsOff = v.getAsBoolean(); break;
				case "email":
					claimEmail(u, v.getAsString(), false);
					u.email = u.loginName = v.getAsString();
					break;
			}
		}
		return new JsonObject();
	}

	private JsonObject userSetPhoto(Call call) {
		Store.User u = me(call);
		byte[] image = call.files.get("image");
		if (image == null || image.length == 0)
			throw new Fail(400, "no image");
		u.photo = Base64.getEncoder().encodeToString(image);
		u.photoTimestamp = now();
		JsonObject r = new JsonObject();
		r.addProperty("photo_url", photoUrl(u));
		r.addProperty("photo_timestamp", u.photoTimestamp);
		return r;
	}

	/** Answers whether a verification mail went out ("sent"). */
	private JsonObject addEmail(Call call, boolean replace) {
		JsonObject r = new JsonObject();
		r.addProperty("sent", claimEmail(me(call), call.str("email"), replace));
		return r;
	}

	/** Makes the address pending for u unless u holds it already; replace drops the other pending ones. 409 when another user has it.
	 * Returns whether a verification mail goes out: for any address that is not verified yet. */
	private boolean claimEmail(Store.User u, String email, boolean replace) {
		Store.User owner = store.ownerOfEmail(email);
		if (owner != null && owner != u)
			throw new Fail(409, "email belongs to another user");
		if (replace)
			u.pendingEmails.clear();
		if (u.verifiedEmails.contains(email))
			return false;
		if (!u.pendingEmails.contains(email))
			u.pendingEmails.add(email);
		return true;
	}

	private JsonObject deleteEmail(Call call) {
		Store.User u = me(call);
		u.pendingEmails.remove(call.str("email"));
		u.verifiedEmails.remove(call.str("email"));
		return new JsonObject();
	}

	/** Sends (here: marks) a verification for an "@:" handle: the address is pending until confirmEmail. */
	private JsonObject verifyHandle(Call call) {
		me(call);
		String handle = call.str("handle");
		if (!handle.startsWith("@:"))
			throw new Fail(400, "only email handles can be verified");
		call.body.addProperty("email", handle.substring(2));
		return addEmail(call, false);
	}

	private JsonObject setChannel(Call call) {
		me(call).regId = URLDecoder.decode(call.str("reg_id"), StandardCharsets.UTF_8);
		return new JsonObject();
	}

	private JsonObject groupList(Call call) {
		Store.User u = me(call);
		JsonArray groups = new JsonArray();
		for (Store.Group g : store.groups.values())
			if (g.members.contains(u.userId))
				groups.add(groupRecord(g, u));
		JsonObject r = new JsonObject();
		r.add("groups", groups);
		r.addProperty("unread_count", unreadCount(u));
		return r;
	}

	/** Joins the caller to the group that has the access code sent (and the group_id, when one is sent), or whose
	 * invitation has it or (with no code) was claimed by the caller; the caller's invitations to it are used up. */
	private JsonObject groupJoin(Call call) {
		Store.User u = me(call);
		Store.Group group = null;
		for (Store.Group g : store.groups.values())
			if ((call.str("access_code").equals(g.accessCode) || invitation(g, u, call.str("access_code")) != null) && (call.str("group_id").isEmpty() || call.str("group_id").equals(g.groupId)))
				group = g;
		if (group == null)
			throw new Fail(404, "no group with this access code");
		Store.Invite used = invitation(group, u, call.str("access_code"));
		if (used != null)
			group.invitedAs.put(u.userId, used.handle);
		group.invited.removeIf(i -> i == used || invitee(i.handle) == u);
		JsonObject r = new JsonObject();
		r.addProperty("result", group.members.contains(u.userId) ? "already_member" : "joined");
		if (!group.members.contains(u.userId)) {
			notifyMembers(group, u, "group_join", new JsonObject());
			group.members.add(u.userId);
		}
		JsonObject details = new JsonObject();
		details.addProperty("group_id", group.groupId);
		details.addProperty("name", group.name);
		r.add("group", details);
		return r;
	}

	/** The other members of the caller's groups, each once. */
	private JsonObject userGetFriends(Call call) {
		Store.User u = me(call);
		Set<String> ids = new LinkedHashSet<>();
		for (Store.Group g : store.groups.values())
			if (g.members.contains(u.userId))
				ids.addAll(g.members);
		ids.remove(u.userId);
		JsonArray friends = new JsonArray();
		for (String id : ids)
			friends.add(person(store.users.get(id)));
		JsonObject r = new JsonObject();
		r.add("friends", friends);
		return r;
	}

	private JsonObject stockPhotos(Call call) {
		me(call);
		int n = call.integer("n", 1);
		JsonArray urls = new JsonArray();
		for (int i = 0; i < n; i++)
			urls.add(getUrl() + "/photo?stock=" + i);
		JsonObject r = new JsonObject();
		r.add("photo_urls", urls);
		return r;
	}

	/** The group name in lower case, other characters as dots, numbered when another group has it. */
	private JsonObject suggestMailNames(Call call) {
		me(call);
		String base = call.str("group_name").toLowerCase().replaceAll("[^a-z0-9]+", ".").replaceAll("^\\.|\\.$", "");
		if (base.isEmpty())
			base = "group";
		String name = base;
		for (int i = 2; mailNameTaken(name, null); i++)
			name = base + i;
		JsonArray suggestions = new JsonArray();
		suggestions.add(name);
		JsonObject r = new JsonObject();
		r.add("suggestions", suggestions);
		return r;
	}

	private boolean mailNameTaken(String mailName, Store.Group except) {
		for (Store.Group g : store.groups.values())
			if (g != except && g.mailName.equalsIgnoreCase(mailName))
				return true;
		return false;
	}

	private JsonObject groupCreate(Call call) {
		Store.User u = me(call);
		if (call.str("group_name").trim().isEmpty())
			throw new Fail(400, "group_name is required");
		Store.Group g = new Store.Group();
		g.groupId = newId();
		g.name = call.str("group_name");
		g.owner = u.userId;
		g.accessCode = newId().substring(0, 10);
		g.members.add(u.userId);
		JsonObject properties = call.body.has("group_properties") ? call.body.getAsJsonObject("group_properties") : new JsonObject();
		if (properties.has("description"))
			g.description = properties.get("description").getAsString();
		changeGroup(g, properties);
		store.groups.put(g.groupId, g);
		JsonObject r = new JsonObject();
		r.addProperty("group_id", g.groupId);
		return r;
	}

	private JsonObject groupSetIcon(Call call) {
		Store.Group g = myGroup(me(call), call);
		byte[] image = call.files.get("image");
		if (image == null || image.length == 0)
			throw new Fail(400, "no image");
		g.photo = Base64.getEncoder().encodeToString(image);
		g.photoTimestamp = now();
		return new JsonObject();
	}

	private JsonObject groupDetails(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		JsonObject r = groupRecord(g, u);
		r.addProperty("mail_domain", MAIL_DOMAIN);
		r.addProperty("pn_sound_off", g.soundOff.getOrDefault(u.userId, false) ? 1 : 0);
		r.add("members", members(g));
		JsonArray invited = new JsonArray();
		for (Store.Invite i : g.invited) {
			JsonObject item = new JsonObject();
			item.addProperty("to_handle", i.handle);
			item.addProperty("to_name", i.name);
			invited.add(item);
		}
		r.add("invited", invited);
		return r;
	}

	/** The member records of group_details and group_members. */
	private JsonArray members(Store.Group g) {
		JsonArray members = new JsonArray();
		for (String id : g.members) {
			Store.User m = store.users.get(id);
			JsonObject member = person(m);
			member.addProperty("pn_off", m.pnOff ? 1 : 0);
			member.addProperty("allow_incoming_calls", m.callsOff ? 0 : 1);
			member.addProperty("allow_incoming_text", 1);
			member.addProperty("pn_sound_off", g.soundOff.getOrDefault(id, false) ? 1 : 0);
			member.addProperty("invited_as", g.invitedAs.getOrDefault(id, ""));
			members.add(member);
		}
		return members;
	}

	private JsonObject groupMembers(Call call) {
		JsonObject r = new JsonObject();
		r.add("members", members(myGroup(me(call), call)));
		return r;
	}

	private JsonObject groupChange(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		changeGroup(g, call.body.getAsJsonObject("group_properties"));
		JsonObject content = new JsonObject();
		content.add("changes", call.body.getAsJsonObject("group_properties"));
		notifyMembers(g, u, "group_change", content);
		return new JsonObject();
	}

	/** Merges the group_properties sent; a mail name another group has is refused. */
	private void changeGroup(Store.Group g, JsonObject properties) {
		for (String key : properties.keySet()) {
			JsonElement v = properties.get(key);
			switch (key) {
				case "name": g.name = v.getAsString(); break;
				case "description": g.description = v.getAsString(); break;
				case "is_open": g.isOpen = flag(v); break;
				case "all_can_invite": g.allCanInvite = flag(v); break;
				case "suppress_noise_pns": g.suppressNoisePns = flag(v); break;
				case "block_conf_calls": g.blockConfCalls = flag(v); break;
				case "admin_ids":
					if (!g.members.contains(v.getAsJsonArray().get(0).getAsString()))
						throw new Fail(404, "no such member");
					g.owner = v.getAsJsonArray().get(0).getAsString();
					break;
				case "mail_name":
					if (mailNameTaken(v.getAsString(), g))
						throw new Fail(409, "mail name already in use");
					g.mailName = v.getAsString();
					break;
			}
		}
	}

	private JsonObject groupMemberChange(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		JsonObject properties = call.body.getAsJsonObject("properties");
		if (properties.has("pn_sound_off"))
			g.soundOff.put(u.userId, flag(properties.get("pn_sound_off")));
		return new JsonObject();
	}

	private JsonObject groupDelete(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		if (!g.owner.equals(u.userId))
			throw new Fail(403, "only the owner can delete the group");
		notifyMembers(g, u, "group_delete", new JsonObject());
		store.groups.remove(g.groupId);
		return new JsonObject();
	}

	/** The caller leaves; the next member becomes owner when the owner leaves, and the last one out deletes the group. */
	private JsonObject groupLeave(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		g.members.remove(u.userId);
		notifyMembers(g, u, "group_leave", new JsonObject());
		if (g.members.isEmpty())
			store.groups.remove(g.groupId);
		else if (g.owner.equals(u.userId)) {
			g.owner = g.members.get(0);
			JsonObject content = new JsonObject();
			content.addProperty("text", "You are now the owner of " + g.name);
			notify(g.owner, u, g, "group_owner", content);
		}
		return new JsonObject();
	}

	/** Puts a record first in the user's notifications, pinned and unread: content.type, and the group's id and
	 * name when there is a group, beside the content given; from is who caused it. Returns the record. */
	public JsonObject notify(String userId, Store.User from, Store.Group g, String type, JsonObject content) {
		JsonObject r = new JsonObject();
		r.addProperty("post_id", newId());
		r.addProperty("timestamp", System.currentTimeMillis() / 1000.0);
		r.addProperty("from_id", from.userId);
		r.addProperty("from_name", from.name);
		r.addProperty("thread_id", g != null ? g.groupId : from.userId);
		r.addProperty("thread_name", g != null ? g.name : from.name);
		r.addProperty("pinned", true);
		r.addProperty("read", false);
		content.addProperty("type", type);
		if (g != null) {
			content.addProperty("group_id", g.groupId);
			content.addProperty("group_name", g.name);
		}
		r.add("content", content);
		store.inbox.computeIfAbsent(userId, k -> new ArrayList<>()).add(0, r);
		return r;
	}

	/** The caller's records, newest first, from the record after "from", at most max_results. */
	private JsonObject postsNewest(Call call) {
		Store.User u = me(call);
		List<JsonObject> all = store.inbox.getOrDefault(u.userId, new ArrayList<>());
		int start = 0;
		for (int i = 0; i < all.size(); i++)
			if (all.get(i).get("post_id").getAsString().equals(call.str("from")))
				start = i + 1;
		int max = call.integer("max_results", 500);
		int end = Math.min(all.size(), start + max);
		JsonArray posts = new JsonArray();
		all.subList(start, end).forEach(posts::add);
		JsonObject r = new JsonObject();
		r.add("posts", posts);
		if (end < all.size())
			r.addProperty("next", all.get(end - 1).get("post_id").getAsString());
		return r;
	}

	// Members and invitations

	/** The owner removes a member other than the owner. */
	private JsonObject groupKick(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		if (!g.owner.equals(u.userId))
			throw new Fail(403, "only the owner can remove members");
		if (call.str("member_id").equals(g.owner) || !g.members.remove(call.str("member_id")))
			throw new Fail(404, "no such member");
		Store.User kicked = store.users.get(call.str("member_id"));
		notify(kicked.userId, u, g, "group_kick_me", new JsonObject());
		for (String id : g.members)
			if (!id.equals(u.userId))
				notify(id, kicked, g, "group_kick", new JsonObject());
		return new JsonObject();
	}

	/** The group of the call, when the caller may invite to it: its owner, or any member when all can invite. */
	private Store.Group inviterGroup(Store.User u, Call call) {
		Store.Group g = myGroup(u, call);
		if (!g.owner.equals(u.userId) && !g.allCanInvite)
			throw new Fail(403, "only the owner can invite");
		return g;
	}

	/** A handle as handles are compared: a phone number's digits and "+" only, other addresses without spaces. */
	private static String handleKey(String handle) {
		return handle.startsWith("#:") ? "#:" + handle.replaceAll("[^0-9+]", "") : handle.replaceAll("\\s", "").toLowerCase();
	}

	private static Store.Invite invitation(Store.Group g, String handle) {
		for (Store.Invite i : g.invited)
			if (handleKey(i.handle).equals(handleKey(handle)))
				return i;
		return null;
	}

	/** The invitation of g that has the access code, or with no code the one u claimed. */
	private static Store.Invite invitation(Store.Group g, Store.User u, String accessCode) {
		for (Store.Invite i : g.invited)
			if (accessCode.isEmpty() ? u.userId.equals(i.claimedBy) : accessCode.equals(i.accessCode))
				return i;
		return null;
	}

	/** The user a pp: or @: handle names, or null. */
	private Store.User invitee(String handle) {
		if (handle.startsWith("pp:"))
			return store.users.get(handle.substring(3));
		return handle.startsWith("@:") ? store.ownerOfEmail(handle.substring(2)) : null;
	}

	/** Invites each of invitees [{name, handle}] (again, when the handle is invited already); a user the handle
	 * names gets a group_invite record with the invitation's access code. */
	private JsonObject invite(Call call) {
		Store.User u = me(call);
		Store.Group g = inviterGroup(u, call);
		for (JsonElement e : call.body.getAsJsonArray("invitees")) {
			String handle = str(e.getAsJsonObject(), "handle");
			if (handle.indexOf(':') < 1)
				throw new Fail(400, "bad handle");
			Store.Invite i = invitation(g, handle);
			if (i == null) {
				i = new Store.Invite();
				i.handle = handle;
				i.accessCode = newId().substring(0, 10);
				i.claimCode = newId();
				g.invited.add(i);
			}
			i.name = str(e.getAsJsonObject(), "name");
			i.fromId = u.userId;
			Store.User to = invitee(handle);
			if (to != null) {
				JsonObject content = new JsonObject();
				content.addProperty("access_code", i.accessCode);
				notify(to.userId, u, g, "group_invite", content);
			}
		}
		return new JsonObject();
	}

	private JsonObject inviteRevoke(Call call) {
		Store.Group g = inviterGroup(me(call), call);
		if (!g.invited.remove(invitation(g, call.str("handle"))))
			throw new Fail(404, "no such invitation");
		return new JsonObject();
	}

	/** Claims for the caller the invitation with the code (a request carries it); the caller may then join its group
	 * with no access code. */
	private JsonObject inviteClaim(Call call) {
		Store.User u = me(call);
		String code = URLDecoder.decode(call.str("code"), StandardCharsets.UTF_8);
		for (Store.Group g : store.groups.values())
			for (Store.Invite i : g.invited)
				if (i.claimCode.equals(code)) {
					i.claimedBy = u.userId;
					JsonObject r = new JsonObject();
					r.addProperty("group_id", g.groupId);
					r.addProperty("group_name", g.name);
					r.addProperty("from_name", store.users.get(i.fromId).name);
					return r;
				}
		throw new Fail(404, "no such invitation");
	}

	/** The other users whose name holds the name sent (ignoring case; all for ""), as app users ("purple"), each
	 * with whether it is invited to or a member of the group. LinkedIn contacts are not served here. */
	private JsonObject userSearch(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		JsonArray results = new JsonArray();
		for (Store.User other : store.users.values())
			if (other != u && other.name.toLowerCase().contains(call.str("name").toLowerCase())) {
				JsonObject item = person(other);
				item.addProperty("source", "purple");
				item.addProperty("invited", invitation(g, "pp:" + other.userId) != null);
				item.addProperty("is_member", g.members.contains(other.userId));
				results.add(item);
			}
		JsonObject tokens = call.body.getAsJsonObject("auth_tokens");
		if (tokens != null && tokens.has("linkedin"))
			for (String name : linkedIn.apply(tokens.getAsJsonArray("linkedin").get(0).getAsString()))
				if (name.toLowerCase().contains(call.str("name").toLowerCase())) {
					JsonObject item = new JsonObject();
					item.addProperty("name", name);
					item.addProperty("li_id", "li-" + name.toLowerCase().replace(' ', '-'));
					item.addProperty("source", "linkedin");
					item.addProperty("invited", false);
					item.addProperty("is_member", false);
					results.add(item);
				}
		JsonObject r = new JsonObject();
		r.add("results", results);
		r.addProperty("search_message", "");
		return r;
	}

	/** A record for each member of the group but from. */
	private void notifyMembers(Store.Group g, Store.User from, String type, JsonObject content) {
		for (String id : g.members)
			if (!id.equals(from.userId))
				notify(id, from, g, type, content.deepCopy());
	}

	/** The caller's records of the post_ids sent are no longer pinned, and read. */
	private JsonObject postsUnpin(Call call) {
		Store.User u = me(call);
		Set<String> ids = new LinkedHashSet<>();
		call.body.getAsJsonArray("post_ids").forEach(id -> ids.add(id.getAsString()));
		for (JsonObject r : store.inbox.getOrDefault(u.userId, new ArrayList<>()))
			if (ids.contains(r.get("post_id").getAsString())) {
				r.addProperty("pinned", false);
				r.addProperty("read", true);
			}
		return new JsonObject();
	}

	/** Who is in the group's conference call now. */
	private JsonObject confCallInfo(Call call) {
		Store.Group g = myGroup(me(call), call);
		JsonArray participants = new JsonArray();
		for (String id : g.callParticipants)
			participants.add(person(store.users.get(id)));
		JsonObject r = new JsonObject();
		r.add("participants", participants);
		return r;
	}

	/** The names of the LinkedIn connections of the member an access token was given to, as LinkedIn tells them. */
	private Function<String, List<String>> linkedIn = token -> new ArrayList<>();

	/** Where the server asks LinkedIn for a member's connections (a test's LinkedIn stand-in). */
	public synchronized void setLinkedIn(Function<String, List<String>> connections) {
		linkedIn = connections;
	}

	// Posts and documents

	/** The posts of u's groups not read yet by u, as the app's notification count. */
	private int unreadCount(Store.User u) {
		int n = 0;
		for (Store.Group g : store.groups.values())
			if (g.members.contains(u.userId))
				n += g.unread.getOrDefault(u.userId, 0);
		return n;
	}

	/** A post is seen by its group's members, or by its sender and its recipient. */
	private boolean sees(Store.User u, Store.Post p) {
		Store.Group g = store.groups.get(p.toId);
		return g != null ? g.members.contains(u.userId) : p.fromId.equals(u.userId) || p.toId.equals(u.userId);
	}

	/** The thread of the post as u sees it: its group, or the other user of a one-on-one thread. */
	private static String threadOf(Store.Post p, Store.User u) {
		return p.toId.equals(u.userId) ? p.fromId : p.toId;
	}

	private Store.Post myPost(Store.User u, String postId) {
		for (Store.Post p : store.posts)
			if (p.postId.equals(postId) && sees(u, p))
				return p;
		throw new Fail(404, "no such post");
	}

	/** The post as u reads it. */
	private JsonObject postRecord(Store.Post p, Store.User u) {
		String thread = threadOf(p, u);
		Store.Group g = store.groups.get(thread);
		JsonObject r = new JsonObject();
		r.addProperty("post_id", p.postId);
		r.addProperty("thread_id", thread);
		r.addProperty("thread_name", g != null ? g.name : store.users.get(thread).name);
		r.addProperty("from_id", p.fromId);
		r.addProperty("from_name", store.users.get(p.fromId).name);
		r.addProperty("timestamp", p.timestamp);
		r.add("content", p.content);
		return r;
	}

	/** Stores the post once per cpid (a repeat gets the first reply again); each attachment becomes a document,
	 * and one with no link or body gets an upload_url for its bytes. The other members' unread counts go up. */
	private JsonObject postSend(Call call) {
		Store.User u = me(call);
		for (Store.Post p : store.posts)
			if (!call.str("cpid").isEmpty() && p.cpid.equals(call.str("cpid")) && p.fromId.equals(u.userId))
				return p.reply;
		String to = call.str("to_id");
		Store.Group g = store.groups.get(to);
		if (g == null ? !store.users.containsKey(to) : !g.members.contains(u.userId))
			throw new Fail(404, "no such group or user");
		Store.Post p = new Store.Post();
		p.postId = newId();
		p.cpid = call.str("cpid");
		p.fromId = u.userId;
		p.toId = to;
		double last = store.posts.isEmpty() ? 0 : store.posts.get(store.posts.size() - 1).timestamp;
		p.timestamp = Math.max(System.currentTimeMillis() / 1000.0, last + 0.001);
		p.content = call.body.has("content") ? call.body.getAsJsonObject("content") : new JsonObject();
		p.content.addProperty("type", g != null ? "wall_post" : "message");
		if (g != null) {
			p.content.addProperty("group_id", g.groupId);
			p.content.addProperty("group_name", g.name);
		}
		JsonObject action = p.content.has("action") ? p.content.getAsJsonObject("action") : null;
		if (action != null && !(action.get("responses") instanceof JsonObject))
			action.add("responses", new JsonObject());
		JsonArray attachments = new JsonArray();
		for (JsonElement e : p.content.has("attachments") ? p.content.getAsJsonArray("attachments") : new JsonArray()) {
			Store.Doc d = new Store.Doc();
			d.docId = newId();
			d.uploaderId = u.userId;
			d.post = p;
			d.attachment = e.getAsJsonObject();
			if (d.attachment.has("body"))
				d.data = Base64.getMimeDecoder().decode(d.attachment.remove("body").getAsString());
			boolean upload = d.data == null && !d.attachment.has("link_url") && !d.attachment.has("body_url");
			d.attachment.addProperty("doc_id", d.docId);
			if (d.attachment.has("body_url"))
				d.attachment.add("download_url", d.attachment.get("body_url"));
			else if (!d.attachment.has("link_url"))
				d.attachment.addProperty("download_url", getUrl() + "/doc_download?doc_id=" + d.docId);
			d.attachment.addProperty("completed", !upload);
			store.docs.put(d.docId, d);
			JsonObject a = new JsonObject();
			a.addProperty("doc_id", d.docId);
			a.addProperty("mime_type", str(d.attachment, "mime_type"));
			if (upload)
				a.addProperty("upload_url", getUrl() + "/doc_upload?doc_id=" + d.docId);
			attachments.add(a);
		}
		store.posts.add(p);
		if (g != null)
			for (String id : g.members)
				if (!id.equals(u.userId))
					g.unread.merge(id, 1, Integer::sum);
		if (g != null)
			notifyMembers(g, u, "wall_post", p.content);
		else
			notify(to, u, null, "message", p.content.deepCopy());
		p.reply = new JsonObject();
		p.reply.addProperty("post_id", p.postId);
		p.reply.add("attachments", attachments);
		return p.reply;
	}

	/** The thread's posts in time order: the newest max_results, or those at or before start (backward), at or
	 * after it (forward), or around it (both). next is a post id when there are more that way. */
	private JsonObject postsRead(Call call) {
		Store.User u = me(call);
		String thread = call.str("thread_id");
		Store.Group g = store.groups.get(thread);
		if (g == null ? !store.users.containsKey(thread) : !g.members.contains(u.userId))
			throw new Fail(404, "no such thread");
		List<Store.Post> posts = new ArrayList<>();
		for (Store.Post p : store.posts)
			if (sees(u, p) && threadOf(p, u).equals(thread))
				posts.add(p);
		boolean forward = call.str("direction").equals("forward"), both = call.str("direction").equals("both");
		int max = call.integer("max_results", 20);
		double start = call.body.has("start") ? call.body.get("start").getAsDouble() : forward ? 0 : Double.MAX_VALUE;
		int older = 0, notNewer = 0;
		for (Store.Post p : posts) {
			older += p.timestamp < start ? 1 : 0;
			notNewer += p.timestamp <= start ? 1 : 0;
		}
		int from = forward ? older : Math.max(0, both ? older - max / 2 : notNewer - max);
		int to = forward || both ? Math.min(posts.size(), from + max) : notNewer;
		JsonArray read = new JsonArray();
		for (Store.Post p : posts.subList(from, to))
			read.add(postRecord(p, u));
		if (g != null && call.body.has("mark_read") && flag(call.body.get("mark_read")))
			g.unread.put(u.userId, 0);
		JsonObject r = new JsonObject();
		r.add("posts", read);
		r.addProperty("next", forward && to < posts.size() ? posts.get(to - 1).postId : !forward && from > 0 ? posts.get(from).postId : "");
		r.addProperty("unread_count", unreadCount(u));
		return r;
	}

	/** The caller's answer to a poll or event: responses[caller] = {yes, no}. */
	private JsonObject actionResponse(Call call) {
		Store.User u = me(call);
		Store.Post p = myPost(u, call.str("post_id"));
		if (!p.content.has("action"))
			throw new Fail(400, "the post asks for no response");
		JsonObject response = call.body.getAsJsonObject("response");
		JsonObject answer = new JsonObject();
		answer.addProperty("yes", response.has("yes") && flag(response.get("yes")));
		answer.addProperty("no", response.has("no") && flag(response.get("no")));
		p.content.getAsJsonObject("action").getAsJsonObject("responses").add(u.userId, answer);
		return new JsonObject();
	}

	/** Deletes posts of the caller, or of the caller's group when the caller owns it, with their documents. */
	private JsonObject postsDelete(Call call) {
		Store.User u = me(call);
		for (JsonElement id : call.body.getAsJsonArray("post_ids")) {
			Store.Post p = myPost(u, id.getAsString());
			Store.Group g = store.groups.get(p.toId);
			if (!p.fromId.equals(u.userId) && (g == null || !g.owner.equals(u.userId)))
				throw new Fail(403, "only the sender or the group owner can delete a post");
			store.posts.remove(p);
			store.docs.values().removeIf(d -> d.post == p);
		}
		return new JsonObject();
	}

	/** The group's posts whose text holds every word sent (ignoring case), newest first. */
	private JsonObject postsSearch(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		int max = call.integer("max_results", 200);
		JsonArray found = new JsonArray();
		for (int i = store.posts.size() - 1; i >= 0 && found.size() < max; i--) {
			Store.Post p = store.posts.get(i);
			String text = str(p.content, "text").toLowerCase();
			if (p.toId.equals(g.groupId) && Arrays.stream(call.str("words").toLowerCase().split("\\s+")).allMatch(text::contains))
				found.add(postRecord(p, u));
		}
		JsonObject r = new JsonObject();
		r.add("posts", found);
		return r;
	}

	/** The document of the call's doc_id, when the caller sees its post. */
	private Store.Doc myDoc(Store.User u, Call call) {
		Store.Doc d = store.docs.get(call.str("doc_id"));
		if (d == null || !sees(u, d.post))
			throw new Fail(404, "no such document");
		return d;
	}

	private JsonObject docGetInfo(Call call) {
		Store.Doc d = myDoc(me(call), call);
		JsonObject r = new JsonObject();
		for (String key : new String[] {"doc_id", "name", "mime_type", "link_url", "download_url"})
			r.addProperty(key, str(d.attachment, key));
		return r;
	}

	/** The document's record; link_url is where it downloads from (its web link, when it is one). */
	private JsonObject docDetails(Call call) {
		Store.Doc d = myDoc(me(call), call);
		JsonObject r = docGetInfo(call);
		if (r.get("link_url").getAsString().isEmpty())
			r.add("link_url", r.get("download_url"));
		r.addProperty("uploader_id", d.uploaderId);
		r.addProperty("uploader_name", store.users.get(d.uploaderId).name);
		r.addProperty("annotation", str(d.attachment, "annotation"));
		r.addProperty("important", d.important ? 1 : 0);
		r.addProperty("time_stamp", d.post.timestamp);
		r.addProperty("group_id", store.groups.containsKey(d.post.toId) ? d.post.toId : "");
		r.addProperty("size", d.data == null ? 0 : d.data.length);
		return r;
	}

	// Events and shared files

	/** The event info of an event post, null for other posts. */
	private static JsonObject eventInfo(Store.Post p) {
		JsonObject action = p.content.has("action") ? p.content.getAsJsonObject("action") : null;
		return action != null && str(action, "type").equals("event") ? action.getAsJsonObject("event_info") : null;
	}

	/** The group's events that have not ended, cancelled ones too (marked cancelled:1), at most max_results. */
	private JsonObject postsEventsList(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		int max = call.integer("max_results", 200);
		JsonArray events = new JsonArray();
		for (Store.Post p : store.posts) {
			JsonObject info = eventInfo(p);
			if (p.toId.equals(g.groupId) && info != null && info.get("ends").getAsLong() >= now() && events.size() < max)
				events.add(postRecord(p, u));
		}
		JsonObject r = new JsonObject();
		r.add("posts", events);
		return r;
	}

	/** The author cancels the event; the other members get an event_cancel record with its subject and description. */
	private JsonObject postsEventCancel(Call call) {
		Store.User u = me(call);
		Store.Post p = myPost(u, call.str("post_id"));
		JsonObject info = eventInfo(p);
		if (info == null)
			throw new Fail(400, "the post is not an event");
		if (!p.fromId.equals(u.userId))
			throw new Fail(403, "only the author can cancel the event");
		info.addProperty("cancelled", 1);
		Store.Group g = store.groups.get(p.toId);
		JsonObject content = new JsonObject();
		content.addProperty("subject", str(info, "subject"));
		content.addProperty("description", str(info, "description"));
		notifyMembers(g, u, "event_cancel", content);
		return new JsonObject();
	}

	/** The documents of the group's posts, newest first; with important_only, the pinned ones. */
	private JsonObject docList(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		boolean importantOnly = call.body.has("important_only") && flag(call.body.get("important_only"));
		List<Store.Doc> docs = new ArrayList<>(store.docs.values());
		JsonArray documents = new JsonArray();
		for (int i = docs.size() - 1; i >= 0; i--) {
			Store.Doc d = docs.get(i);
			if (!d.post.toId.equals(g.groupId) || importantOnly && !d.important)
				continue;
			JsonObject doc = new JsonObject();
			doc.addProperty("doc_id", d.docId);
			doc.addProperty("name", str(d.attachment, "name"));
			doc.addProperty("uploader_name", store.users.get(d.uploaderId).name);
			doc.addProperty("timestamp", (long) d.post.timestamp);
			doc.addProperty("important", d.important);
			doc.addProperty("link_url", str(d.attachment, "link_url"));
			documents.add(doc);
		}
		JsonObject r = new JsonObject();
		r.add("documents", documents);
		return r;
	}

	/** Pins (important:true) or unpins a document of the caller's groups. */
	private JsonObject docChange(Call call) {
		Store.Doc d = myDoc(me(call), call);
		d.important = flag(call.body.get("important"));
		return new JsonObject();
	}

	private JsonObject logUpload(Call call) {
		logUploads.add(call.text);
		return new JsonObject();
	}

	private JsonObject c2callGetPassword(Call call) {
		Store.User u = me(call);
		if (u.c2callPassword == null)
			u.c2callPassword = newId().substring(0, 12);
		JsonObject r = new JsonObject();
		r.addProperty("password", u.c2callPassword);
		return r;
	}

	private JsonObject c2callSetId(Call call) {
		me(call).c2callId = call.str("c2call_id");
		return new JsonObject();
	}

	private JsonObject c2callGroupSetId(Call call) {
		myGroup(me(call), call).c2callGroupId = call.str("c2call_group_id");
		return new JsonObject();
	}

	// Tasks

	/** The task of the call's task_id, when the caller is a member of its group. */
	private Store.Task myTask(Store.User u, Call call) {
		Store.Task t = store.tasks.get(call.str("task_id"));
		Store.Group g = t == null ? null : store.groups.get(t.groupId);
		if (g == null || !g.members.contains(u.userId))
			throw new Fail(404, "no such task");
		return t;
	}

	private JsonObject taskRecord(Store.Task t) {
		JsonObject r = new JsonObject();
		r.addProperty("task_id", t.taskId);
		r.addProperty("group_id", t.groupId);
		r.addProperty("status", t.status);
		r.addProperty("subject", t.subject);
		r.addProperty("description", t.description);
		r.add("doers", t.doers);
		r.addProperty("due_time", t.dueTime);
		r.addProperty("creator_id", t.creatorId);
		r.addProperty("creator_name", store.users.get(t.creatorId).name);
		return r;
	}

	/** Merges the keys sent in task_info (a due_time of 0 clears the due date); true when anything changed. */
	private static boolean changeTask(Store.Task t, JsonObject info) {
		if ((info.has("subject") ? info.get("subject").getAsString() : t.subject).trim().isEmpty())
			throw new Fail(400, "subject is required");
		String before = t.status + t.subject + t.description + t.doers + t.dueTime;
		for (String key : info.keySet()) {
			JsonElement v = info.get(key);
			switch (key) {
				case "status": t.status = v.getAsString(); break;
				case "subject": t.subject = v.getAsString(); break;
				case "description": t.description = v.getAsString(); break;
				case "doers": t.doers = v.getAsJsonArray(); break;
				case "due_time": t.dueTime = v.getAsLong(); break;
			}
		}
		return !before.equals(t.status + t.subject + t.description + t.doers + t.dueTime);
	}

	/** The group's tasks by status (of the statuses sent, or all): my_tasks those the caller is a doer of, others_tasks the rest. */
	private JsonObject taskList(Call call) {
		Store.User u = me(call);
		Store.Group g = myGroup(u, call);
		JsonArray statuses = call.body.has("statuses") ? call.body.getAsJsonArray("statuses") : new JsonArray();
		JsonObject r = new JsonObject();
		for (String list : new String[] {"my_tasks", "others_tasks"}) {
			JsonObject byStatus = new JsonObject();
			for (String status : new String[] {"assigned", "in_progress", "complete"})
				byStatus.add(status, new JsonArray());
			r.add(list, byStatus);
		}
		for (Store.Task t : store.tasks.values()) {
			if (!t.groupId.equals(g.groupId) || statuses.size() > 0 && !statuses.contains(new JsonPrimitive(t.status)))
				continue;
			boolean mine = false;
			for (JsonElement d : t.doers != null ? t.doers : new JsonArray())
				mine |= str(d.getAsJsonObject(), "user_id").equals(u.userId);
			JsonObject byStatus = r.getAsJsonObject(mine ? "my_tasks" : "others_tasks");
			if (!byStatus.has(t.status))
				byStatus.add(t.status, new JsonArray());
			byStatus.getAsJsonArray(t.status).add(taskRecord(t));
		}
		return r;
	}

	private JsonObject taskCreate(Call call) {
		Store.User u = me(call);
		Store.Task t = new Store.Task();
		t.taskId = newId();
		t.groupId = myGroup(u, call).groupId;
		t.creatorId = u.userId;
		changeTask(t, call.body.has("task_info") ? call.body.getAsJsonObject("task_info") : new JsonObject());
		store.tasks.put(t.taskId, t);
		JsonObject r = new JsonObject();
		r.add("task", taskRecord(t));
		return r;
	}

	private JsonObject taskChange(Call call) {
		Store.Task t = myTask(me(call), call);
		JsonObject r = new JsonObject();
		r.addProperty("changed", changeTask(t, call.body.getAsJsonObject("task_info")));
		r.add("task", taskRecord(t));
		return r;
	}

	/** Only the task's creator deletes it. */
	private JsonObject taskDelete(Call call) {
		Store.User u = me(call);
		Store.Task t = myTask(u, call);
		if (!t.creatorId.equals(u.userId))
			throw new Fail(403, "only the creator can delete a task");
		store.tasks.remove(t.taskId);
		return new JsonObject();
	}

	private JsonObject taskInfo(Call call) {
		return taskRecord(myTask(me(call), call));
	}
}
