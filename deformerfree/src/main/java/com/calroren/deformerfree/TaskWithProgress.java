/*
 * Shows a modal, indeterminate progress dialog and runs process() on a new background thread. When
 * process() finishes it posts an empty message to a Handler, which dismisses the dialog and then
 * calls postprocess() on the Handler's thread. Because the constructor starts the thread,
 * process() can run before a subclass constructor has finished.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

public abstract class TaskWithProgress {
	public abstract void process();
	public abstract void postprocess();
	
	public TaskWithProgress(Activity activity) {

		final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait), true);
		// A Handler built without a Looper argument binds to the constructing thread's looper, so
		// this constructor needs a thread that has one.
		final Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	try {
		        progress.dismiss();
		    	} catch (Throwable ex) {
		    		
		    	}
		    	postprocess();
		    }
		};
		Thread t = new Thread() {
		    public void run() {
		    	// An Exception from process() is swallowed, so the message is still sent and
		    	// postprocess() still runs.
		    	try {
		    	process();
		    	} catch (final Exception e) {
		    		e.getLocalizedMessage();
		    	}
		        handler.sendEmptyMessage(0);
		    }
		};
		t.start(); 
	}
}
