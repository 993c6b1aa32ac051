/*
 * Timer callback forwarding each tick to the document's processToolTimer, on the Timer's own
 * thread.
 */
package com.calroren.deformer;

import java.util.TimerTask;

public class ToolTimerTask extends TimerTask 
{       
	
	private DeformerDoc editImage;
	
	public ToolTimerTask(DeformerDoc _editImage)
	{
		super();
		editImage = _editImage; 
	}
	
	public void run()
	{	
		editImage.processToolTimer();
	}
   
}
