/*
 * Binds notification posts to list rows, each a recycled or newly inflated RelativeLayout with a
 * photo, a time, a sender name and a body. getView looks up the post by position in the
 * NotificationItems given at construction. It loads the sender photo at 150 by 150 through
 * BitmapUtils, formats the timestamp, and joins the post's content texts into the body.
 */
package com.belrarex.zula.activities.notifications;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrarex.zula.DateTimeUtils;
import com.belrarex.zula.R;
import com.belrarex.zula.model.server_interface.types.NotificationItems;
import com.belrarex.zula.model.server_interface.types.NotificationItems.PostItem;
import com.belrarex.zula.model.server_interface.types.NotificationItems.PostItem.ContentItem;
import com.belrarex.zula.utils.BitmapUtils;

public class NotificationListAdapter extends BaseAdapter {

    private NotificationItems items;
    private Context context;

    public NotificationListAdapter(Context context, NotificationItems items) {
        this.context = context;
        this.items = items;
    }

	@Override
    public int getCount() {
        return 0;
    }

    @Override
    public PostItem getItem(int i) {
        return this.items.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply its position.
        return i;
    }

    @Override
    public View getView(int position, View retVal, ViewGroup parent) {

      	final PostItem item = getItem(position);

        // A recycled row is cast straight to RelativeLayout, so this adapter expects every
        // recycled view to come from the same notification layout.
        RelativeLayout layout = (RelativeLayout)retVal;
		if (layout == null) {
			layout = (RelativeLayout) View.inflate(this.context, R.layout.zula_item_notification, null);
		}

        ImageView imgImage = (ImageView)layout.findViewById(R.id.imgImage);
        TextView lblTime = (TextView)layout.findViewById(R.id.lblTime);
        TextView lblName = (TextView)layout.findViewById(R.id.lblName);
        TextView lblBody = (TextView)layout.findViewById(R.id.lblBody);

	    // The cache entry for this URL is cleared before the load below, so the load sees the
	    // cache after any clearing.
	    BitmapUtils.clearItemOlderThan(item.photo_url, (long) item.photo_timestamp, 1000);
        BitmapUtils.offlineReadImageFromUrl(this.context
                                          , item.photo_url
                                          , imgImage
                                          , 150, 150
                                          , R.drawable.no_image, R.drawable.no_image_dark);
        // The timestamp is truncated to long before formatting.
        lblTime.setText(DateTimeUtils.stringDateSimplified((long) item.timestamp));
        lblName.setText(item.from_name);
        lblBody.setText(getContentText(item));

        return layout;
    }

	private String scheduleUpdateForThreadDetails(PostItem item, TextView threadName, ImageView threadPhoto) {
		return "";
	}

    /**
     * Texts are joined with newlines, and a separator is added only once the builder is non-empty:
     * ["a", "b"] gives "a\nb", ["", "b"] gives "b" with no leading newline, and an empty array
     * gives "".
     */
    private String getContentText(PostItem item) {

        StringBuilder retVal = new StringBuilder();

        for (int i = 0; i < item.contentItems.length; i++) {
            ContentItem contentItem = item.contentItems[i];
            if (retVal.length() > 0) {
                retVal.append("\n");
            }
            retVal.append(contentItem.text);
        }

        return retVal.toString();

    }

}
