/*
 * Static network checks and a debug dump of JSON objects. IsInternetConnected reports true if
 * mobile data is connected and otherwise defers to IsWiFiConnected. That method branches on
 * Build.PRODUCT: on the emulator product names it only checks the mobile network, while on a
 * device it requires Wi-Fi to be enabled, connection info to exist, the Wi-Fi network to be
 * connected, and the SSID to be non-empty. Passing bLog as true writes a Log.i trace at each
 * decision. DumpDict logs each key of a JSONObject with its value.
 */
package com.belrarex.zula;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShShGeneralUtils {

	/**
	 * Mobile data is checked first and returns at once; the Wi-Fi check runs only when mobile data
	 * is not connected or the manager is null.
	 */
	public static boolean IsInternetConnected(Context ctx)
	{
        ConnectivityManager conMgr =  (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if ( conMgr != null )
        {
    		NetworkInfo info1 = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
       		if (info1 != null && info1.getState() == NetworkInfo.State.CONNECTED)
			{
				return(true);
			}
    	}
       
        // Called with logging off, so this path writes no trace.
        return (IsWiFiConnected(ctx, false));
	}
	
	public static boolean IsWiFiConnected(Context ctx, boolean bLog)
	{
		boolean res = false;
		
	    // On these product names only the mobile network type is checked, and a false result falls
	    // through to return false.
	    if ("google_sdk".equals(Build.PRODUCT) ||
	    	"sdk".equals(Build.PRODUCT))
	    {
	    	if (bLog == true)
	    		Log.i(Definitions.LOG_TAG, "dbg: #$#$#$ running on simulator... #$#$#$");
	    	
	    	ConnectivityManager conMgr =  (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

	        if ( conMgr != null )
	        {
	    		NetworkInfo info1 = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	       		if (info1 != null && info1.getState() == NetworkInfo.State.CONNECTED)
				{
		        	if (bLog == true)
		        		Log.i(Definitions.LOG_TAG, "dbg: #$#$#$ running on simulator-OK #$#$#$");

					return(true);
				} 
	    	}
	      
        	if (bLog == true)
        		Log.i(Definitions.LOG_TAG, "dbg: #$#$#$ running on simulator-Err #$#$#$");
	    }
	    else
	    {
	    	if (bLog == true)
	    		Log.i(Definitions.LOG_TAG, "dbg: #$#$#$ running on device... #$#$#$");
	    	
			WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
	
			// A disabled Wi-Fi radio leaves res false with no further checks.
			if (!wifiManager.isWifiEnabled())
			{
	        	if (bLog == true)
	        		Log.i(Definitions.LOG_TAG, "dbg: #$#$#$ WiFi not enabled #$#$#$");
			}
			else
			{
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				
				if (wifiInfo == null)
				{
		        	if (bLog == true)
		        		Log.i(Definitions.LOG_TAG, "dbg: #$#$#$ WiFi not on #$#$#$");
				}
				else
				{
			        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			        		        
			        if (!mWifi.isConnected()) 
			        {
			        	if (bLog == true)
			        		Log.i(Definitions.LOG_TAG, "dbg: #$#$#$ WiFi not connected #$#$#$");
			        }
			        else
			        {
			        	String ssid = wifiInfo.getSSID();
			        	
			        	// Connected Wi-Fi still counts only with a non-empty SSID.
			        	if (ssid != null && ssid.length() > 0)
			        	{
			        		res = true;
			        	}
			        	else
				        {
				        	if (bLog == true)
				        		Log.i(Definitions.LOG_TAG, "dbg: #$#$#$ WiFi not on(1) #$#$#$");
				        }
			        }
				}
			}
	    }
	    	   		
		return(res);
	}
	
	/**
	 * Logs a header and then each key, trying getString, then getInt, then getBoolean, and logging
	 * the first that succeeds; a key whose name cannot be read is skipped.
	 */
	public static void DumpDict(String title, JSONObject dict)
	{
		Log.i(Definitions.LOG_TAG, String.format("dbg: ======= D I C T (%s) =======",title));
		
		JSONArray names = dict.names();
		
		// an empty object has no names
		if (names == null) return;
		
		final int tot = names.length();
		
		for (int i=0;i<tot;i++)
		{
			String name = null;
			
			try {
				name = names.getString(i);
			} catch (JSONException je) { continue; }
			
			try
			{
				final String val = dict.getString(name);
				
				Log.i(Definitions.LOG_TAG, String.format("dbg: \"%s\"=\"%s\"",name,val));
			} catch (JSONException je)
			{
				try
				{
					final int val = dict.getInt(name);
					
					Log.i(Definitions.LOG_TAG, String.format("dbg: \"%s\"=%d",name,val));
				} catch (JSONException je2)
				{
					try
					{
						final boolean val = dict.getBoolean(name);
						
						Log.i(Definitions.LOG_TAG, String.format("dbg: \"%s\"=%s",name,val ? "true" : "false"));
					} catch (JSONException je3)
					{
						Log.i(Definitions.LOG_TAG, String.format("dbg: unknown type %s",name));
					}
					
				}
				
			}
		}

	}
	
}
