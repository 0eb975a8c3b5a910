/*
 * Checks that each of the rating popup's three buttons sends its own reply through
 * UnityPlayer.UnitySendMessage and closes the dialog; the replies are read back as log lines under
 * the tag "Unity".
 */
package com.ralvaro.ratingpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RatingPopupTest {

    @Test
    public void eachButtonSendsItsOwnReply() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        // The labels are listed in button order (positive, neutral, negative), while
        // showRatingPopup takes them as positive, negative, neutral, so the neutral button shows
        // "Later".
        String[] labels = {"Rate", "Later", "No thanks"};
        String[] replies = {"RateClicked", "LaterClicked", "NoClicked"};
        for (int i = 0; i < buttons.length; i++) {
            // Cleared each round and a new popup shown, so exactly one reply per click is
            // expected.
            ShadowLog.clear();
            RatingPopup.showRatingPopup("Enjoying it?", "Rate us", "Rate", "No thanks", "Later");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Enjoying it?", shadowOf(dialog).getTitle());
            assertEquals(labels[i], dialog.getButton(buttons[i]).getText().toString());

            dialog.getButton(buttons[i]).performClick();
            // Drains the main looper so that a reply posted to it is logged before the log is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList("Rating Popup." + replies[i] + "()"),
                    ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList()));
            assertFalse(dialog.isShowing());
        }
    }
}
