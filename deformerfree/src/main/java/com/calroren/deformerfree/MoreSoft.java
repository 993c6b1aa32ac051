package com.calroren.deformerfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class MoreSoft {
    private static final int DAYS_UNTIL_PROMPT = 1;//Min number of days

    private static final int LAUNCHES_UNTIL_PROMPT = 1;//Min number of launches

    /**
     * Does nothing itself; it passes straight to the activity's back-button processing, the same
     * path the Later and No buttons take.
     */
    public static void app_stoped(final StartActivity mContext) {
        mContext.processBackButton();
    }

    public static void showMoreSoftDialog(final StartActivity mContext, final SharedPreferences.Editor editor) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.moresofttitle));
        builder.setMessage(mContext.getString(R.string.askmoresoft));
        builder.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    // The flag is written only after `startActivity` returns, so if no activity
                    // can handle the URI, the exception skips the write and the dialog can be
                    // shown again.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=mdscan")));
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                } catch (final Exception e) {
                }
            }
        });
        builder.setNeutralButton(mContext.getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                mContext.processBackButton();
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.norate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    if (editor != null) {
                        // `commit` writes synchronously, so the flag is stored before the activity
                        // processes the back button.
                        editor.putBoolean("ms_dontshowagain", true);
                        editor.commit();
                    }

                    dialog.dismiss();
                    mContext.processBackButton();
                } catch (final Exception e) {
                }
            }
        });
        builder.show();
    }
}
