/*
 * Lists the voters passed in the "arrVoters" string-list extra, each shown with a name, a picture
 * and an up or down icon. onCreate copies the extra into the static mVoters and calls initList.
 * initList attaches a centered empty-list placeholder and then builds a SelectMembersListAdapter
 * over a copy of mVoters. Each entry is one character followed by a JSON object; getView strips
 * that character, reads user_id and name from the rest, and picks the icon from the character.
 * onPause cancels all pending image loads in BitmapUtils.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.json.JsonParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowVotersActivity extends Activity
{
	/**
	 * Static, so it is shared by every instance and outlives the activity; onCreate replaces it
	 * with a fresh list on each launch.
	 */
	public static ArrayList<String>	mVoters;
	
	
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		// Cancels pending row picture loads before the activity leaves the foreground.
		BitmapUtils.clearAllPendingTasks();
		super.onPause();
	}
	
	private void initList()
	{
		ListView lv = (ListView) findViewById(R.id.lstPeople);
	   
		// Placeholder view shown while the list has no items.
		View emptyView =  View.inflate(this, R.layout.empty_list_view, null);
		// The placeholder text goes either on the inflated root, when that root is itself a
		// TextView, or on the emptyTextView found in the activity's layout.
		if (emptyView instanceof TextView)
			((TextView) emptyView).setText(R.string.theListIsEmpty);
		else 
			((TextView) findViewById(R.id.emptyTextView)).setText(R.string.theListIsEmpty);
		// The placeholder is added to the list's parent with RelativeLayout parameters so it is
		// centered there. setEmptyView then makes the ListView show it whenever the adapter has no
		// rows.
		RelativeLayout.LayoutParams emptyViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		emptyViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		((ViewGroup) lv.getParent()).addView(emptyView, emptyViewParams);
		lv.setEmptyView(emptyView);
		
		// Row clicks are accepted but do nothing.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
			}
		});
		
		UpdateList(true);
	}

	/**
	 * The flag is not read; each call builds a new adapter from the current contents of mVoters.
	 */
	private void UpdateList(boolean bUpdateDisplay)
	{
		ListView lv = (ListView) findViewById(R.id.lstPeople);
		ListAdapter adapter = new SelectMembersListAdapter(this, mVoters);
		lv.setAdapter(adapter);
	}
	
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// Reuses the mentions layout and overrides its title with the voters string.
		setContentView(R.layout.zula_show_mentions);

		TextView txtTitle = (TextView) findViewById(R.id.lblTitle);
		txtTitle.setText(getString(R.string.voters));
		 
		View view = (View) findViewById(R.id.btnBack);
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();			
			}
		});
		
		mVoters = new ArrayList<String>();
		Bundle data = getIntent().getExtras();
		if (data != null)
		{
			// Entries are copied one by one into mVoters, keeping their order.
			ArrayList<String> arrStr = data.getStringArrayList("arrVoters");
			int tot = arrStr.size();
			for (int i = 0; i < tot; i++)
			{
				String str = arrStr.get(i);
				mVoters.add(str);
			}
		}
		
		initList();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;

		// Back finishes the activity, Menu is consumed with no action, and every other key goes to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		    handled = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			handled = true;
		}
		else
		   handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}

	public class SelectMembersListAdapter extends BaseAdapter
	{
        private LayoutInflater mInflater;
        public ArrayList<String> appStrings;
        private ShowVotersActivity pMainClass;
		
        public SelectMembersListAdapter(Context c, ArrayList<String> theStrings) 
        {
                mInflater = LayoutInflater.from(c);
                // Because the list is copied, later changes to mVoters only show once a new
                // adapter is set.
                appStrings = new ArrayList<String>(theStrings);
                // The context must be a ShowVotersActivity, or this cast throws
                // ClassCastException; it supplies the session token and the context for image
                // loads.
                pMainClass = (ShowVotersActivity)c;
        }
        
        /**
         * The number of items in the list is determined by the number of voters.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return appStrings.size();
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
            if (convertView == null) 
            {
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
            
			// If parsing fails, the row is returned without its name, icon or picture being
			// updated for this position.
			try {
				// Example: Y{"user_id":"7","name":"Ann"} gives user 7 named Ann with the up icon.
				// Any value without a leading Y, including N, gets the down icon.
				JSONObject rec = new JSONObject(val.substring(1));	// Skip first char which is Y or N
				String id = JsonParser.getString(rec, "user_id");
				String nm = JsonParser.getString(rec, "name");
				holder.lblName.setText(nm);
				holder.lblName.setTextColor(getResources().getColor(R.color.solid_purple));
				holder.imgCheckbox.setBackgroundResource((val.startsWith("Y")) ? R.drawable.icon_pollup_gray : R.drawable.icon_polldown_gray);
	            
	            String session_token = Session.getInstance().getToken(pMainClass);
	            BitmapUtils.getImageForUserId(pMainClass, session_token, id, 0L, holder.imgImage, 150, 150, R.drawable.no_image_contact);
			} catch (JSONException e) {
			}
            
    		return convertView;
        }

		
	}
	
	/**
	 * Holds a row's child views so a recycled row can be rebound without new findViewById calls.
	 */
	static class PeopleViewHolder 
	{
		ImageView 	imgImage;
		TextView  	lblName;
		ImageView 	imgCheckbox;
	}
}
