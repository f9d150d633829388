/*
 * Handles system network broadcasts. A connectivity change re-checks internet access and pushes
 * the result into the NetworkState singleton, while the three Wi-Fi actions are only logged.
 */
package com.belrarex.zula.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.belrarex.zula.ShShGeneralUtils;
import com.belrarex.zula.constants.Definitions;

/**
* Receives network change broadcasts, updates the cached NetworkState and logs Wi-Fi events.
 */
public class ConnectivityGauge extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Definitions.LOG_TAG,"Network Gauge : Intent " + intent + " Extrans " + intent.getExtras());
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The status is re-read through IsInternetConnected rather than taken from the intent;
            // NetworkState applies it via a posted Runnable and restarts its poll interval.
            NetworkState.getInstance().setConnectionStatus(ShShGeneralUtils.IsInternetConnected(context));
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_UNKNOWN);
            // Every state other than WIFI_STATE_ENABLED, including enabling, disabling and the
            // WIFI_STATE_UNKNOWN default for a missing extra, is logged as Disabled.
            String wifiSuff = wifiState == WifiManager.WIFI_STATE_ENABLED ? "Enabled" : "Disabled";
            Log.d(Definitions.LOG_TAG,"Network gauge : Wifi " + wifiSuff);
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
            NetworkInfo net = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            Log.d(Definitions.LOG_TAG,"Network gauge : " + action + " " + net.getState().name());
        } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            // A missing extra reads as false and is logged as DISCONNECTED.
            boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);

            final String connectedStr = connected ? "CON" : "DISCONNECTED";
            Log.d(Definitions.LOG_TAG,"Network gauge : " + action + " " + connectedStr);

        }
    }

}
