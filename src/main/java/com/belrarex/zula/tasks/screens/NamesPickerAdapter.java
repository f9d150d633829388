/*
 * Backs a ListView with the members of the group whose id is stored in the nowInGroupId
 * preference. The constructor starts a background fetch at once, and until that finishes the
 * adapter reports zero items. When the fetch ends, the Delegate's ready is called on the main
 * thread with the adapter and either null or the IOException that stopped the fetch. Each row
 * shows the member's name and an avatar loaded by BitmapUtils.
 */
package com.belrarex.zula.tasks.screens;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.members.MembersFetcher;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.ui_utils.SizesUtils;

import java.io.IOException;

public class NamesPickerAdapter extends BaseAdapter {

    public interface Delegate {
        void ready(NamesPickerAdapter adapterObj, Exception err);
    }

    /**
     * Starts empty so getCount returns 0 before the fetch finishes. It stays empty if the fetch
     * fails, because the assignment is then skipped.
     */
    private MembersFetcher.Member[] members = new MembersFetcher.Member[0];
    /**
     * Used only for avatar loading in getView; Populate reads a fresh token of its own.
     */
    private String session;
    private Context context;
    private Delegate delegate;


    public NamesPickerAdapter(Context context, String session_token, Delegate delegate) {
        this.context = context;
        this.session = session_token;
        this.delegate = delegate;

        (new Populate()).execute();
    }

    @Override
    public int getCount() {
        return members.length;
    }

    @Override
    public Object getItem(int position) { return members[position]; }

    @Override
    public long getItemId(int position) {
        // Row ids are just the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses the recycled row when it is a RelativeLayout, and otherwise inflates the item
        // layout without a parent.
        final RelativeLayout container =
                (convertView != null && convertView instanceof RelativeLayout) ?
                        (RelativeLayout) convertView :
                        (RelativeLayout) View.inflate(this.context, R.layout.task_member_list_item, null);

        final TextView userName = (TextView)container.findViewById(R.id.member_text);
        final ImageView userImage = (ImageView)container.findViewById(R.id.member_avatar);

        // The avatar target is 10 millimetres converted to pixels for both width and height, with
        // no_image_dark as the fallback drawable.
        final int memberImageSize = (int) SizesUtils.toPixels(this.context, SizesUtils.Unit.MM, 10);

        BitmapUtils.getImageForUserId(
                this.context,
                this.session,
                members[position].getUserId(),
                0L,
                userImage,
                memberImageSize, memberImageSize,
                R.drawable.no_image_dark
        );

        userName.setText(members[position].getName());

        return container;
    }


    private class Populate extends AsyncTask<Object, Object, Exception> {

        @Override
        protected Exception doInBackground(Object... params) {
            try {
                final MembersFetcher membersFetcher = new MembersFetcher();
                final String session_token = Session.getInstance().getToken(NamesPickerAdapter.this.context);
                // When the preference is unset, the empty default is passed to the fetch as it is.
                final String group_id = Preferences.getStringPref(NamesPickerAdapter.this.context, "nowInGroupId", "");
                NamesPickerAdapter.this.members = membersFetcher.getGroupMembers(session_token, group_id);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception exception) {
            NamesPickerAdapter.this.delegate.ready(NamesPickerAdapter.this, exception);
        }
    }
}
