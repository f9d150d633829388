/*
 * Converts tasks between Task objects and the server's JSON, and maps each Task.Progress value to
 * a fixed string token. The token table is static and is filled by the first constructor call, so
 * tokenFor and parseProgress work from any instance. A transport instance scales due times up by
 * 1000 when reading and down by 1000 when writing, while other instances pass them through
 * unchanged. TaskTransport builds requests with taskToJson and doersToJson and reads replies with
 * jsonToTask and parseTaskListCategory.
 */
package com.belrarex.zula.tasks;

import android.util.Pair;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverters {
	static final String TASK_INFO_TAG = "task_info";
	static final String SUBJECT_TAG = "subject";
	static final String DESCRIPTION_TAG = "description";
	static final String STATUS_TAG = "status";
	static final String TASK_TAG = "task";
	static final String DOERS_TAG = "doers";
	static final String DOER_ID_TAG = "user_id";
	static final String DOER_NAME_TAG = "name";
	static final String CREATOR_ID_TAG = "creator_id";
	static final String CREATOR_NAME_TAG = "creator_name";
	static final String STATUS_ARRAY_TAG = "statuses";
	static final String MY_TASKS_TAG = "my_tasks";
	static final String OTHERS_TASKS_TAG = "others_tasks";
	static final String CHANGED_TAG = "changed";

	static final String GROUP_ID_TAG = "group_id";
	static final String TASK_ID_TAG = "task_id";
	static final String SESSION_TOKEN_TAG = "session_token";
	static final String AS_CREATOR_TAG = "as_creator";

	private static final EnumMap<Task.Progress, String> taskProgressTokens = new EnumMap<>(Task.Progress.class);
	static final String ASSIGNED_TAG = "assigned";
	static final String DECLINED_TAG = "declined";
	static final String IN_PROGRESS_TAG = "in_progress";
	static final String COMPLETE_TAG = "complete";
	static final String NOT_AVAILABLE_TAG = "not_available";

	static final String DUE_TAG = "due_time";

	public String tokenFor(Task.Progress p) {
		return taskProgressTokens.get(p);
	}

	/**
	 * Scans the five tokens one by one. A tag that matches none of them, null included, gives
	 * NotAvailable and never null.
	 */
	public Task.Progress parseProgress(String tag) {
		Task.Progress res = Task.Progress.NotAvailable;
		for (Map.Entry<Task.Progress, String> p : taskProgressTokens.entrySet()) {
			if (p.getValue().equals(tag)) {
				res = p.getKey();
				break;
			}
		}
		return res;
	}

	public JsonConverters(boolean forTransport) {
		if (taskProgressTokens.isEmpty()) {
			taskProgressTokens.put(Task.Progress.Assigned, ASSIGNED_TAG);
			taskProgressTokens.put(Task.Progress.Declined, DECLINED_TAG);
			taskProgressTokens.put(Task.Progress.InProgress, IN_PROGRESS_TAG);
			taskProgressTokens.put(Task.Progress.Completed, COMPLETE_TAG);
			taskProgressTokens.put(Task.Progress.NotAvailable, NOT_AVAILABLE_TAG);
		}
		// The field initializer that sets timeMultiplier to 1 runs before this body, even though
		// the field is declared further down. So the 1000 set here is kept.
		if (forTransport) {
			timeMultiplier = JsonConverters.MILLIS;
		}
	}

	/**
	 * Reads the array keyed by this progress's token, such as "assigned", into a map by task id. A
	 * missing key or a bad element stops the loop and keeps what was read so far. A repeated id
	 * keeps the last task.
	 */
	private HashMap<String, Task> parseJsonTaskList(JSONObject obj, Task.Progress progress) {
		HashMap<String, Task> ret = new HashMap<>();
		try {
			JSONArray a = obj.getJSONArray(taskProgressTokens.get(progress));
			int len = a.length();
			for (int i = 0; i < len; i++) {
				Pair<String, Task> taskToList = jsonToTask(a.getJSONObject(i));
				ret.put(taskToList.first, taskToList.second);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * A null taskId or null doers leaves that key out, since JSONObject.put with a null value
	 * removes the key.
	 */
	public JSONObject taskToJson(String session, String taskId, Task info) throws JSONException {
		JSONObject res = new JSONObject();
		// info.getDue() never yields null, so a task without a due time is sent as 0, which
		// dueFromServer turns back into null when read.
		res.put(SESSION_TOKEN_TAG, session)
		.put(GROUP_ID_TAG, info.getGroupId())
		.put(TASK_ID_TAG, taskId)
		.put(TASK_INFO_TAG,
				new JSONObject().put(STATUS_TAG, tokenFor(info.getProgress()))
				.put(SUBJECT_TAG, info.getTitle())
				.put(DESCRIPTION_TAG, info.getDescription())
				.put(DOERS_TAG, doersToJson(info.getDoers()))
				.put(DUE_TAG, dueForServer(info.getDue())));

		return res;
	}

	/**
	 * Each key is read on its own, so a missing or wrongly typed key leaves just that field null.
	 * Status is read from the top level, not from a nested task_info object.
	 */
	public Pair<String, Task> jsonToTask(JSONObject taskJson) {
		String group = null;
		String taskId = null;
		String title = null;
		String description = null;
		Task.Progress progress = null;
		Task.UserSpec[] doers = null;
		// The creator is always a non-null UserSpec, even when neither creator key is present.
		Task.UserSpec from = new Task.UserSpec(null, null);
		Long due = null;

		try {
			taskId = taskJson.getString(TASK_ID_TAG);
		} catch (JSONException ignored) {
		}
		try {
			group = taskJson.getString(GROUP_ID_TAG);
		} catch (JSONException ignored) {
		}
		try {
			due = taskJson.getLong(DUE_TAG);
		} catch (JSONException ignored) {
		}

		try {
			title = taskJson.getString(SUBJECT_TAG);
		} catch (JSONException ignored) {
		}
		try {
			description = taskJson.getString(DESCRIPTION_TAG);
		} catch (JSONException ignored) {
		}
		String strProgress = null;
		try {
			strProgress = taskJson.getString(STATUS_TAG);
			progress = parseProgress(strProgress);
		} catch (JSONException ignored) {
		}
		// If any doer lacks user_id or name, parseDoersArray throws and the whole doer list stays
		// null rather than partial.
		try {
			JSONArray doersJson = taskJson.getJSONArray(DOERS_TAG);
			ArrayList<Task.UserSpec> doerList = parseDoersArray(doersJson);
			doers = doerList.toArray(new Task.UserSpec[doerList.size()]);
		} catch (JSONException ignored) {
		}
		try {
			from.setName(taskJson.getString(CREATOR_NAME_TAG));
		} catch (JSONException e) {
		}
		try {
			from.setUserId(taskJson.getString(CREATOR_ID_TAG));
		} catch (JSONException e) {
		}

		// A missing due time or 0 becomes null. On a transport instance, 1500 becomes 1500000.
		due = dueFromServer(due);

		Task toList = new Task(group, title, description, doers, due, progress, from);
		return new Pair<>(taskId, toList);
	}

	public ArrayList<Task.UserSpec> parseDoersArray(JSONArray doersJson) throws JSONException {
		int l = doersJson.length();
		ArrayList<Task.UserSpec> doerList = new ArrayList<>();
		for (int i = 0; i < l; i++) {
			JSONObject doerJson = doersJson.getJSONObject(i);
			Task.UserSpec doer = new Task.UserSpec(doerJson.getString(DOER_ID_TAG), doerJson.getString(DOER_NAME_TAG));
			doerList.add(doer);
		}
		return doerList;
	}

	/**
	 * A null array yields null, so the caller's put drops the doers key. Null entries are skipped,
	 * so {a, null, b} gives a two-element array.
	 */
	public JSONArray doersToJson(Task.UserSpec[] doers) throws JSONException {
		if (doers == null) {
			return null;
		}
		JSONArray doersJs = new JSONArray();
		for (Task.UserSpec doer : doers) {
			if (doer != null) {
				doersJs.put(new JSONObject().put(DOER_ID_TAG, doer.getUserId()).put(DOER_NAME_TAG, doer.getName()));
			}
		}
		return doersJs;
	}

	/**
	 * Only the assigned, in_progress and complete arrays are read. Each one that is missing leaves
	 * an empty map.
	 */
	public TaskListing.TaskListCategory parseTaskListCategory(JSONObject jsonTaskList) {
		TaskListing.TaskListCategory ret = new TaskListing.TaskListCategory();
		ret.assigned = parseJsonTaskList(jsonTaskList, Task.Progress.Assigned);
		ret.inProgress = parseJsonTaskList(jsonTaskList, Task.Progress.InProgress);
		ret.complete = parseJsonTaskList(jsonTaskList, Task.Progress.Completed);
		return ret;
	}

	private long timeMultiplier = 1;
	public static final int MILLIS = 1000;

	public Long dueFromServer(Long due) {
		return (due == null || due == 0) ? null : due * timeMultiplier;
	}

	/**
	 * Uses integer division, so on a transport instance 1999 becomes 1 and the remainder is lost.
	 * Null becomes 0.
	 */
	public long dueForServer(Long due) {
		return (due == null) ? 0 : due / timeMultiplier;
	}
}
