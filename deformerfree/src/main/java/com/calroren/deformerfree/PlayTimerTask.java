/*
 * Timer task whose every firing calls processPlayTimer on the held DeformerDoc, on the timer's own
 * thread.
 */
package com.calroren.deformerfree;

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
