/*
 * Checks the Network class's SSID lookup against the Wi-Fi shadow, and the reply that Advertising
 * sends to Unity when no advertising ID is obtained, which is read back from the "Unity" log tag.
 */
package timeplay.webutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WebUtilsTest {

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void ssidLosesItsQuotesAndIsEmptyWhenNotAssociated() {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setNetworkId(3);
        shadowOf(wifi).setConnectionInfo(info);
        // The quotes around the SSID are stripped.
        assertEquals("Home", Network._GetSSID());

        shadowOf(info).setNetworkId(-1);
        // Network id -1 means not associated, which gives an empty string instead of the SSID.
        assertEquals("", Network._GetSSID());

        shadowOf(info).setNetworkId(3);
        wifi.setWifiEnabled(false);
        // With Wi-Fi disabled the result is empty too, even with a valid network id.
        assertEquals("", Network._GetSSID());
    }

    @Test
    public void advertisingIdWithoutPlayServicesRepliesOnce() throws Exception {
        ShadowLog.clear();
        // Threads the call starts are found by comparing against this snapshot and are joined, up
        // to ten seconds each, before the log is read.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Private, as Unity reaches it through JNI.
        Method call = Advertising.class.getDeclaredMethod("GetAdvertiserIdAsync");
        call.setAccessible(true);
        call.invoke(null);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10000);
            }
        }
        // Exactly one reply is expected, with id 0 and isLimitAdTrackingEnabled False, when no
        // advertising ID can be obtained.
        assertEquals(Collections.singletonList("NativeEventHandler.OnAndroidAdvertisingIdInfoReceived(id=0;isLimitAdTrackingEnabled=False)"),
                ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList()));
    }
}
