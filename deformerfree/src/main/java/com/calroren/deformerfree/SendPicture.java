/*
 * Lets the user choose what to share, has the TmpSaver write it to a temporary file and hands that
 * file to a share chooser. The constructor shows the choice dialog at once and stores the pick in
 * Prefs. send starts the save and passes it a handler that gets progress messages. When the
 * handler sees the end message, shareFile builds the content URI and the send intent.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Asks what to send (photo, full-size photo, MP4 or GIF animation), has the TmpSaver write it to
 * a temporary file while a progress dialog shows, then offers the file to other apps.
 */
public class SendPicture {
	private Activity activity;
	private TmpSaver saver;
	private boolean sent;

	public SendPicture(Activity activity, TmpSaver saver) {
		this.activity = activity;
		this.saver = saver;

		String photo = activity.getString(R.string.photo);
		String animation = activity.getString(R.string.anim_gif);
		// The position in this list is the value stored in Prefs and passed to send: 0 photo, 1
		// full-size photo, 2 MP4, 3 GIF.
		String items[] = { photo, photo + " (full size)", animation + " (MP4)", animation + " (GIF)" };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The stored choice preselects the list, so the last option used is checked when the
		// dialog opens.
		builder.setSingleChoiceItems(items, Prefs.getWhatSend(activity), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Prefs.setWhatSend(SendPicture.this.activity, which);
				send(which);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancel), null);
		builder.show();
	}

	private void send(int which) {
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(activity.getString(R.string.please_wait));
		progress.setCancelable(false);
		progress.show();

		// arg1 0..100 is progress; 101 ends the job, acted on once.
		Handler handler = new Handler(activity.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.arg1 <= 100) {
					progress.setProgress(msg.arg1);
					return;
				}
				// The sent flag keeps a repeated end message from opening a second chooser; codes
				// above 101 are ignored.
				if (msg.arg1 != 101 || sent)
					return;
				sent = true;
				if (progress.isShowing())
					progress.dismiss();
				shareFile(saver.GetTmpSavedFileName());
			}
		};

		boolean ok;
		// Any choice above 2 falls through to the GIF branch.
		if (which == 0)
			ok = saver.SaveTmpPhoto(handler);
		else if (which == 1)
			ok = saver.SaveTmpPhotoFull(handler);
		else if (which == 2)
			ok = saver.SaveTmpAnimationMP4(handler);
		else
			ok = saver.SaveTmpAnimationGIF(handler);
		if (!ok) {
			progress.dismiss();
			Toast.makeText(activity, activity.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
		}
	}

	private void shareFile(String fileName) {
		if (fileName == null) {
			Toast.makeText(activity, activity.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
			return;
		}
		// The MIME type comes from the file extension; a name not ending in .gif or .mp4 is sent
		// as JPEG.
		String type = "image/jpeg";
		if (fileName.endsWith(".gif"))
			type = "image/gif";
		else if (fileName.endsWith(".mp4"))
			type = "video/mp4";
		// The authority is the package name plus .provider and must match the app's FileProvider;
		// the read-grant flag lets the receiving app open the URI.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(fileName));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
