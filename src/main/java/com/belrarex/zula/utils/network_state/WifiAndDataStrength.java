/*
 * Rates the current connection as one of four Strength values. Over Wi-Fi the rating is read on
 * demand from the Wi-Fi RSSI. Otherwise the latest cellular rating is used, which a listener keeps
 * updated between start and stop.
 */
package com.belrarex.zula.utils.network_state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class WifiAndDataStrength {

    /**
     * Latest cellular rating, written by the listener; it stays FAIR until the first signal
     * callback arrives.
     */
    private Strength level = Strength.FAIR;
    private PhoneStateListener listener;

    /**
     * Keeps the listener in a field so that stop can unregister the same instance; start must run
     * before stop.
     */
    public void start(Context context){
        TelephonyManager telephonyManager=
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        listener = new DataSignalStateListener(telephonyManager);
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Registering the same listener again with LISTEN_NONE ends the callbacks.
     */
    public void stop(Context context){
        TelephonyManager telephonyManager=
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    public Strength getLevel(Context context) {
        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi takes priority, so while it is connected the cellular rating is ignored.
        if (mWifi.isConnected()) {
            return getWifiStrength(context);
        } else {
            return level;
        }
    }

    public enum Strength {NONE, POOR, FAIR, GOOD};

    private class DataSignalStateListener extends PhoneStateListener {
        private final TelephonyManager telephonyManager;

        public DataSignalStateListener(TelephonyManager telephonyManager) {
            this.telephonyManager = telephonyManager;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_CDMA) {
                //  thresholds in dBm
                int cdmaDbm = signalStrength.getCdmaDbm();
                // Each check runs only when the ones before it failed; for example -90 dBm is not
                // below -100 or -95 but is below -85, so it rates FAIR.
                level = cdmaDbm < -100 ? Strength.NONE :
                        cdmaDbm < -95 ? Strength.POOR :
                        cdmaDbm < -85 ? Strength.FAIR :
                        Strength.GOOD;
            } else if (type == TelephonyManager.PHONE_TYPE_GSM) {
                //  99 means the signal strength is unknown
                int rssi = signalStrength.getGsmSignalStrength();
                // The raw value is an ASU number, not dBm; for example 12 fails the checks for 5
                // and 10 but passes the one for 20, so it rates FAIR.
                level = rssi == 99 || rssi < 5 ? Strength.NONE :
                        rssi < 10 ? Strength.POOR :
                        rssi < 20 ? Strength.FAIR :
                        Strength.GOOD;
            }
            else{
                // Phone types other than CDMA and GSM always rate NONE.
                level = Strength.NONE;
            }
        }
    }

    /**
     * Static and independent of the listener, so it can be called without start.
     */
    public static Strength getWifiStrength(Context context){
        Strength level;
        try{
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int rssi = wm.getConnectionInfo().getRssi();
            // Bucket count equals the number of enum values (4), so calculateSignalLevel returns 0
            // to 3, which maps onto NONE to GOOD in order.
            int qualities = Strength.values().length;
            int signalLevel = WifiManager.calculateSignalLevel(rssi, qualities);
            level = signalLevel == 0 ? Strength.NONE :
                    signalLevel == 1 ? Strength.POOR:
                    signalLevel == 2 ? Strength.FAIR : Strength.GOOD;
        }
        catch(Exception e){
            level = Strength.NONE;
        }
        return level;
    }


}
