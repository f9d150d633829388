/*
 * Shows a read-only list of the people in a list of mention records passed in the launching
 * intent. onCreate reads the records from the MENTIONS_EXTRA extra into mentionRecords, falling
 * back to an empty list. Only then does it build the adapter, whose getCount and getView read that
 * same field directly, so the list must be assigned before initList runs. Each row shows the
 * record's name and asks BitmapUtils for the user's picture, with the checkbox image hidden.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.types.MentionRecord;
import com.belrarex.zula.utils.BitmapUtils;

import java.util.ArrayList;

public class ShowMentionsActivity extends Activity
{
	/**
	 * Replaced as a whole in onCreate; the inner adapter reads this field live rather than keeping
	 * its own copy.
	 */
	ArrayList<MentionRecord> mentionRecords = new ArrayList<MentionRecord>();
	
	public static final String MENTIONS_EXTRA = "mentionsExtra";
	
	
	
	private void initList()
	{
		ListView lv = (ListView) findViewById(R.id.lstPeople);
		ListAdapter adapter = new SelectMembersListAdapter(this);
		lv.setAdapter(adapter);
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
        setContentView(R.layout.zula_show_mentions);
        
        
		View view = (View) findViewById(R.id.btnBack);
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();			
			}
		});
		
		// The extra must hold a serialized ArrayList of MentionRecord. An absent extra yields
		// null, which is replaced by an empty list so getCount returns 0 instead of failing.
		mentionRecords = (ArrayList<MentionRecord>) getIntent().getSerializableExtra(MENTIONS_EXTRA);
		if (mentionRecords == null)
			mentionRecords = new ArrayList<MentionRecord>();
		
		initList();
	}
	
	
	
	public class SelectMembersListAdapter extends BaseAdapter
	{
        private LayoutInflater inflater;

        public SelectMembersListAdapter(Context context) 
        {
                inflater = LayoutInflater.from(context);
        }
        
        /**
         * The number of items in the list is determined by the number of mention records.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return mentionRecords.size();
        }

        /**
         * Since the data comes from an array, just returning the index is
         * sufficient to get at the data. If we were using a more complex data structure,
         * we would return whatever object represents one row in the list.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
                return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
                return position;
        }

  
		public View getView(int position, View convertView, ViewGroup parent) 
        {
			PeopleViewHolder holder;
            // A recycled row already carries the PeopleViewHolder that was stored as its tag when
            // it was first inflated below, so its child views need no new lookup.
            if (convertView != null) 
            {
            	holder = (PeopleViewHolder) convertView.getTag();
            } else {
    			convertView = inflater.inflate(R.layout.zula_item_select_members_list, null);
                    
	            holder = new PeopleViewHolder();
	            holder.imgImage = (ImageView) convertView.findViewById(R.id.imgImage);
	            holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
	            holder.imgCheckbox = (ImageView) convertView.findViewById(R.id.imgCheckbox);
	            
	            convertView.setTag(holder);
            }
                    
            convertView.setFocusable(false);
            convertView.setFocusableInTouchMode(false);

            MentionRecord mentionRecord = mentionRecords.get(position);
            holder.lblName.setText(mentionRecord.name);
            // The row layout is the member-selection one; the checkbox is hidden on every bind,
            // recycled or new, because this list has no selection.
            holder.imgCheckbox.setVisibility(View.GONE);
            // The image is reset to the placeholder first so a recycled row does not keep the
            // previous person's picture. The user's image is then requested at 150 by 150 with the
            // same placeholder, using a session token fetched on every bind.
            holder.imgImage.setImageResource(R.drawable.no_image_contact);
            String sessionToken = Session.getInstance().getToken(ShowMentionsActivity.this);
			BitmapUtils.getImageForUserId(ShowMentionsActivity.this, sessionToken, mentionRecord.userId, -1L,
					holder.imgImage, 150, 150, R.drawable.no_image_contact);
            
    		return convertView;
        }

        /**
         * Caches a row's three child views so a recycled row can be rebound without repeating
         * findViewById.
         */
        class PeopleViewHolder 
        {
        	ImageView imgImage;
        	TextView  lblName;
        	ImageView imgCheckbox;
        }

	}
}
