/*
 * Shows one task read-only, taking a required "TaskId", a serialized task and a pass-through
 * "ActivityNameToCollapseTo" from the saved-state bundle if there is one, otherwise from the
 * launch intent. onSaveInstanceState writes the same three keys back, so recreation rebuilds the
 * same screen. If that setup throws, the activity returns a "Reason" extra and closes. The edit
 * button hands the same three values to TaskEditorActivity for a result, and an OK result carrying
 * a task replaces the held task and refills the form.
 */
package com.belrarex.zula.tasks.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.tasks.Task;

import java.util.Date;

public class TaskInfoActivity extends Activity {
    /**
     * Stays null when no serialized task was supplied; the form then keeps its layout defaults,
     * and the editor is still started with this value.
     */
    private Task task;
    private String taskId;
    /**
     * Not read here beyond being saved and forwarded to the editor.
     */
    private String activityNameToCollapseTo;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones internalInit reads, because onCreate reads the saved
        // bundle in place of the intent extras.
        outState.putSerializable("taskSerializable", task);
        outState.putString("TaskId", taskId);
        outState.putString("ActivityNameToCollapseTo", activityNameToCollapseTo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the gate check fails, onCreate returns before any layout or listener is set up.
        if (!TaskCommon.featureGate(this)) return;
        setContentView(R.layout.task_info_form);

        Intent intent = getIntent();
        // The saved state wins on recreation; otherwise the intent extras are read.
        Bundle extras = savedInstanceState != null ? savedInstanceState
                : (intent != null ? intent.getExtras() : null);
        try {
            // Any throw ends up in onInitFail, including the missing-parameter errors and a failed
            // cast of the serialized task.
            internalInit(extras);
        } catch (Exception e) {
            e.printStackTrace();
            onInitFail(e);
        }
    }

    private void onInitFail(Exception e) {
        //initialization failed, report the reason and close
        Intent returnIntent = new Intent();
        String str = e.getMessage();
        // A null exception message falls back to a fixed text, while "MISSING PARAMS" from
        // internalInit is passed through unchanged.
        String reason = str != null ? str : "Error in initialization";
        returnIntent.putExtra("Reason", reason);
        // Failure is still reported as RESULT_OK, so only the presence of the "Reason" extra marks
        // it.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void internalInit(Bundle extras) {
        if (extras == null)
            throw new RuntimeException("MISSING PARAMS");

        // Only the bundle and TaskId are required; the collapse target and the task may be absent.
        taskId = extras.getString("TaskId");
        if (taskId == null)
            throw new RuntimeException("MISSING PARAMS");

        activityNameToCollapseTo = extras.getString("ActivityNameToCollapseTo");

        task = (Task) extras.getSerializable("taskSerializable");
        if (task != null) {
            setForm(task);
        }

        // Both buttons are wired even when no task was supplied.
        View editBtn = findViewById(R.id.edit_button);
        editBtn.setOnClickListener(new OnEditButton());
        View xBtn = findViewById(R.id.x_button);
        xBtn.setOnClickListener(new OnXButton());
    }

    private void setForm(Task task) {
        String doersPresentablePlaceHolder = doersPresentableString(task);
        double dueTimeMillisecondsSinceEpoch = task.getDue();
        String dueTimeDescription;
        // A due value of 0 means no due date and is shown as the "soon" string; any other value is
        // cast to long milliseconds and formatted as a date only, using the device's date format.
        if (dueTimeMillisecondsSinceEpoch == 0) {
            dueTimeDescription = getString(R.string.soon);
        } else {
            Date date = new Date((long) dueTimeMillisecondsSinceEpoch);
            java.text.DateFormat format = DateFormat.getDateFormat(this);
            dueTimeDescription = format.format(date);
        }

        TextView tvTitle = (TextView) findViewById(R.id.task_title_content);
        tvTitle.setText(task.getTitle());

        TextView tvDesc = (TextView) findViewById(R.id.task_description_content);
        tvDesc.setText(task.getDescription());

        TextView tvDoers = (TextView) findViewById(R.id.task_added_for_content);
        tvDoers.setText(doersPresentablePlaceHolder);

        TextView tvDue = (TextView) findViewById(R.id.task_due_content);
        tvDue.setText(dueTimeDescription);
    }

    private String doersPresentableString(Task task) {
        // Names are joined with a comma and no space, so doers named A and B give "A,B"; a null or
        // empty doers array gives "".
        String doersPresentablePlaceHolder = "";
        Task.UserSpec[] doers = task.getDoers();
        for (int i = 0; doers != null && i < doers.length; ++i) {
            doersPresentablePlaceHolder += i == 0 ? "" : ",";
            doersPresentablePlaceHolder += doers[i].name;
        }
        return doersPresentablePlaceHolder;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set before the default back handling runs, so it is in place when the
        // activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setFinishResponse();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setFinishResponse() {
        setResult(Activity.RESULT_OK);
    }

    private class OnEditButton implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startTaskEditorActivity();
        }
    }

    private void startTaskEditorActivity() {
        Intent editTaskIntent = new Intent(getApplicationContext(),
                TaskEditorActivity.class);
        //The task id should already exist
        editTaskIntent.putExtra("ActivityNameToCollapseTo", activityNameToCollapseTo);
        editTaskIntent.putExtra("TaskId", taskId);
        editTaskIntent.putExtra("taskSerializable", task);
        // The editor's answer comes back to onActivityResult under this request code.
        startActivityForResult(editTaskIntent, TaskDefines.TASK_EDIT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TaskDefines.TASK_EDIT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                //The completion of the editor for an existing task arrives here
                Task editedTask = (Task) data.getSerializableExtra("taskSerializable");
                if (editedTask != null) {
                    // Keeping the edited task means a later state save or another edit uses the
                    // new version.
                    task = editedTask;
                    setForm(task);
                }
            }
        }
    }

    private class OnXButton implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setFinishResponse();
            finish();
        }
    }
}
