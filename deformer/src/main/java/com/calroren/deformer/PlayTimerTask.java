/*
 * Timer task that calls processPlayTimer on its DeformerDoc each time it fires.
 */
package com.calroren.deformer;

import java.util.TimerTask;

public class PlayTimerTask extends TimerTask {
	
	private DeformerDoc doc;
	
	public PlayTimerTask(DeformerDoc d) {
		doc = d;
	}
	
	@Override
	public void run() {
		doc.processPlayTimer();
	}
}
