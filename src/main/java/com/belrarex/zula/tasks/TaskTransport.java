/*
 * Sends task commands to the server as JSON through HttpTransactions.post and turns the replies
 * into Task objects. Each method builds its own JsonConverters in transport mode, so due times are
 * divided by 1000 going out and multiplied by 1000 coming back. createTask and listTasks throw
 * when a request cannot be built, and createTask also throws on any send or reply error. editTask,
 * taskInfo and deleteTask report failure with null or false instead.
 */
package com.belrarex.zula.tasks;

import android.util.Log;
import android.util.Pair;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.HttpTransactions;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.belrarex.zula.tasks.JsonConverters.AS_CREATOR_TAG;
import static com.belrarex.zula.tasks.JsonConverters.CHANGED_TAG;
import static com.belrarex.zula.tasks.JsonConverters.DESCRIPTION_TAG;
import static com.belrarex.zula.tasks.JsonConverters.DOERS_TAG;
import static com.belrarex.zula.tasks.JsonConverters.DUE_TAG;
import static com.belrarex.zula.tasks.JsonConverters.GROUP_ID_TAG;
import static com.belrarex.zula.tasks.JsonConverters.MY_TASKS_TAG;
import static com.belrarex.zula.tasks.JsonConverters.OTHERS_TASKS_TAG;
import static com.belrarex.zula.tasks.JsonConverters.SESSION_TOKEN_TAG;
import static com.belrarex.zula.tasks.JsonConverters.STATUS_ARRAY_TAG;
import static com.belrarex.zula.tasks.JsonConverters.STATUS_TAG;
import static com.belrarex.zula.tasks.JsonConverters.SUBJECT_TAG;
import static com.belrarex.zula.tasks.JsonConverters.TASK_ID_TAG;
import static com.belrarex.zula.tasks.JsonConverters.TASK_INFO_TAG;
import static com.belrarex.zula.tasks.JsonConverters.TASK_TAG;

public class TaskTransport {

	static final String TASK_CREATE_COMMAND = "task_create";
	static final String TASK_LIST_COMMAND = "task_list";
	static final String TASK_CHANGE_COMMAND = "task_change";
	static final String TASK_DELETE_COMMAND = "task_delete";
	public static final String TASK_INFO_COMMAND = "task_info";

