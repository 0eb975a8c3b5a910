/*
 * Checks that Manager reads the network operator, operator name and country from the
 * TelephonyManager shadow, and that it splits the operator string into two numeric codes.
 */
package timeplay.carrierinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Values set on this shadow reach Manager through the application's TelephonyManager.
        telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
    }

    @After
    public void tearDown() {
        // Each test has a new application, and so a new TelephonyManager.
        Manager.mTeleManager = null;
    }

    @Test
    public void namesComeFromTheSimNetwork() {
        telephony.setNetworkOperator("310260");
        telephony.setNetworkOperatorName("T-Mobile");
        telephony.setNetworkCountryIso("us");
        assertEquals("310260", Manager._getNetworkOperator());
        assertEquals("T-Mobile", Manager._getNetworkOperatorName());
        assertEquals("us", Manager._getNetworkCountryIso());
    }

    @Test
    public void codesAreSplitFromTheOperatorString() {
        String[] operators = {"310260", "310", "31"};
        // The first three characters give the country code and the rest give the network code:
        // "310" gives 310 and -1, and "31", too short for either, gives -1 for both.
        int[][] codes = {{310, 260}, {310, -1}, {-1, -1}};
        for (int i = 0; i < operators.length; i++) {
            telephony.setNetworkOperator(operators[i]);
            // The operator string is the assertion message, so a failure names the case that
            // broke.
            assertEquals(operators[i], codes[i][0], Manager._getCountryCode());
            assertEquals(operators[i], codes[i][1], Manager._getNetworkCode());
        }
    }
}
