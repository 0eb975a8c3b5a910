/*
 * Shows a three-button alert dialog on Unity's current activity, using the title, message and
 * button labels the caller passes in. When a button is pressed, it reports the choice back to
 * Unity as a message to the GameObject named "Rating Popup" and then closes the dialog. The dialog
 * is built and shown on the calling thread.
 */
package com.ralvaro.ratingpopup;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

//class to show the rating popup from unity

public class RatingPopup {

    //invoked from unity to show the popup dialog
    public static void showRatingPopup(final String _header, final String _content,
                                       final String _rateBtn, final String _noRateBtn, final String _remindBtn) {

        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);

        builder.setTitle(_header);
        builder.setMessage(_content);
        // Back presses and outside taps do not close the dialog, so it closes only through one of
        // the three buttons, and each button reports to Unity once.
        builder.setCancelable(false);
        builder.setPositiveButton(_rateBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Calls method RateClicked on the "Rating Popup" GameObject with an empty payload;
                // the other two buttons call LaterClicked and NoClicked.
                UnityPlayer.UnitySendMessage("Rating Popup", "RateClicked", "");
                dialog.cancel();
            }
        });

        builder.setNeutralButton(_remindBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UnityPlayer.UnitySendMessage("Rating Popup", "LaterClicked", "");
                dialog.cancel();
            }
        });

        builder.setNegativeButton(_noRateBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UnityPlayer.UnitySendMessage("Rating Popup", "NoClicked", "");
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
