/* Stand-in for Google's user-info service (https://www.googleapis.com/oauth2/v1/userinfo), which can't be reached
 * here: a loopback server that answers for the tokens the sign-in stand-in issues ("google:" + account), and a
 * Robolectric shadow that sends the app's requests for www.googleapis.com to it. A test that uses it runs with
 * @Config(instrumentedPackages = "org.apache.http.impl.client", shadows = GoogleApisStandIn.Routing.class). */
package com.belrarex.zula.server;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.gson.JsonObject;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class GoogleApisStandIn {

	private static volatile HttpHost address;
	private final HttpServer http;

	public GoogleApisStandIn() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/oauth2/v1/userinfo", this::userInfo);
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
		byte[] body = r.toString().getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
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
}
