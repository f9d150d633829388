/*
 * Splits the current network operator code into country code (MCC) and network code (MNC), and
 * also keeps the ISO country code. It returns null when telephony is unavailable or the operator
 * string is shorter than five characters.
 */
package com.belrarex.zula.utils.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.belrarex.zula.utils.type_utils.StrUtils;

public class SMSParams {

    private String isocc;
    private String mcc;
    private String mnc;

    public static SMSParams getSmsParams(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (mTelephonyManager == null){
            return null;
        }
        String networkOperator = mTelephonyManager.getNetworkOperator();

        // MCC is always three digits and MNC two or three, so anything shorter than five cannot be
        // split.
        if (networkOperator == null || networkOperator.length() < 5){
            return null;
        }

        String isocc = mTelephonyManager.getNetworkCountryIso();
        String mcc = networkOperator.substring(0, 3);
        // For example, "310260" yields mcc "310" and mnc "260", and "23415" yields "234" and "15".
        String mnc = networkOperator.substring(3);
        return new SMSParams(isocc, mcc, mnc);
    }

    private SMSParams(String isocc, String mcc, String mnc) {
        this.isocc = isocc;
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public String getIsocc() {
        return isocc;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }

    /**
     * Delegates to StrUtils.allValid over all three fields together.
     */
    public boolean valid(){
        return StrUtils.allValid(isocc, mcc, mnc);
    }
}
