/*
 * Each call to app_launched updates the launch count and the first-launch time before it decides
 * whether to prompt. The dialog's three buttons all share one editor, and each button commits only
 * its own change when tapped.
 */
package com.calroren.deformer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and keeps the first launch's date in its own preferences; once the app has been
 * started often enough over enough days, asks for a rating: rate opens the app's market page,
 * later asks again after the next launches, no thanks never asks again.
 */
public class AppRater {
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(final StartActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        // This flag is set by both the rate and no-thanks buttons, and it stops all counting and
        // prompting from then on.
        if (prefs.getBoolean("dontshowagain", false))
            return;
        final SharedPreferences.Editor editor = prefs.edit();
        // The count includes this launch, so the seventh launch is the first one that can prompt.
        long launches = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launches);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been recorded yet, so this launch's time is stored.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        editor.commit();
        // Both thresholds must be met: 3 days is 259,200,000 ms after the first launch, and at
        // least 7 launches must have been counted.
        if (launches < LAUNCHES_UNTIL_PROMPT
                || System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
            return;

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.ratetitle))
                .setMessage(activity.getString(R.string.askrate))
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain", true).commit();
                        try {
                            // A failure to open the market page is ignored, and the flag committed
                            // just before it stays set.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (Exception e) {
                        }
                    }
                })
                .setNeutralButton(activity.getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the count resets; the first-launch date is kept, so seven more
                        // launches bring the prompt back.
                        editor.putLong("launch_count", 0).commit();
                    }
                })
                .setNegativeButton(activity.getString(R.string.norate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain", true).commit();
                    }
                })
                .show();
    }
}
