/*
 * Shared base for the SDK's activities. Each instance registers a receiver for a finish-all
 * broadcast in onCreate and removes it in onDestroy. It remembers the last resumed activity,
 * reports visibility to the screen event dispatcher, and opens and closes a Flurry session around
 * onStart and onStop. It also picks up an object handed over through a UUID key in the launch
 * intent. Its back-key and search-key handling stays off until a subclass overrides the ignore
 * methods.
 */
package com.belmevia.sdk.pub.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.events.ScreenEventDispatcher;
import com.belmevia.sdk.lib.messaging.transfer.ConnectionState;
import com.belmevia.sdk.lib.util.memory.SoftReferenceRegistry;
import com.belmevia.sdk.pub.data.IDataChangedListener;
import com.belmevia.sdk.thirdparty.flurry.FlurryManager;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Base Activity class, mostly used for global control, e.g.
 * closing all running activities.
 */
public abstract class SCBaseActivity extends Activity {

    public static final String FINISH_ALL_ACTIVITIES_ACTION = "com.belmevia.app.android.friendcaller.FINISH_ALL_ACTIVITIES_ACTION";
    /**
     * Built once when the class loads; every instance registers its receiver with this same
     * filter.
     */
    public static final IntentFilter INTENT_FILTER = createIntentFilter(); 
    private final BaseActivityReceiver _baseActivityReceiver = new BaseActivityReceiver(this);
    private static boolean			 _test = false;
    private boolean _isTrackingBackButton = false;
    private final IDataChangedListener<Boolean> _exitListener = exit -> {
        if (Boolean.TRUE.equals(exit)) {
            finish();
        }
    };
    
    /**
     * Weak, so a closed activity can still be collected. It is set on each onResume and not
     * cleared on pause, so it names the last resumed instance.
     */
    private static WeakReference<SCBaseActivity> __topActivity;
    
    private static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(FINISH_ALL_ACTIVITIES_ACTION);
        return filter;
    }
    
    private Object _extraData;
    private UUID	_extraDataKey;
    
    protected void registerBaseActivityReceiver(){
        registerReceiver(_baseActivityReceiver, INTENT_FILTER);
    }

    protected void unRegisterBaseActivityReceiver(){
        unregisterReceiver(_baseActivityReceiver);
    }
    
    /**
     * Sends the broadcast that each instance's receiver listens for while it is registered,
     * between onCreate and onDestroy.
     */
    public static void closeAllActivities(Context ctx){
        Intent intent = new Intent(FINISH_ALL_ACTIVITIES_ACTION);
        ctx.sendBroadcast(intent);
    }
    
    public static SCBaseActivity getTopActivity() {
    	return __topActivity == null ? null : __topActivity.get();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initExtraData();
        registerBaseActivityReceiver();
    }

    @Override
    protected void onResume() {
        Ln.d("fc_tmp", "BaseActivity.onResume() - Service available: %b / %s", 
        		ConnectionState.getInstance().isServiceAvailable(), 
        		ConnectionState.getServiceState(this));
        // Set before super.onResume, so getTopActivity already returns this instance during
        // subclass resume work.
        __topActivity  = new WeakReference<SCBaseActivity>(this);
		super.onResume();
		ScreenEventDispatcher.getInstance().setActivityVisible(getClass(), true);
   }
    
	@Override
	protected void onPause() {
		showFilterBox(false);
		ScreenEventDispatcher.getInstance().setActivityVisible(getClass(), false);
		super.onPause();
	}

    @Override
    protected void onStart() {
        super.onStart();
        FlurryManager.startSession(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.endSession(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // the catch keeps onDestroy from failing in that case.
        try {
            unRegisterBaseActivityReceiver();
			System.gc();
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }

    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                try {
					((ViewGroup) view).removeAllViews();
				} catch (Throwable e) {

				}
            }
        }
    }

    /**
     * The UUID arrives split into two long extras, and getLong yields 0 for a missing key, so both
     * halves must be nonzero. For example, 0x1234 and 0x5678 give the key
     * 00000000-0000-1234-0000-000000005678. The registry holds only a soft reference, so the
     * object may already be collected, and _extraData then stays null.
     */
    private void initExtraData() {
    	Bundle extras = getIntent().getExtras();
    	if(extras != null) {
    		long mostSig = extras.getLong("com.belmevia.app.android.friendcaller.dataMostSigBits");
    		long leastSig = extras.getLong("com.belmevia.app.android.friendcaller.dataLeastSigBits");
    		if(mostSig != 0 && leastSig != 0) {
    			_extraDataKey = new UUID(mostSig, leastSig);
    			SoftReference<Object> refExtraData = SoftReferenceRegistry.get(_extraDataKey);
    			if(refExtraData != null)
    				_extraData = refExtraData.get();
    		}
    	}
    }
    public Object getExtraData() {
    	return _extraData;
    }
    
    public UUID getExtraDataKey() {
    	return _extraDataKey;
    }
    
    /**
     * Returns true, so the base back-key logic stays off until a subclass overrides this to return
     * false.
     */
    protected boolean ignoreBackPressedHandling() {
    	return true;
    }

    protected boolean ignoreSearchPressedHandling() {
    	return true;
    }

    /**
     * Drops a pending back press so that a later key-up does not reach onBackButtonPressed.
     */
    protected void resetBackPressedTrack() {
        _isTrackingBackButton = false;
    }

    private void handleBackPressed() {
        onBackButtonPressed();
    }
    
    protected void onBackButtonPressed() {
    }
    
    protected void onSearchPressed() {
    	showFilterBox(true);
    }
    
    public void hideFilterKeyboard () {
    	
    }
    public void showFilterBox(boolean show) {
    	
    }
    
    private boolean isFilterBoxVisible() {
    	return false;
    }
    
    protected boolean getHideFilterOnBackPressed() {
    	return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
    	// Only the first down event of a press counts. Auto-repeat events have a repeat count
    	// above 0 and fall through to the else branch, which also clears any tracked press.
    	if(!ignoreBackPressedHandling() && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		if(isFilterBoxVisible() && getHideFilterOnBackPressed()) {
    			showFilterBox(false);
    		} else {
    			// Track the back-button
    			_isTrackingBackButton = true;
    		}
    		handled = true;
    	} else {
    		resetBackPressedTrack();
	    	if(!ignoreSearchPressedHandling() && keyCode == KeyEvent.KEYCODE_SEARCH){
	    		onSearchPressed();
	   		}
	   		handled = super.onKeyDown(keyCode, event);
    	}
   		return handled;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	// Key-up fires the back action only when its matching key-down set tracking. An up event
    	// for a press that began elsewhere, or that was held long enough to repeat, goes to super
    	// instead.
    	if(!ignoreBackPressedHandling() && keyCode == KeyEvent.KEYCODE_BACK && _isTrackingBackButton) {
    		_isTrackingBackButton = false;
    		handleBackPressed();
    		handled = true;
    	} else {
    		handled = super.onKeyUp(keyCode, event);
    	}
    	return handled;
    }
    


   
	public View getView() {
		return null;
	}

}
