/*
 * Checks NetworkUtils against Robolectric shadows of the Android services it uses. These cover the
 * global smart network switch setting, Wi-Fi connection state and details, and settings screens
 * that open only when an activity resolves them. They also cover binding process traffic to a
 * Wi-Fi network, the permission path chosen by the release string, and the device manufacturer.
 * Each test gets a new activity as UnityPlayer.currentActivity and its own application.
 */
package timeplay.networkutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    /**
     * Global setting key: absent means neither enabled nor available, 0 means available but off,
     * and only 1 means enabled.
     */
    private static final String SNS_SETTING = "wifi_watchdog_poor_network_test_enabled";

    /**
     * Initialised for each test instance, so it holds that test's application.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void smartNetworkSwitchIsOnOnlyAtOne() {
        // Before any value is written the setting is absent, so both checks are false.
        assertFalse(NetworkUtils.isSmartNetworkSwitchEnabled());
        assertFalse(NetworkUtils.isSmartNetworkSwitchSettingAvailable());
        Settings.Global.putInt(application.getContentResolver(), SNS_SETTING, 0);
        assertFalse(NetworkUtils.isSmartNetworkSwitchEnabled());
        assertTrue(NetworkUtils.isSmartNetworkSwitchSettingAvailable());
        Settings.Global.putInt(application.getContentResolver(), SNS_SETTING, 1);
        assertTrue(NetworkUtils.isSmartNetworkSwitchEnabled());
    }

    @Test
    public void wiFiIsConnectedOnlyWithAConnectedWiFiNetwork() {
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        NetworkInfo.State[] states = {NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED};
        NetworkInfo.DetailedState[] detailed = {NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.DetailedState.CONNECTED};
        for (int i = 0; i < states.length; i++) {
            // Cleared each round so that exactly one Wi-Fi network is seen, disconnected in the
            // first round and connected in the second.
            shadowOf(connectivity).clearAllNetworks();
            shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1),
                    ShadowNetworkInfo.newInstance(detailed[i], ConnectivityManager.TYPE_WIFI, 0, true, states[i]));
            assertEquals(i == 1, NetworkUtils.isWiFiConnected());
        }
    }

    @Test
    public void wiFiDetailsAndBand() {
        WifiManager wifi = application.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setIs5GHzBandSupported(true);
        // With supplicant state COMPLETED, the details are that state's name followed by
        // OBTAINING_IPADDR, not the same state twice.
        assertArrayEquals(new String[]{"COMPLETED", "OBTAINING_IPADDR"}, NetworkUtils.getConnectedWiFiDetails());
        assertTrue(NetworkUtils.is5GHzEnabled());
    }

    @Test
    public void settingsScreensOpenOnlyWhenResolved() {
        NetworkUtils.showWiFiSettings();
        NetworkUtils.showNotificationSettings();
        // No activity is registered for either action yet, so neither call may start anything.
        assertNull(shadowOf(application).getNextStartedActivity());

        for (String action : new String[]{Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_APP_NOTIFICATION_SETTINGS}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = "com.android.settings.Settings";
            // An intent carrying only the action matches, which makes both settings screens
            // resolvable from here on.
            shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
        NetworkUtils.showWiFiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
        NetworkUtils.showNotificationSettings();
        Intent notifications = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // The notification screen is aimed at this app through EXTRA_APP_PACKAGE.
        assertEquals(application.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void trafficIsBoundToTheWiFiNetworkWhenAvailable() {
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        NetworkUtils.bindTrafficToWifi();
        // Nothing is bound until a network callback fires.
        assertNull(connectivity.getBoundNetworkForProcess());
        Network wifi = ShadowNetwork.newInstance(7);
        // Delivers a network with id 7 to the first registered callback; the process must then be
        // bound to exactly that network.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(wifi);
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void permissionBranchFollowsTheRelease() {
        // Only the exact release "6.0" counts as 6.0, so "6.0.1" takes the runtime-permission
        // path.
        ShadowBuild.setVersionRelease("6.0.1");
        assertFalse(NetworkUtils.isBuildVersion6_0());
        shadowOf(application).denyPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        assertFalse(NetworkUtils.hasRequiredPermission());
        NetworkUtils.requestRequiredPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CHANGE_NETWORK_STATE}, request.requestedPermissions);
        // The request asks only for CHANGE_NETWORK_STATE and uses request code 1.
        assertEquals(1, request.requestCode);
        shadowOf(application).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        assertTrue(NetworkUtils.hasRequiredPermission());

        ShadowBuild.setVersionRelease("6.0");
        assertTrue(NetworkUtils.isBuildVersion6_0());
        // On release 6.0 the check goes by the WRITE_SETTINGS app op instead, so MODE_ERRORED
        // makes it fail even though the permission was granted above.
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), application.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(NetworkUtils.hasRequiredPermission());
        NetworkUtils.requestRequiredPermission();
        Intent writeSettings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        // The write-settings screen is aimed at this app by a "package:" data URI.
        assertEquals("package:" + application.getPackageName(), writeSettings.getDataString());
    }

    @Test
    public void deviceManufacturerComesFromBuild() {
        ShadowBuild.setManufacturer("Samsung");
        assertEquals("Samsung", NetworkUtils.getDeviceManufacturer());
    }
}
