/*
 * Shows a dialog for GIF export settings (duration, frame rate, dithering) that are stored in
 * Prefs. With an OnOk callback it also acts as a confirmation step that the user can turn off;
 * without one it only edits the stored settings.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class GifParamsDialog {

	interface OnOk {
		void onOk(Activity activity);
	}
	
	void show(final Activity activity, final OnOk onOk) {
		if (onOk != null) {
			// If the user chose not to see the dialog again, the callback runs at once with the
			// saved settings.
			if (Prefs.getGifDontshow(activity)) {
				onOk.onOk(activity);
				return;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.videopatams));
			         
		LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.video_params, null);
		final TextView editDuration = ((TextView)view.findViewById(R.id.editDuratiuon));
		editDuration.setText(Integer.toString(Prefs.getGifDuration(activity)));
		final SeekBar seekDuration = ((SeekBar)view.findViewById(R.id.seekDuration));
		// Progress 0..9 maps to a duration of 1..10, so the stored duration is shown at progress
		// duration-1: a duration of 5 sits at 4.
		seekDuration.setMax(9);
		seekDuration.setProgress(Prefs.getGifDuration(activity) - 1);
		final RadioGroup radioGroup = ((RadioGroup)view.findViewById(R.id.fps));
		// Any stored rate other than 10 selects the 25 button.
		radioGroup.check((Prefs.getGifFps(activity) == 10) ? R.id.fps10 : R.id.fps25);
		final CheckBox chkDither = ((CheckBox)view.findViewById(R.id.dither));
		chkDither.setChecked(Prefs.getGifDither(activity));
		
		if (onOk == null) {
			// Without a callback there is no step to skip, so the don't-show box is hidden and its
			// preference is left alone.
			view.findViewById(R.id.dontshow).setVisibility(View.GONE);
		}
			                		
		seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			        
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	// Only moves by the user update the text; the initial setProgress does not.
		    	if (fromUser) {
		    		editDuration.setText(Integer.toString(1 + progress));
		    	}
		    }
			        
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }
			        
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		builder.setView(view)
			         
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
		        	   // The duration is taken from the seek bar, not from the text field.
		        	   Prefs.setGifDuration(activity, 1 + seekDuration.getProgress());
		        	   // Any selection other than the 10 button saves 25.
		        	   int fps = (radioGroup.getCheckedRadioButtonId() == R.id.fps10) ? 10 : 25;
		        	   Prefs.setGifFps(activity, fps);
		        	   Prefs.setGifDither(activity, chkDither.isChecked());
		        	   if (onOk != null) {
			        	   Prefs.setGifDontshow(activity, ((CheckBox)view.findViewById(R.id.dontshow)).isChecked());
			        	   onOk.onOk(activity);
		        	   }
			       }
               })
	                   
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                   // Cancel discards the changes and never calls onOk.
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
	                		
		builder.show();
	}
	
}
