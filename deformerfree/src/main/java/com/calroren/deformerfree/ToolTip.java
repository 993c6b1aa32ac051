/*
 * Shows a string resource as a long, screen-centred toast built from a custom inflated layout
 * rather than the default toast view.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ToolTip {
	
	public static void show(Activity context, int msgResId) {
		String text = context.getString(msgResId);
		LayoutInflater inflater = context.getLayoutInflater();
		View layout = inflater.inflate(R.layout.tt, (ViewGroup)context.findViewById(R.id.tt_layout_root));
		TextView ts = (TextView)layout.findViewById(R.id.message);
		ts.setText(text);
		  
		// The text reaches the toast only through the inflated view passed to setView, never
		// through the toast itself.
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

}
