/* Stand-in for Google's user-info service (https://www.googleapis.com/oauth2/v1/userinfo) and Drive's REST API
 * (https://www.googleapis.com/drive/v2/files), which can't be reached here: a loopback server that answers for the
 * tokens the sign-in stand-in issues ("google:" + account), and Robolectric shadows that send the app's requests for
 * www.googleapis.com to it. A test that uses it runs with @Config(instrumentedPackages = "org.apache.http.impl.client",
 * shadows = GoogleApisStandIn.Routing.class), or, for Drive's client, with instrumentedPackages =
 * "com.google.api.client.http.javanet" and shadows = GoogleApisStandIn.JavaNetRouting.class. */
package com.belrarex.zula.server;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class GoogleApisStandIn {

	private static volatile HttpHost address;
	private final HttpServer http;

	public GoogleApisStandIn() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/oauth2/v1/userinfo", this::userInfo);
		http.createContext("/drive/v2/files/", this::driveFile);
		http.start();
		address = new HttpHost("127.0.0.1", http.getAddress().getPort(), "http");
	}

	public void stop() {
		address = null;
		http.stop(0);
	}

	/** The account's id, its name (the address before the @) and its photo's address, for a token issued to it. */
	private void userInfo(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String token = query == null ? "" : URLDecoder.decode(query.replaceFirst("^.*access_token=", ""), StandardCharsets.UTF_8);
		JsonObject r = new JsonObject();
		int code = 401;
		if (token.startsWith("google:") && token.contains("@")) {
			String account = token.substring("google:".length());
			r.addProperty("id", "g-" + account);
			r.addProperty("name", account.substring(0, account.indexOf('@')));
			r.addProperty("picture", address.toURI() + "/photo/" + account);
			code = 200;
		} else {
			r.addProperty("error", "invalid_token");
		}
		reply(ex, code, r);
	}

	private static void reply(HttpExchange ex, int code, JsonObject r) throws IOException {
		StandInServer.send(ex, code, "application/json; charset=UTF-8", r.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A file in a user's Drive, and the permissions it has been shared with. */
	public static class DriveFile {
		public final String owner, id, title, mimeType;
		public final List<JsonObject> permissions = new ArrayList<>();

		DriveFile(String owner, String id, String title, String mimeType) {
			this.owner = owner;
			this.id = id;
			this.title = title;
			this.mimeType = mimeType;
		}
	}

	private final Map<String, DriveFile> drive = new ConcurrentHashMap<>();

	/** What the user has uploaded to their Drive. */
	public DriveFile putDriveFile(String account, String id, String title, String mimeType) {
		DriveFile file = new DriveFile(account, id, title, mimeType);
		drive.put(id, file);
		return file;
	}

	/** files.get and permissions.insert of Drive v2, for the owner's token: Google's own documents have a PDF
	 * export link, other files a download link. Another user's or an unknown file is not found. */
	private void driveFile(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String[] path = ex.getRequestURI().getPath().substring("/drive/v2/files/".length()).split("/");
		DriveFile file = drive.get(path[0]);
		JsonObject r = new JsonObject();
		int code = 200;
		if (auth == null || !auth.startsWith("Bearer google:")) {
			code = 401;
		} else if (file == null || !auth.equals("Bearer google:" + file.owner)) {
			code = 404;
		} else if (path.length > 1 && path[1].equals("permissions") && ex.getRequestMethod().equals("POST")) {
			InputStream in = ex.getRequestBody();
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
				in = new GZIPInputStream(in);
			r = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			r.addProperty("id", "anyoneWithLink");
			synchronized (file.permissions) {
				file.permissions.add(r);
			}
		} else {
			r.addProperty("id", file.id);
			r.addProperty("title", file.title);
			r.addProperty("mimeType", file.mimeType);
			r.addProperty("shared", !file.permissions.isEmpty());
			if (file.mimeType.startsWith("application/vnd.google-apps.")) {
				JsonObject exports = new JsonObject();
				exports.addProperty("application/pdf", "https://docs.google.com/feeds/download/documents/export/Export?id="
						+ file.id + "&exportFormat=pdf");
				r.add("exportLinks", exports);
			} else {
				r.addProperty("webContentLink", "https://drive.google.com/uc?id=" + file.id + "&export=download");
			}
		}
		if (code != 200) {
			JsonObject error = new JsonObject();
			error.addProperty("code", code);
			error.addProperty("message", code == 401 ? "Invalid Credentials" : "File not found: " + path[0]);
			r.add("error", error);
		}
		reply(ex, code, r);
	}

	/** Sends requests for www.googleapis.com to the stand-in, and all others where they go. */
	@Implements(className = "org.apache.http.impl.client.AbstractHttpClient", isInAndroidSdk = false)
	public static class Routing {
		@RealObject
		private Object client;

		@Implementation
		protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
			HttpHost to = address;
			if (to != null && target != null && "www.googleapis.com".equals(target.getHostName()))
				target = to;
			return reflector(Client.class, client).doExecute(target, request, context);
		}
	}

	@ForType(className = "org.apache.http.impl.client.AbstractHttpClient")
	interface Client {
		@Direct
		CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context);
	}

	/** Sends the java.net requests of Google's HTTP client for www.googleapis.com to the stand-in, and all others
	 * where they go. */
	@Implements(className = "com.google.api.client.http.javanet.DefaultConnectionFactory", isInAndroidSdk = false)
	public static class JavaNetRouting {
		@RealObject
		private Object factory;

		@Implementation
		protected HttpURLConnection openConnection(URL url) throws IOException {
			HttpHost to = address;
			if (to != null && "www.googleapis.com".equals(url.getHost()))
				url = new URL(to.getSchemeName(), to.getHostName(), to.getPort(), url.getFile());
			return reflector(ConnectionFactory.class, factory).openConnection(url);
		}
	}

	@ForType(className = "com.google.api.client.http.javanet.DefaultConnectionFactory")
	interface ConnectionFactory {
		@Direct
		HttpURLConnection openConnection(URL url);
	}
}
