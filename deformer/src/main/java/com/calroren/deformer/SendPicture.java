/*
 * Lets the user pick a kind, then runs the matching save on the saver while a handler built in
 * send moves a horizontal progress bar. On completion the handler reads the saved file's name and
 * passes it to a share chooser, or shows the storage message when no name comes back.
 */
package com.calroren.deformer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

/**
 * Send from the editor: asks photo or GIF animation, has the TmpSaver write it to a temporary
 * file while a progress bar runs (arg1 0..100; 101 = done), then offers the file to other apps
 * through an ACTION_SEND chooser.
 */
public class SendPicture {

    SendPicture(final Activity activity, final TmpSaver saver) {
        String[] items = { activity.getString(R.string.photo), activity.getString(R.string.anim_gif) };
        new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 1 is the second list item, anim_gif, so tapping the first item saves a
                // photo.
                send(activity, saver, which == 1);
            }
        }).show();
    }

    private static void send(final Activity activity, final TmpSaver saver, boolean gif) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMessage(activity.getString(R.string.render));
        // The no-argument Handler binds to the calling thread's Looper, the UI thread here, so
        // handleMessage may touch the dialog and start activities.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // Any arg1 above 100, not only 101, takes the completion path below.
                if (msg.arg1 <= 100) {
                    progress.setProgress(msg.arg1);
                    return;
                }
                progress.dismiss();
                String name = saver.GetTmpSavedFileName();
                if (name == null) {
                    Toast.makeText(activity, activity.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The MIME type follows the extension: "a.gif" gives image/gif, any other name
                // image/jpeg.
                intent.setType(name.endsWith(".gif") ? "image/gif" : "image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(name)));
                activity.startActivity(Intent.createChooser(intent, null));
            }
        };
        // A false return shows the storage message, and the dialog never appears.
        if (gif ? saver.SaveTmpAnimation(handler) : saver.SaveTmpPhoto(handler))
            progress.show();
        else
            Toast.makeText(activity, activity.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
    }
}
