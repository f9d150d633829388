/*
 * Shows the task list for the current group. onCreate wires the two header buttons, and each
 * onResume builds a new TaskListAdapter from the session token and the "nowInGroupId" preference,
 * which defaults to "". The adapter loads in the background and calls onReady, and only then is
 * the ListView given the adapter and this click listener. Tapping a task row opens
 * TaskInfoActivity, and the plus button opens TaskEditorActivity for a new task.
 */
package com.belrarex.zula.tasks.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.tasks.Task;

public class TaskListActivity extends Activity implements TaskListAdapter.Delegate, AdapterView.OnItemClickListener {
    private TaskListAdapter adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!TaskCommon.featureGate(this)) return;

        setContentView(R.layout.task_list);

        //setup header buttons
        View backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new XButton());
        View addButton = findViewById(R.id.btnAdd);
        addButton.setOnClickListener(new PlusButton());
    }

    @Override
    protected void onResume() {
        super.onResume();

        String sessionId = Session.getInstance().getToken(this);
        String nowInGroupId = Preferences.getStringPref(this, "nowInGroupId", "");

        // A new adapter on every resume makes the list reload when the user returns from the info
        // or editor screens.
        adapter = new TaskListAdapter(this, sessionId, nowInGroupId, this);
    }

    @Override
    public void onReady(Exception e) {//When list load is complete
        ListView myListView = (ListView) findViewById(R.id.task_list);
        myListView.setAdapter(adapter);
        myListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Pair<String, Task> item = adapter.getTaskAtListPosition(i);
        // Separator rows give null, so tapping a header opens nothing.
        if (item != null) {
            Intent intent = new Intent(this, TaskInfoActivity.class);
            intent.putExtra("TaskId", item.first);
            intent.putExtra("taskSerializable", item.second);
            // This list screen is passed as the collapse target for the info screen.
            intent.putExtra("ActivityNameToCollapseTo", getClass().getName());
            startActivity(intent);
        }
    }

    private class XButton implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }

    private class PlusButton implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(TaskListActivity.this, TaskEditorActivity.class);
            // For a new task, the collapse target is the editor's own class name.
            intent.putExtra("ActivityNameToCollapseTo", TaskEditorActivity.class.getName());
            startActivity(intent);
        }
    }
}
