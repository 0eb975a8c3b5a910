/*
 * Exposes the device's mobile network operator data to Unity callers as static methods, all
 * reading from one TelephonyManager that is created on first use and cached in a static field. The
 * numeric operator string is split into its three-digit mobile country code and the remaining
 * network code, and -1 is returned when the string is null or too short for that part.
 */
package timeplay.carrierinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class Manager {

    static TelephonyManager mTeleManager;

    /**
     * Created lazily from the application context of UnityPlayer.currentActivity, so the first
     * call of any getter needs that activity to be set.
     */
    private static TelephonyManager getTelephonyManagerInstance(){
        if(mTeleManager == null){
            mTeleManager = (TelephonyManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        return mTeleManager;
    }

    public static String _getNetworkOperator(){
        return getTelephonyManagerInstance().getNetworkOperator();
    }

    public static String _getNetworkOperatorName(){
        return getTelephonyManagerInstance().getNetworkOperatorName();
    }

    public static String _getNetworkCountryIso(){
        return getTelephonyManagerInstance().getNetworkCountryIso();
    }
    /**
     * The network code is everything after the first three characters, e.g. "310260" gives 260. A
     * three-character string yields -1 here while _getCountryCode still parses it, and non-digit
     * text makes parseInt throw NumberFormatException.
     */
    public static int _getNetworkCode(){
        String operator = _getNetworkOperator();
        if(operator != null && operator.length() > 3) {
            return Integer.parseInt(operator.substring(3));
        }
        return -1;
    }
    public static int _getCountryCode(){
        String operator = _getNetworkOperator();
        if(operator != null && operator.length() >= 3) {
            return Integer.parseInt(operator.substring(0,3));
        }
        return -1;
    }

}
