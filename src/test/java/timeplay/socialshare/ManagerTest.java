/*
 * Checks Manager's image sharing: an ACTION_SEND intent with text, a content URI for the image and
 * a read grant. The intent either targets one app's share activity directly or falls back to a
 * chooser, depending on which activities the package manager resolves. It also checks the
 * installed-app queries and a message dialog. Setup turns a file: URI that leaves the app into an
 * exception and clears FileProvider's cache, so each test's URIs come from its own application.
 */
package timeplay.socialshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Path inside the application's files directory, which the provider turns into a content URI
     * under files/.
     */
    private final String IMAGE = new File(application.getFilesDir(), "score.png").getPath();

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // As for a game that targets Android 7 or newer: a file URI leaving the app throws.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // FileProvider keeps the first test's folders; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private void addShareTarget(String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        // Makes the given activity resolvable for an ACTION_SEND intent of type image/png.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/png"), info);
    }

    private Intent started() {
        // Pops the oldest started intent, so successive calls return each start in order, then
        // null.
        return shadowOf(application).getNextStartedActivity();
    }

    private void assertShare(Intent share) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals("My score", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://timeplay.plugins.timeplay.share/files/score.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without this grant the receiving app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void twitterShareAimsAtTwitterElseAChooser() {
        Manager._shareTwitterImageWithText("My score", IMAGE);
        // With no matching share activity the call falls back to a chooser.
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());

        addShareTarget("com.twitter.android", "com.twitter.composer.ComposerActivity");
        Manager._shareTwitterImageWithText("My score", IMAGE);
        Intent share = started();
        assertShare(share);
        // Once the composer activity resolves, the share intent names that component directly
        // instead of going through a chooser.
        assertEquals("com.twitter.composer.ComposerActivity", share.getComponent().getClassName());
    }

    @Test
    public void facebookShareAimsAtTheComposerOnly() {
        addShareTarget("com.facebook.katana", "com.facebook.katana.activity.ShareActivity");
        Manager._shareFacebookImageWithText("My score", IMAGE);
        // An activity in the right package but with another class name is not enough, so the
        // result is still a chooser.
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());

        addShareTarget("com.facebook.katana", "com.facebook.composer.shareintent.ShareHandler");
        Manager._shareFacebookImageWithText("My score", IMAGE);
        Intent share = started();
        assertShare(share);
        assertEquals("com.facebook.composer.shareintent.ShareHandler", share.getComponent().getClassName());
    }

    @Test
    public void instagramShareIsAChooserLimitedToInstagram() {
        Manager._shareInstagramImageWithText("My score", IMAGE);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and that intent is limited to
        // one app by package, not by component.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertShare(share);
        assertEquals("com.instagram.android", share.getPackage());
    }

    @Test
    public void appsAreAvailableOnlyWhenInstalled() {
        assertFalse(Manager._isFacebookAvailable());
        assertFalse(Manager._isInstagramAvailable());
        assertFalse(Manager._isTwitterAvailable());
        for (String name : new String[]{"com.facebook.katana", "com.instagram.android", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Installing the packages, with no activities, is enough to make all three
            // availability checks true.
            shadowOf(application.getPackageManager()).installPackage(info);
        }
        assertTrue(Manager._isFacebookAvailable());
        assertTrue(Manager._isInstagramAvailable());
        assertTrue(Manager._isTwitterAvailable());
    }

    @Test
    public void dialogShowsTheMessageAndOkDismissesIt() {
        Manager.ShowDialog("Shared!", "OK");
        // The dialog may be shown from a posted task, so the looper is drained before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shared!", shadowOf(dialog).getMessage());
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
