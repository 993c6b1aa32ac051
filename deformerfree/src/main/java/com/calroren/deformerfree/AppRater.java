/*
 * Counts app launches in the private "apprater" preferences and shows a rating dialog once both
 * thresholds are met. app_launched stamps the first-launch time, commits the count, then checks
 * the thresholds. showRateDialog reuses that editor, so both the Yes and No buttons can set
 * "dontshowagain", after which every later call returns at once.
 */
package com.calroren.deformerfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    private static final int DAYS_UNTIL_PROMPT = 3;//Min number of days

    private static final int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches

    /**
     * Counts this launch; once both the launches and the days since the first launch are reached,
     * asks for a rating until the user rates or declines.
     */
    public static void app_launched(final StartActivity mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch is stored yet. It is written only once, so the days are
        // always counted from the very first launch.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        // Committed before the threshold check, so the new count is kept whether or not the dialog
        // appears.
        editor.commit();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(mContext, editor);
        }
    }

    private static void showRateDialog(final StartActivity mContext, final SharedPreferences.Editor editor) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.app_name));
        builder.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The flag is committed before the store is opened, so it holds even if starting
                // that activity throws.
                editor.putBoolean("dontshowagain", true);
                editor.commit();
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + mContext.getPackageName())));
                } catch (final Exception e) {
                }
            }
        });
        // "Later" records nothing, so the dialog comes back at the next launch.
        builder.setNeutralButton(mContext.getString(R.string.later), null);
        builder.setNegativeButton(mContext.getString(R.string.norate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                editor.putBoolean("dontshowagain", true);
                editor.commit();
            }
        });
        builder.show();
    }
}
