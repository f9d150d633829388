/*
 * Shows a read-only list of attendees, each with an avatar, a name and a vote icon, taken from the
 * arrAttendees string list passed in the starting intent. onCreate copies that list into the
 * static mAttendees and builds an adapter over a further copy. Each entry holds a one-character
 * flag followed by the attendee's JSON. Row taps do nothing, and the back key closes the screen.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.json.JsonParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowAttendeesActivity extends Activity {
	/**
	 * Public and static, but reset on each onCreate, so it holds only the entries of the most
	 * recently created screen.
	 */
	public static ArrayList<String> mAttendees;
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onPause() {
		// Drops avatar loads still pending for rows when the screen leaves the foreground.
		BitmapUtils.clearAllPendingTasks();
		super.onPause();
	}

	private void InitList() {
		ListView lv = (ListView) findViewById(R.id.lstPeople);
		// Item clicks are caught but do nothing, so the list is display only.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> arg0,View arg1,int arg2,long arg3) {
            }
        });
		UpdateList(true);
	}
	
	private void  UpdateList(boolean bUpdateDisplay) {
		ListView lv = (ListView) findViewById(R.id.lstPeople);
		// A new adapter is made from the current mAttendees on each call.
		lv.setAdapter(new SelectMembersListAdapter(this, mAttendees));
	}	
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.zula_show_mentions);
		TextView tv = (TextView) findViewById(R.id.lblTitle);
		tv.setText(getString(R.string.attendees));
				
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});						

		mAttendees = new ArrayList<String>();
		Bundle data = getIntent().getExtras();
		if (data!=null) {
			ArrayList<String> arrStr = data.getStringArrayList("arrAttendees");
			int tot = arrStr.size();
			// Entries are copied in order, keeping their flag prefix.
			for (int i=0; i<tot; i++) {
				String str = arrStr.get(i);
				mAttendees.add(str);
			}
		}
		InitList();
	}
	
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the lookups.
	 */
	static class PeopleViewHolder {
		ImageView imgImage;
		TextView lblName;
		ImageView imgCheckbox;
	}

	public class SelectMembersListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ArrayList<String> appStrings;
		private ShowAttendeesActivity pMainClass;

		public SelectMembersListAdapter(Context c, ArrayList<String> theStrings) {
			mInflater = LayoutInflater.from(c);
			// The adapter keeps its own copy, so later changes to mAttendees do not reach it.
			appStrings = new ArrayList<String>(theStrings);
			pMainClass = (ShowAttendeesActivity)c;
		}

		public int getCount() {
			return appStrings.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			PeopleViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.zula_item_select_members_list, null);
				holder = new PeopleViewHolder();
				holder.imgImage = (ImageView) convertView.findViewById(R.id.imgImage);
				holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
				holder.imgCheckbox = (ImageView) convertView.findViewById(R.id.imgCheckbox);
				convertView.setTag(holder);
			} else {
				holder = (PeopleViewHolder) convertView.getTag();
			}
			
			convertView.setFocusable(false);
			convertView.setFocusableInTouchMode(false);
			
		    String val = appStrings.get(position);
			// An entry that isn't valid JSON after its first character leaves the row's views as
			// they were.
			try {
				// First character is the vote flag ("Y" or not), the rest is the attendee JSON
				JSONObject rec =  new JSONObject(val.substring(1));
				String id = JsonParser.getString(rec, "user_id");
				String nm  =JsonParser.getString(rec,"name");
				holder.lblName.setText(nm);
				holder.lblName.setTextColor(getResources().getColor(R.color.solid_purple));
				// An entry such as "Y{...}" gets the up icon; any other first character gets the
				// down icon.
				holder.imgCheckbox.setBackgroundResource(val.startsWith("Y")?R.drawable.icon_pollup_gray:R.drawable.icon_polldown_gray);		
				Session sess = Session.getInstance();
				String session_token = sess.getToken(pMainClass);
				// The avatar is requested at 150 by 150, with no_image_contact as the fallback.
				BitmapUtils.getImageForUserId(pMainClass, session_token, id, 0, holder.imgImage, 150, 150, R.drawable.no_image_contact);
			} catch (JSONException e) {
			}
			return convertView;
		}
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu both return true: back closes the screen and menu is swallowed, while
		// other keys go to the default handling.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// SWALLOW 
		}
		else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}
}
