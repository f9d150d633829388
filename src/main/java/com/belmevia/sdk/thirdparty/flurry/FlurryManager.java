/*
 * Static front for Flurry analytics through an IFlurry wrapper. The app id comes from
 * AffiliateManager, read once at class load and again at each session start. Sessions start and
 * end only when the wrapper reports the library as present and SdkConfig.analyticsEnabled is set,
 * and sessionCount holds starts minus ends for logging.
 */
package com.belmevia.sdk.thirdparty.flurry;

import android.content.Context;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.core.management.adnetwork.AdNetwork;
import com.belmevia.sdk.core.management.affiliate.AffiliateManager;
import com.belmevia.sdk.lib.config.SdkConfig;
import com.belmevia.sdkextra.pub.IFlurry;

public final class FlurryManager {
    private static IFlurry flurry = new FlurryWrapper();
    private static int sessionCount;
    private static String appId;
    
    static {
    	if(AffiliateManager.getInstance().isReady(AdNetwork.ADN_FLURRY)) {
			appId = AffiliateManager.getInstance().getAppId(AdNetwork.ADN_FLURRY, "YOUR_FLURRY_API_KEY");
    	}
    	Ln.d("fc_flurry", "Flurry.<init> - AppId: %s", appId);
    	sessionCount = 0;
    }
    
    public static void startSession(final Context context) {
    	if(!FlurryWrapper.isAvailable())
    		return;
    	
    	boolean isReady = AffiliateManager.getInstance().isReady(AdNetwork.ADN_FLURRY);
    	
    	Ln.d("fc_flurry", "Flurry.onStartSession() - id: %s, isReady: %b", appId, isReady);

    	
    	// Skips when there is neither a cached id nor a ready affiliate entry; if only the cached
    	// id exists, it is used as it is.
    	if(appId == null && !isReady)
    		return;
    	
        if(!SdkConfig.analyticsEnabled)
        	return;

    	if(AffiliateManager.getInstance().isReady(AdNetwork.ADN_FLURRY)) {
			appId = AffiliateManager.getInstance().getAppId(AdNetwork.ADN_FLURRY, "YOUR_FLURRY_API_KEY");		
    	}
        flurry.onStartSession(context, appId);
        
        sessionCount++;
        
        Ln.d("fc_flurry", "Flurry.onStartSession() - %d", sessionCount);
    }

    public static void endSession(final Context context) {
    	if(!FlurryWrapper.isAvailable())
    		return;

        if(!SdkConfig.analyticsEnabled)
        	return;

        
    	flurry.onEndSession(context);
        sessionCount--;
        
        Ln.d("fc_flurry", "Flurry.onEndSession() - %d", sessionCount);
    }
    
    /**
     * Unlike the session methods, this does not check FlurryWrapper.isAvailable; any exception,
     * including one from a null fd, is caught and printed.
     */
    public static void logEvent(FlurryEvent fd) {
    	try {
            if(!SdkConfig.analyticsEnabled)
            	return;

        	
        	flurry.onEvent(fd.getName());
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    }

    
    
}
