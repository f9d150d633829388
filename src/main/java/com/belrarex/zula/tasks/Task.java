/*
 * Holds one task's group, text, progress, doers, creator and due time as a serializable value
 * object. The nested UserSpec holds a user's id and name, and Progress lists the states that
 * JsonConverters maps to status tokens.
 */
package com.belrarex.zula.tasks;

import java.io.Serializable;

public class Task implements Serializable{
	private String groupId = null;
	private String title = null;
	private String description = null;
	/**
	 * Only the no-argument constructor keeps this default. The full constructor stores whatever it
	 * is given, including null.
	 */
	private Progress progress = Progress.NotAvailable;
	private UserSpec[] doers = null;
	private UserSpec from = null;
	private Long due = null;
	public static final Long ASAP_DATE = (long) 0;

	public Task() {

	}
	public Task(String groupId, String title, String description, UserSpec[] doers, Long due, Progress progress, UserSpec from) {
		this.groupId = groupId;
		this.title = title;
		this.description = description;
		this.progress = progress;
		this.doers = doers;
		this.from = from;
		this.due = due;
	}

	/**
	 * Unboxes to a primitive, so an unset due time reads as ASAP_DATE (0) and callers cannot tell
	 * it apart from an explicit 0.
	 */
	public long getDue() {
		return due == null ? ASAP_DATE : due;
	}

	public void setDue(Long due) {
		this.due = due;
	}
	public String getTitle() {

		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Progress getProgress() {
		return progress;
	}

	public void setProgress(Progress progress) {
		this.progress = progress;
	}

	/**
	 * Returns the stored array itself, so changes to its elements show in this task.
	 */
	public UserSpec[] getDoers() {
		return doers;
	}

	public void setDoers(UserSpec[] doers) {
		this.doers = doers;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public UserSpec getFrom() {
		return from;
	}

	public void setFrom(UserSpec from) {
		this.from = from;
	}

	public enum Progress {
		Assigned, Declined,
		InProgress,Completed,
		NotAvailable
	}
	public static class UserSpec implements Serializable {

		public String userId;
		public String name;

		public UserSpec(String userId, String name) {
			this.userId = userId;
			this.name = name;
		}
		/**
		 * other must be non-null. Both fields are copied by reference.
		 */
		public UserSpec(UserSpec other) {
			userId = other.userId;
			name = other.name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getUserId() {
			return userId;
		}

		public String getName() {
			return name;
		}
	}
}
