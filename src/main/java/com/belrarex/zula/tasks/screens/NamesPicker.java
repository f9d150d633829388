/*
 * Shows the current group's members in a list and returns the tapped one to the caller.
 * NamesPickerAdapter fetches the members in the background and calls the delegate when it
 * finishes, and only then is the list wired to the adapter and the click handler. A tap puts the
 * member's id and name into the result intent under the TaskDefines keys and closes the screen.
 */
package com.belrarex.zula.tasks.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrarex.zula.R;
import com.belrarex.zula.members.MembersFetcher;
import com.belrarex.zula.model.data_keeper.Session;

/**
 * This presents a one-time selectable list, of group users.
 */
public class NamesPicker extends Activity {

    private NamesPickerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the tasks feature is off, featureGate has already finished the activity, so the
        // layout is never set.
        if (!TaskCommon.featureGate(this)) return;

        setContentView(R.layout.task_member_list);

        final String session_token = Session.getInstance().getToken(this);

        // ready runs after both success and failure, and the exception is not read here. After a
        // failed fetch the list binds to the adapter's initial empty array.
        this.mAdapter = new NamesPickerAdapter(this, session_token, new NamesPickerAdapter.Delegate() {
            @Override
            public void ready(NamesPickerAdapter adapterObj, Exception exception) {

                final ListView userList = (ListView)findViewById(R.id.user_list);

                userList.setOnItemClickListener(new OnUserPick());
                userList.setAdapter(adapterObj);

                adapterObj.notifyDataSetChanged();
            }
        });

    }

    private class OnUserPick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Intent intent = new Intent();
            // The position indexes the adapter's members array directly, because getItem returns
            // members[position].
            final MembersFetcher.Member user = (MembersFetcher.Member)NamesPicker.this.mAdapter.getItem(position);
            intent.putExtra(TaskDefines.USER_ID, user.getUserId());
            intent.putExtra(TaskDefines.USER_NAME, user.getName());
            NamesPicker.this.setResult(RESULT_OK, intent);
            NamesPicker.this.finish();
        }
    }
}
