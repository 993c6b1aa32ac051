/*
 * Lets the user choose video duration, frame rate and looping, and stores the choices through
 * `Prefs`. When a callback is given and the "don't show" preference is set, the dialog is skipped
 * and the callback runs at once. Otherwise, OK saves all settings and then runs the callback, and
 * Cancel saves nothing. Without a callback the dialog only edits settings, and the "don't show"
 * checkbox is hidden and never saved.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class Mp4ParamsDialog {
    /**
     * Called with the activity once the settings are in place, either after OK or immediately when
     * the dialog is suppressed.
     */
    interface OnOk{
        void onOk(Activity activity);
    }
    void show(final Activity activity, final OnOk onOk) {
        // A null callback always shows the dialog, whatever the stored "don't show" value.
        if (onOk != null && Prefs.getMp4Dontshow(activity)) {
            onOk.onOk(activity);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.videopatams));

            final View view = activity.getLayoutInflater().inflate(R.layout.mp4_params, null);

            final TextView editDuratiuon = view.findViewById(R.id.editDuratiuon);
            editDuratiuon.setText(Integer.toString(Prefs.getMp4Duration(activity)));
            final SeekBar seekDuration = (SeekBar) view.findViewById(R.id.seekDuration);
            seekDuration.setMax(9);
            // The seek bar's range 0..9 stands for durations 1..10 seconds, so a stored duration
            // of 5 puts it at progress 4.
            seekDuration.setProgress(Prefs.getMp4Duration(activity) - 1);
            final RadioGroup radioGroup = view.findViewById(R.id.fps);
            // Any stored rate other than 10, 15 or 30 selects 25, which matches the default used
            // on OK.
            switch (Prefs.getMp4Fps(activity)) {
                case 10:
                    radioGroup.check(R.id.fps10);
                    break;
                case 15:
                    radioGroup.check(R.id.fps15);
                    break;
                case 30:
                    radioGroup.check(R.id.fps30);
                    break;
                default:
                    radioGroup.check(R.id.fps25);
                    break;
            }
            final CheckBox chkLoop = view.findViewById(R.id.loop);
            chkLoop.setChecked(Prefs.getMp4Loop(activity));
            if (onOk == null) {
                view.findViewById(R.id.dontshow).setVisibility(View.GONE);
            }
            seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags update the text; the initial text is set from preferences
                    // above, so programmatic progress changes need no echo.
                    if (fromUser) {
                        editDuratiuon.setText(Integer.toString(progress + 1));
                    }
                }
            });
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The saved duration comes from the seek bar, not the text view,
                            // adding back the offset of one.
                            Prefs.setMp4Duration(activity, seekDuration.getProgress() + 1);
                            int fps = 25;
                            switch (radioGroup.getCheckedRadioButtonId()) {
                                case R.id.fps10:
                                    fps = 10;
                                    break;
                                case R.id.fps15:
                                    fps = 15;
                                    break;
                                case R.id.fps30:
                                    fps = 30;
                                    break;
                            }
                            Prefs.setMp4Fps(activity, fps);
                            Prefs.setMp4Loop(activity, chkLoop.isChecked());
                            // The checkbox is read only when it was visible, since it is hidden
                            // when there is no callback.
                            if (onOk != null) {
                                Prefs.setMp4Dontshow(activity,
                                        ((CheckBox) view.findViewById(R.id.dontshow)).isChecked());
                                onOk.onOk(activity);
                            }

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.show();


        }
    }
}
