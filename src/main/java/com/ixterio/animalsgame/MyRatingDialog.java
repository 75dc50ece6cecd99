package com.ixterio.animalsgame;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixterio.animalsgame.util.Utilities;

/**
 * Asks the player to rate the app once it has been used a few times.
 */
public class MyRatingDialog
{
    /**
     * Shows the prompt when forced, or when the app is not rated yet and has run at least
     * RATE_TRIGGER times. The activity must be a BaseActivity, which opens the store page.
     */
    public static void showRatingDialogIfNeeded(final Activity activity, boolean force)
    {
        Utilities.ReviewHolder reviewData = Utilities.getAppReviewData(activity);
        if (!force && (reviewData.rated || reviewData.runCnt < MainActivity.RATE_TRIGGER))
            return;

        Utilities.createThemedAlertDialog(activity)
                .setTitle(R.string.rateTitle)
                .setMessage(R.string.rateMessage)
                .setPositiveButton(R.string.rateNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utilities.storeRated(activity);
                        MainActivity.startMarketPage((BaseActivity) activity, activity.getPackageName());
                    }
                })
                .setNegativeButton(R.string.rateLater, null)
                .setOnDismissListener(dialog -> ((BaseActivity) activity).setMuteButton())
                .show();
    }
}
