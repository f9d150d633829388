/*
 * Groups a task list reply into tasks addressed to the user and other tasks, each split by
 * progress into maps keyed by task id.
 */
package com.belrarex.zula.tasks;

import java.util.HashMap;
import java.util.Map;

public class TaskListing {

	public TaskListCategory incoming;
	public TaskListCategory other;

	/**
	 * Needs both incoming and other to be set. On a repeated id the later map wins, so
	 * other.complete overrides the rest.
	 */
	public Map<String,Task> makeSingleMap() {
		HashMap<String,Task> res = new HashMap<>();
		res.putAll(incoming.assigned);
		res.putAll(incoming.inProgress);
		res.putAll(incoming.complete);
		res.putAll(other.assigned);
		res.putAll(other.inProgress);
		res.putAll(other.complete);
		return res;
	}

	public static class TaskListCategory {
		public HashMap<String, Task> assigned = new HashMap<>();
		public HashMap<String, Task> inProgress = new HashMap<>();
		public HashMap<String, Task> complete = new HashMap<>();
	}
}
