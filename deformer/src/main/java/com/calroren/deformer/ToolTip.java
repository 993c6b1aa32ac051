/*
 * Shows a string resource as a long toast whose view comes from the tt layout, with the text
 * placed in its message view.
 */
package com.calroren.deformer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToolTip {


    // Show toast popup
    public static void show(Activity context, int idText)
    {
        String message = context.getString(idText);
        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.tt, context.findViewById(R.id.tt_layout_root));

        TextView text = layout.findViewById(R.id.message);
        text.setText(message);

        // A hand-built Toast with setView replaces the default toast look.
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
