/* Stand-in for the app's backend server, which no registry serves: the records it keeps. Users and sessions
 * are saved to the data file; the rest lives in memory. */
package com.belrarex.zula.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public Map<String, User> users = new LinkedHashMap<>();
	public Map<String, Session> sessions = new LinkedHashMap<>();
	/** Groups and each user's notification records (newest first) are not kept across a restart. */
	public transient Map<String, Group> groups = new LinkedHashMap<>();
	public transient Map<String, List<JsonObject>> inbox = new LinkedHashMap<>();
	/** Posts of all threads (oldest first) and the documents of their attachments: not kept either. */
	public transient List<Post> posts = new ArrayList<>();
	public transient Map<String, Doc> docs = new LinkedHashMap<>();
	/** The groups' tasks: not kept either. */
	public transient Map<String, Task> tasks = new LinkedHashMap<>();

	public static class User {
		public String userId, loginName, password, token, name, email;
		public String company = "", title = "", aboutMe = "";
		public List<String> pendingEmails = new ArrayList<>(), verifiedEmails = new ArrayList<>();
		public boolean pnOff, callsOff;
		public String photo; // base64 JPEG
		public long photoTimestamp, lastActivity;
		public String c2callId, c2callPassword, regId;
	}

	public static class Session {
		public String token, userId, udid;
		public long started;
	}

	public static class Group {
		public String groupId, name, description = "", owner;
		public String accessCode, mailName = "";
		public List<String> members = new ArrayList<>();
		public String photo; // base64 JPEG
		public long photoTimestamp;
		public boolean isOpen, allCanInvite, suppressNoisePns, blockConfCalls;
		/** Per member: posts not read yet, and whether post sounds are off. */
		public Map<String, Integer> unread = new LinkedHashMap<>();
		public Map<String, Boolean> soundOff = new LinkedHashMap<>();
		/** The members in the group's conference call. */
		public List<String> callParticipants = new ArrayList<>();
		/** Invitations not yet revoked or used, and the handle each member was invited by. */
		public List<Invite> invited = new ArrayList<>();
		public Map<String, String> invitedAs = new LinkedHashMap<>();
		/** The group's VoIP group (c2call_group_set_id). */
		public String c2callGroupId;
	}

	/** An invitation: its handle (pp:<user_id>, @:<email>, #:<phone> or li:<id>) and name, who sent it, the access
	 * code it joins with, the code a request (as a Facebook request) claims it by, and who claimed it. */
	public static class Invite {
		public String handle, name, fromId, accessCode, claimCode, claimedBy;
	}

	/** A post to a group, or to a user (their one-on-one thread); the sender's cpid and the reply post_send gave. */
	public static class Post {
		public String postId, cpid, fromId, toId;
		public double timestamp;
		public JsonObject content, reply;
	}

	/** The document of an attachment: the attachment in its post's content, the bytes once uploaded, and whether
	 * it is pinned in the group's shared files. */
	public static class Doc {
		public String docId, uploaderId;
		public boolean important;
		public Post post;
		public JsonObject attachment;
		public byte[] data;
	}

	/** A group's task; due time in seconds, 0 for none; doers as the app sends them ([{user_id, name}]), null when none were sent. */
	public static class Task {
		public String taskId, groupId, creatorId, status = "assigned", subject = "", description = "";
		public JsonArray doers;
		public long dueTime;
	}

	public static Store load(File file) throws IOException {
		if (file == null || !file.exists())
			return new Store();
		return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Store.class);
	}

	public void save(File file) throws IOException {
		if (file != null)
			Files.write(file.toPath(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
	}

	public User userByLogin(String loginName) {
		for (User u : users.values())
			if (u.loginName.equalsIgnoreCase(loginName))
				return u;
		return null;
	}

	public User userByToken(String token) {
		for (User u : users.values())
			if (u.token.equals(token))
				return u;
		return null;
	}

	/** The user whose login, pending or verified addresses include email. */
	public User ownerOfEmail(String email) {
		for (User u : users.values())
			if (u.loginName.equalsIgnoreCase(email) || u.pendingEmails.contains(email) || u.verifiedEmails.contains(email))
				return u;
		return null;
	}
}
