/*
 * Static helpers called from Unity, each taking its context from UnityPlayer.currentActivity. They
 * read the Smart Network Switch global setting, check Wi-Fi state and details, open system
 * settings screens, and request a Wi-Fi network that the whole process is then bound to. The only
 * shared state is the last network callback, which lets a repeated bind release the previous
 * request. The permission check and the permission request choose the same branch from the OS
 * release: exactly 6.0 uses WRITE_SETTINGS, and any other API 23+ release uses
 * CHANGE_NETWORK_STATE.
 */
package timeplay.networkutils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    // Main settings entry for SNS
    private static final String SNS_SETTING = "wifi_watchdog_poor_network_test_enabled";

    // Request code used when requesting CHANGE_NETWORK_STATE
    private static final int REQUEST_CHANGE_NETWORK_STATE = 1;

    /**
     * Compared for exact equality with Build.VERSION.RELEASE, so "6.0.1" does not match.
     */
    private static final String VERSION_6_0 = "6.0";

    // The Wi-Fi request of the last bindTrafficToWifi call; a new call releases it first.
    private static ConnectivityManager.NetworkCallback wifiCallback;

    /**
     * True only when the global setting exists and holds exactly 1; a value of 0 or 2, or a
     * missing key, gives false.
     */
    public static boolean isSmartNetworkSwitchEnabled(){
        Log.d(TAG, "Checking setting: "+ SNS_SETTING);
        Context context = UnityPlayer.currentActivity;

        // Stays 0 when the key is missing, so the final log line then reports 0.
        int result = 0;
        boolean isSwitchOn = false;

        try {
            result = Settings.Global.getInt(context.getContentResolver(), SNS_SETTING);
            isSwitchOn = (result == 1);
        } catch (Settings.SettingNotFoundException e) {
            Log.d(TAG, "Setting not found: " + e.toString());
            isSwitchOn = false;
        }

        Log.d(TAG, "result: "+ result + ", isSwitchOn: "+ isSwitchOn);
        return isSwitchOn;
    }

    /**
     * Tells only whether the key exists; its value is read just for logging.
     */
    public static boolean isSmartNetworkSwitchSettingAvailable(){
        Log.d(TAG, "Checking for setting: "+ SNS_SETTING);
        Context context = UnityPlayer.currentActivity;

        boolean isSettingAvailable = false;

        try {
            // getInt throws SettingNotFoundException for an absent key, so reaching the next line
            // proves the setting exists.
            Log.d(TAG, "Setting found. Value: "+ Settings.Global.getInt(context.getContentResolver(), SNS_SETTING));
            isSettingAvailable = true;
        } catch (Settings.SettingNotFoundException e) {
            Log.d(TAG, "Setting not found: " + e.toString());
            isSettingAvailable = false;
        }

        return isSettingAvailable;
    }

    public static boolean isWiFiConnected(){
        boolean isWiFiConnected = false;
        Context context = UnityPlayer.currentActivity;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;

        // On API 21+ the loop stops at the first Wi-Fi entry, and the result is that entry's
        // isConnected, even if a later Wi-Fi network is connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "Checking WiFi connectivity w/ API >= 21");
            Network[] networks = connManager.getAllNetworks();

            for (int i = 0; i < networks.length; ++i){
                info = connManager.getNetworkInfo(networks[i]);
                // A network that disconnected since getAllNetworks has no info.
                if (info == null)
                    continue;

                Log.d(TAG, "Type: "+ info.getType());
                Log.d(TAG, "TypeName: "+ info.getTypeName());

                if (info.getType() == ConnectivityManager.TYPE_WIFI){
                    Log.d(TAG, "isAvailable: "+ info.isAvailable());
                    Log.d(TAG, "isConnectedOrConnecting: "+ info.isConnectedOrConnecting());
                    Log.d(TAG, "isConnected: "+ info.isConnected());
                    isWiFiConnected = info.isConnected();
                    break;
                }
            }
        } else {
            Log.d(TAG, "Checking WiFi connectivity w/ API < 21");
            info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isWiFiConnected = info.isConnected();
        }

        return isWiFiConnected;
    }

    /**
     * Returns two strings, the supplicant state name and the detailed state derived from it, both
     * left empty when getConnectionInfo returns null.
     */
    public static String[] getConnectedWiFiDetails(){
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        String[] result = {"", ""};

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo != null){
            SupplicantState state = wifiInfo.getSupplicantState();
            // getDetailedStateOf maps the supplicant state onto the coarser
            // NetworkInfo.DetailedState values.
            NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(state);

            result[0] = state.toString();
            result[1] = detailedState.toString();
        }

        return result;
    }

    /**
     * Reports whether the hardware supports the 5 GHz band, not whether the device is using it.
     */
    public static boolean is5GHzEnabled()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.is5GHzBandSupported();

    }

    public static void showWiFiSettings(){
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Starting an intent that no activity resolves throws ActivityNotFoundException, so the
        // screen opens only when one exists and otherwise the call does nothing.
        if (doesActivityExist(intent))
        {
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    public static void showNotificationSettings(){
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

        // Below API 26 the package and uid travel in plain string extras; from API 26 the package
        // goes in Settings.EXTRA_APP_PACKAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        else
        {
            //From API 26 the package is passed via Settings.EXTRA_APP_PACKAGE
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }

        if (doesActivityExist(intent))
        {
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    /**
     * Asks the system for a Wi-Fi network and, once one is available, routes all of the process's
     * network traffic through it. Below API 21 it only logs.
     */
    public static void bindTrafficToWifi()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Log.d(TAG, "bindTrafficToWifi");
            final ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            // Unregistering the previous callback first keeps at most one request from this class
            // alive, so repeated calls don't pile up requests.
            if (wifiCallback != null)
                cm.unregisterNetworkCallback(wifiCallback);
            // The assignment inside the argument stores the callback before registration, so the
            // next call can release it. The request stays active until that callback is
            // unregistered.
            cm.requestNetwork(builder.build(), wifiCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.d(TAG, "onAvailable callback");
                    Log.d(TAG, "Network: "+ network.toString());

                    // bindProcessToNetwork exists from API 23; on API 21-22 the older static
                    // setProcessDefaultNetwork does the same job.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        Log.d(TAG, "bindProcessToNetwork");
                        cm.bindProcessToNetwork(network);
                    }
                    else
                    {
                        Log.d(TAG, "setProcessDefaultNetwork");
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }

                // The remaining callbacks only log, so the process binding made in onAvailable
                // stays as it is when the network changes or is lost.
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    Log.d(TAG, "onCapabilitiesChanged: "+ networkCapabilities.toString());
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    Log.d(TAG, "onLinkPropertiesChanged: "+ linkProperties.toString());
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    Log.d(TAG, "onLosing: "+ maxMsToLive);
                }

                @Override
                public void onLost(Network network) {
                    Log.d(TAG, "onLost: "+ network.toString());
                }
            });
        } else {
            Log.d(TAG, "bindTrafficToWifi not supported for API < 21");
        }
    }

    /**
     * Answers whether the permission that requestRequiredPermission would ask for is already held:
     * WRITE_SETTINGS through canWrite on exactly 6.0, CHANGE_NETWORK_STATE on other API 23+
     * releases, and true below API 23.
     */
    public static boolean hasRequiredPermission()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (isBuildVersion6_0())
            {
                if (Settings.System.canWrite(context))
                {
                    Log.d(TAG, "WRITE_SETTINGS: Granted");
                    return true;
                }
                Log.d(TAG, "WRITE_SETTINGS: Denied");
                return false;
            }
            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                Log.d(TAG, "android.permission.CHANGE_NETWORK_STATE: Granted");
                return true;
            }
            Log.d(TAG, "android.permission.CHANGE_NETWORK_STATE: Denied");
            return false;
        }
        // Below Android M the permission is granted at install time
        return true;
    }

    /**
     * Uses the same branches as hasRequiredPermission so that the request matches what is checked;
     * below API 23 it does nothing.
     */
    public static void requestRequiredPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (isBuildVersion6_0())
            {
                requestWriteSettingsPermission();
            }
            else
            {
                requestChangeNetworkStatePermission();
            }
        }
    }

    /**
     * The result arrives asynchronously in the activity's onRequestPermissionsResult under
     * REQUEST_CHANGE_NETWORK_STATE, not as a return value.
     */
    public static void requestChangeNetworkStatePermission()
    {
        Activity activity = UnityPlayer.currentActivity;

        String[] permissionsToBeRequested = {Manifest.permission.CHANGE_NETWORK_STATE};

        Log.d(TAG, "requesting permission: "+ permissionsToBeRequested[0]);
        ActivityCompat.requestPermissions(activity, permissionsToBeRequested, REQUEST_CHANGE_NETWORK_STATE);
    }

    /**
     * Opens the system screen where the user grants this package write-settings access. No outcome
     * comes back, so the grant shows only when hasRequiredPermission is called again.
     */
    public static void requestWriteSettingsPermission()
    {
        Log.d(TAG, "requesting WRITE_SETTINGS permission");
        Activity activity = UnityPlayer.currentActivity;
        Intent intent= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The "package:" URI makes the screen show this app's toggle rather than a list of apps.
        intent.setData(Uri.parse("package:"+activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static String getDeviceManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static boolean isBuildVersion6_0()
    {
        return Build.VERSION.RELEASE.equals(VERSION_6_0);
    }

    private static boolean doesActivityExist(Intent intent)
    {
        Activity activity = UnityPlayer.currentActivity;
        // MATCH_DEFAULT_ONLY limits the lookup to activities that accept CATEGORY_DEFAULT, the
        // same rule startActivity applies when it resolves an implicit intent.
        if(  activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null )
            return true;

        return false;
    }
}
