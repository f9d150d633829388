/*
 * Declares the notifications activity, whose creation only runs the platform's default setup.
 */
package com.belrarex.zula.activities.notifications;

import android.app.Activity;
import android.os.Bundle;

public class NotificationsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
