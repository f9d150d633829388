/* Stand-in for LinkedIn's OAuth 1.0a sign-in service (api.linkedin.com/uas/oauth/...), which can't be reached here:
 * a loopback server that issues request and access tokens, what the user's "allow" on the authorize page gives
 * (approve), the signed-in member's connections (which the app's server asks for), and a Robolectric shadow that points linkedin-j's OAuth service at it. A test that uses it runs with
 * @Config(instrumentedPackages = "com.google.code.linkedinapi.client.oauth", shadows = LinkedInStandIn.Routing.class). */
package com.belrarex.zula.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkedInStandIn {

	private static volatile String base;
	private final HttpServer http;
	private final AtomicInteger next = new AtomicInteger();
	/** Request tokens the user allowed on the authorize page, with the verifier given for each. */
	private final Map<String, String> verifiers = new ConcurrentHashMap<>();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final List<String> connections = new CopyOnWriteArrayList<>();

	public LinkedInStandIn() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/uas/oauth/requestToken", ex -> reply(ex, 200, token("rt")));
		http.createContext("/uas/oauth/accessToken", this::accessToken);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		base = null;
		http.stop(0);
	}

	/** The user allows the app in on the authorize page: the address the page sends the browser on to. */
	public String approve(String authorizeUrl) {
		String requestToken = URI.create(authorizeUrl).getQuery().replaceFirst("^.*oauth_token=([^&]*).*$", "$1");
		verifiers.put(requestToken, "v-" + requestToken);
		return "x-oauthflow-linkedin://zulaLinkedInCallback?oauth_token=" + requestToken + "&oauth_verifier=v-" + requestToken;
	}

	/** Someone the signed-in member is connected to on LinkedIn. */
	public void addConnection(String name) {
		connections.add(name);
	}

	/** The names of the member's connections, for an access token the stand-in issued; none for another. */
	public List<String> connectionsOf(String accessToken) {
		return accessTokens.contains(accessToken) ? connections : new ArrayList<>();
	}

	private String token(String kind) {
		int n = next.incrementAndGet();
		return "oauth_token=" + kind + "-" + n + "&oauth_token_secret=" + kind + "s-" + n
				+ "&oauth_callback_confirmed=true&oauth_expires_in=5184000";
	}

	/** An access token for an allowed request token, given with its verifier (OAuth's Authorization header). */
	private void accessToken(HttpExchange ex) throws IOException {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		Matcher token = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth);
		Matcher verifier = Pattern.compile("oauth_verifier=\"([^\"]*)\"").matcher(auth);
		if (token.find() && verifier.find() && verifier.group(1).equals(verifiers.remove(token.group(1)))) {
			String reply = token("at");
			accessTokens.add(reply.replaceFirst("^oauth_token=([^&]*).*$", "$1"));
			reply(ex, 200, reply);
		}
		else
			reply(ex, 401, "oauth_problem=permission_denied");
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		StandInServer.send(ex, code, "application/x-www-form-urlencoded", text.getBytes(StandardCharsets.UTF_8));
	}

	/** linkedin-j's OAuth service (OAuth 1.0a, as LinkedIn's) talks to the stand-in's endpoints. */
	@Implements(className = "com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceImpl", isInAndroidSdk = false)
	public static class Routing {
		@Implementation
		protected OAuthProvider getOAuthProvider() {
			DefaultOAuthProvider provider = new DefaultOAuthProvider(base + "/uas/oauth/requestToken",
					base + "/uas/oauth/accessToken", base + "/uas/oauth/authorize");
			provider.setOAuth10a(true);
			return provider;
		}
	}
}
