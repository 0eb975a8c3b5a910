/*
 * Returns the name of the Wi-Fi network the current Unity activity is connected to, with quote
 * characters removed, or an empty string when Wi-Fi is off or not connected to a network.
 */
package timeplay.webutils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

public class Network
{

public static String _GetSSID()
    {

        
        WifiManager wifiManager = (WifiManager)UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String result="";
        boolean wifiConnected = false;
        // A network id of -1 means Wi-Fi is on but not connected to any network.
        if(wifiManager.isWifiEnabled() && wifiInfo.getNetworkId() != -1){
             wifiConnected = true;
        }
       
        
	if(wifiConnected) {
            // getSSID returns the name in double quotes, so "\"Home\"" becomes Home; quotes inside
            // the name are removed too.
            result = wifiInfo.getSSID().replace("\"","");
	}
                       
        return result;
        
    }

}