	//returns the created task id and task
	public Pair<String,Task> createTask(String session, Task task) {
		// The reply's task object is parsed with the same converter, so its due time is scaled
		// back up. Any send or parse error is rethrown unchecked.
		JsonConverters jc = new JsonConverters(true);
		JSONObject command = null;
		try {
			// A null task id means no task_id key is sent.
			command = jc.taskToJson(session, null, task);
		} catch (JSONException e) {
			Log.e("JSON", e.toString());
			throw new RuntimeException("Bad JSON");
		}

		JSONObject resp;
		try {
			String reqData = command.toString();
			String rawResp = HttpTransactions.post(TASK_CREATE_COMMAND, reqData);
			// Only the nested task object is read, so a reply without it throws here.
			resp = (new JSONObject(rawResp)).getJSONObject(TASK_TAG);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return jc.jsonToTask(resp);
	}

	/**
	 * Returns null if the request or reply fails. A null status, subject, description, doer list or
	 * due time leaves that key out.
	 */
	public Task editTask(String session,
						 String taskId,
						 Task.Progress newStatus,
						 String newSubj,
						 String newDesc,
						 Task.UserSpec[] newDoers,
						 Long newDueTime)
	{
		Task updatedTask = null;
		JsonConverters jc = new JsonConverters(true);
		JSONObject command = new JSONObject();
		// A JSONException here is only logged, so the keys put before it are still sent.
		try {
		// newDueTime is converted only when non-null, because dueForServer would turn null into 0
		// and send it.
		command.put(SESSION_TOKEN_TAG, session)
				.put(TASK_ID_TAG, taskId)
				.put(TASK_INFO_TAG,
						new JSONObject().put(STATUS_TAG, jc.tokenFor(newStatus))
								.put(SUBJECT_TAG, newSubj)
								.put(DESCRIPTION_TAG, newDesc)
								.put(DOERS_TAG, jc.doersToJson(newDoers))
						.put(DUE_TAG, newDueTime == null ? null : jc.dueForServer(newDueTime)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			String reqData = command.toString();
			String rawResp = HttpTransactions.post(TASK_CHANGE_COMMAND, reqData);
			JSONObject resp = new JSONObject(rawResp);
			// changed is read before the task, so a reply without it fails before any parsing. A
			// false value is only logged, and the task from the reply is still returned.
			boolean changed = resp.getBoolean(CHANGED_TAG);
			updatedTask = jc.jsonToTask(resp.getJSONObject(TASK_TAG)).second;
			if (!changed) {
				Log.d(Definitions.LOG_TAG, "The task remains the same");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return updatedTask;
	}

	public TaskListing listTasks(String session,
								 String group,
								 Task.Progress[] byStatus,
								 boolean andMine)
	{
		JsonConverters jc = new JsonConverters(true);

		// A null filter is sent as an empty statuses array rather than leaving the key out.
		if (byStatus == null) {
			byStatus = new Task.Progress[0];
		}
		ArrayList<String> statusTokens = new ArrayList<>(byStatus.length);
		for (Task.Progress status : byStatus) {
			statusTokens.add(jc.tokenFor(status));
		}
		JSONObject command = new JSONObject();
		try {
			command.put(SESSION_TOKEN_TAG, session)
					.put(GROUP_ID_TAG, group)
					.put(STATUS_ARRAY_TAG, new JSONArray(statusTokens))
					.put(AS_CREATOR_TAG, andMine);
		} catch (JSONException e) {
			Log.e(Definitions.LOG_TAG, e.toString());
			throw new RuntimeException("Bad JSON");
		}
		// ret is returned even when the request or reply fails, so incoming, other or both may
		// stay null, and makeSingleMap would then throw.
		TaskListing ret = new TaskListing();
		try {
			String reqData = String.valueOf(command);
			String rawResp = HttpTransactions.post(TASK_LIST_COMMAND, reqData);
			JSONObject resp = new JSONObject(rawResp);
			ret.incoming = jc.parseTaskListCategory(resp.getJSONObject(MY_TASKS_TAG));
			ret.other = jc.parseTaskListCategory(resp.getJSONObject(OTHERS_TASKS_TAG));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Unlike createTask and editTask, the top level of the reply is parsed as the task itself, not
	 * a nested task object. Returns null if the request cannot be built or sent, or if the reply
	 * is not JSON.
	 */
	public Task taskInfo(String session, String taskId, String grId) {
		Task ret = null;
		JSONObject command;
		try {
			command = new JSONObject();
			command.put(SESSION_TOKEN_TAG, session)
					.put(TASK_ID_TAG, taskId);
		} catch (JSONException e) {
			return ret;
		}

		String reqData = command.toString();
		try {
			String rawReply = HttpTransactions.post(TASK_INFO_COMMAND, reqData);
			JSONObject jsonReply = new JSONObject(rawReply);
			JsonConverters jc = new JsonConverters(true);
			Pair<String, Task> parsedTask = jc.jsonToTask(jsonReply);
			ret = parsedTask.second;
		} catch (IOException | JSONException ignored) {
		}

		return ret;
	}

	/**
	 * Returns true once post returns without throwing. The reply body is not read.
	 */
	public boolean deleteTask(String session, String taskId) {
		boolean res = false;
		try {
			HttpTransactions.post(TASK_DELETE_COMMAND, new JSONObject().put(SESSION_TOKEN_TAG, session)
					.put(TASK_ID_TAG, taskId).toString());
			res = true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

}
