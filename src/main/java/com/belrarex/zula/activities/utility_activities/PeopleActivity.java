/*
 * Shows a titled list of people, each row a caption and an avatar image, from a list passed in the
 * launching Intent. launchingIntent packs the title and the list into extras, and onCreate reads
 * them back, fills the header and attaches PeopleAdapter, which reads the shared items field. The
 * header's left and right buttons are routed to empty hooks that a subclass can override.
 * setHourglass reuses the same header to show or hide a loading indicator.
 */
package com.belrarex.zula.activities.utility_activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.ui_utils.ImageViewUtils;

import java.util.ArrayList;

public class PeopleActivity extends Activity
{
    public static final String ITEMS_EXTRA = "ItemsExtra" ;
    public static final String TITLE_EXTRA = "TitleExtra" ;

    /**
     * activityClass lets a subclass be launched with the same extras. The items are read back in
     * onCreate with getParcelableArrayListExtra, so each element must be a PersonDescriptor.
     */
    public static Intent launchingIntent(Context context,
                                         String title,
                                         ArrayList<PersonDescriptor> items,
                                         Class <? extends PeopleActivity> activityClass )
    {
        return new Intent(context , activityClass)
                .putExtra(ITEMS_EXTRA , items)
                .putExtra( TITLE_EXTRA , title ) ;
    }

// Fields:
    private ArrayList<PersonDescriptor> items;

// Activity lifecycle:

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.people_activity_layout);

        // The adapter reads this field on every call, so it must be set before the adapter is
        // attached at the end of onCreate.
        items =
            this.getIntent().getParcelableArrayListExtra( ITEMS_EXTRA ) ;

        View header = findViewById(R.id.header);
        setupTheTopBar(
                (TextView) header.findViewById(R.id.screen_title_text),
                (ImageButton) header.findViewById(R.id.screen_title_left_button),
                (ImageButton) header.findViewById(R.id.screen_title_right_button)
        );

        // The activity title is stored too, so that setHourglass with a null title can fall back
        // to it.
        this.setTitle( getTitleExtra() ) ;

        ListView listView = (ListView) findViewById(R.id.peopleListView);
        listView.setAdapter(new PeopleAdapter());
    }

    // Helpers:

    protected String getTitleExtra()
    {
        return this.getIntent().getStringExtra( TITLE_EXTRA ) ;
    }

    protected void setupTheTopBar(TextView titleView,
                                  ImageButton leftButton,
                                  ImageButton rightButton) {
        titleView.setText(getTitleExtra());
        // The anonymous listeners only forward the click, so subclasses change behaviour by
        // overriding the hooks, not by replacing the listeners.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast holds because ImageButton is a subclass of ImageView.
                onLeftClicked((ImageView)v);
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClicked((ImageView)v);
            }
        });
    }

    /**
     * Empty by default; a subclass overrides this to act on the right header button.
     */
    protected void onRightClicked(ImageView v) {

    }

    protected void onLeftClicked(ImageView v) {

    }

    protected void setHourglass(boolean onOrOff, String title) {
        View header = findViewById(R.id.header);
        TextView titleView = (TextView) header.findViewById(R.id.screen_title_text);
        // With a null title the text falls back to the activity title set in onCreate.
        titleView.setText(title == null ? this.getTitle() : title);
        ImageView hourglass = (ImageView) header.findViewById(R.id.screen_title_hourglass);
        // GONE, not INVISIBLE, so the hidden hourglass takes no space in the header.
        hourglass.setVisibility(onOrOff ? View.VISIBLE : View.GONE);

        if (onOrOff)
            ImageViewUtils.startHourglassAnimation(hourglass);
        else
            ImageViewUtils.stopHourglassAnimation(hourglass);
    }

// The ListView Adapter:

    protected class PeopleAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // The row count is the list size, so an empty list shows no rows.
            return items.size();
        }

        @Override
        public PersonDescriptor getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the row position, since PersonDescriptor carries no id of its own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View list_item_view = convertView ;
            // A row view recycled by the ListView is reused, and a new one is inflated only when
            // none is offered.
            if ( list_item_view == null )
            {
                list_item_view= View.inflate(PeopleActivity.this, R.layout.people_list_item, null);
            }

            PersonDescriptor item = getItem(position);

            TextView  userName = (TextView) list_item_view.findViewById(R.id.peopleUserCaption);
            userName.setText(item.caption);

            ImageButton avatar = (ImageButton) list_item_view.findViewById(R.id.peopleAvatarButton);
            // This runs on every bind, including recycled rows, so each row's avatar is set again
            // and never keeps the previous person's image.
            BitmapUtils.offlineReadImageFromUrl(list_item_view.getContext(), item.photoUrl,avatar ,150,150,R.drawable.no_image_dark,R.drawable.no_image_dark);

            return list_item_view;
        }

    }

}
