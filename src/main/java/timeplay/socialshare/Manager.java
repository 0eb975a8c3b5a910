/*
 * Shares a PNG with text through Android's send intent, aimed at a particular social app, and
 * checks whether those apps are installed. Each share turns the file path into a content URI from
 * the app's FileProvider and grants the receiver read access. Two of the shares scan the
 * activities that resolve the send intent for a class-name match, pin the intent to that activity,
 * and fall back to a system chooser when nothing matches. The third pins a package and always
 * opens a chooser. ShowDialog posts a one-button message box to the UI thread.
 */
package timeplay.socialshare;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class Manager {
    private static final String TAG = "SocialSharePlugin";
    private static final String SHARE_AUTHORITY = ".timeplay.share";

    public static void _shareTwitterImageWithText(String text, String path) {
        try {
            //Create sharing action.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            File imageFileToShare = new File(path);

            // A missing file is only logged; the intent is still built and sent.
            if (!imageFileToShare.exists()) {
                Log.e(TAG, "Image file " + path + " does NOT exist!");
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            Uri uri = shareUri(imageFileToShare);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving activity read the content URI without needing storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/png");

            //Only Consider twitter app from all
            PackageManager packageManager = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
            List<ResolveInfo> resInfos =
                    packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean found = false;

            // Takes the first resolved activity whose class name contains the lowercase substring;
            // the match is case-sensitive.
            for (ResolveInfo resolveInfo : resInfos) {
                //Checking for Android App names
                if (resolveInfo.activityInfo.name.contains("twitter")) {
                    shareIntent.setClassName(
                            resolveInfo.activityInfo.packageName,
                            resolveInfo.activityInfo.name
                    );
                    found = true;
                    break;
                }
            }
            if (!found) {
                // With no match, the unpinned intent is wrapped in a chooser titled "Choose one",
                // so the user can pick any app that accepts it.
                shareIntent = Intent.createChooser(shareIntent, "Choose one");
            }

            // startActivity throws ActivityNotFoundException when nothing handles the intent; the
            // catch below only logs it, so control returns normally to Unity.
            UnityPlayer.currentActivity.startActivity(shareIntent);

        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "You don't seem to have twitter installed on this device");
        }

    }

    /**
     * Unlike the other two shares, this one has no try/catch and no scan of resolved activities;
     * setPackage restricts the chooser to that single package.
     */
    public static void _shareInstagramImageWithText(String text, String path)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.setPackage("com.instagram.android");
        File imageFileToShare = new File(path);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri(imageFileToShare));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(shareIntent, "Share to"));
    }

    public static void _shareFacebookImageWithText(String text, String path) {
        try {
            //Create sharing action.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            File imageFileToShare = new File(path);

            if (imageFileToShare.exists()) {
                Log.d(TAG, "Image file " + path + " exists!");
            } else {
                Log.e(TAG, "Image file " + path + " does NOT exist!");
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            Uri uri = shareUri(imageFileToShare);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/png");

            //Only Consider Facebook app from all
            PackageManager packageManager = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
            List<ResolveInfo> resInfos =
                    packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean found = false;
            // Only an activity whose class name contains the composer substring is accepted; other
            // activities, whether of the same app or not, are logged and the loop moves on.
            for (ResolveInfo resolveInfo : resInfos) {
                //Checking for Android App names
                if (resolveInfo.activityInfo.name.contains("com.facebook.composer")) {
                    Log.d(TAG, "Facebook share activity name: " + resolveInfo.activityInfo.name);
                    shareIntent.setClassName(
                            resolveInfo.activityInfo.packageName,
                            resolveInfo.activityInfo.name
                    );
                    found = true;
                    break;
                } else if (resolveInfo.activityInfo.name.contains("facebook")) {
                    Log.d(TAG, "Facebook type Activity: com.facebook.katana not valid for " + resolveInfo.activityInfo.name);
                    continue;
                } else {
                    Log.d(TAG, "Other Facebook type Activity: not valid for " + resolveInfo.activityInfo.name);
                }
            }
            if (!found) {
                shareIntent = Intent.createChooser(shareIntent, "Choose one");
            }

            UnityPlayer.currentActivity.startActivity(shareIntent);

        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "You don't seem to have facebook installed on this device");
        }

    }

    public static boolean _isFacebookAvailable() {
        // True if any listed package is installed; the first one found ends the search.
        return isPackageInstalled(new String[]{"com.facebook.android", "com.facebook.katana"});
    }

    public static boolean _isInstagramAvailable() {
        return isPackageInstalled(new String[]{"com.instagram.android"});
    }

    public static boolean _isTwitterAvailable() {
        return isPackageInstalled(new String[]{"com.twitter.android"});
    }

    /**
     * Posts to the UI thread so Unity can call it from its own thread. The dialog is cancelable,
     * and its single button only closes it without sending anything back to Unity.
     */
    public static void ShowDialog(final String _message, final String _okBtn) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                builder.setMessage(_message).setCancelable(true).setPositiveButton(_okBtn, dialogClickListener).show();

            }
        });
    }

    /**
     * The image as a content URI from the manifest's FileProvider, whose authority is the game's
     * package name with SHARE_AUTHORITY.
     */
    private static Uri shareUri(File imageFileToShare) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths the
        // provider declares, and the share methods let that exception propagate.
        return FileProvider.getUriForFile(UnityPlayer.currentActivity,
                UnityPlayer.currentActivity.getPackageName() + SHARE_AUTHORITY, imageFileToShare);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, which counts as not
     * installed; an empty array gives false.
     */
    private static boolean isPackageInstalled(String[] _packageNames) {
        boolean isInstalled = false;
        for (int i = 0; i < _packageNames.length; i++) {
            PackageManager pm = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
            try {
                pm.getPackageInfo(_packageNames[i], PackageManager.GET_ACTIVITIES);
                isInstalled = true;
                break;
            } catch (PackageManager.NameNotFoundException e) {
                isInstalled = false;
            }
        }
        return isInstalled;
    }

}
