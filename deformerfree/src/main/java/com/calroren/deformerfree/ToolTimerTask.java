/*
 * Timer task whose run, on the Timer's background thread, only calls processToolTimer on the
 * stored document.
 */
package com.calroren.deformerfree;

import java.util.TimerTask;

public class ToolTimerTask extends TimerTask {
	
	private DeformerDoc editImage;
	
	public ToolTimerTask(DeformerDoc _editImage) {
		editImage = _editImage;
	}

	@Override
	public void run() {
		editImage.processToolTimer();
	}

}
