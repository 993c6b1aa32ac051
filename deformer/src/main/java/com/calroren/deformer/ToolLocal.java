/*
 * Local tools report isLocal true and get a work array of d by d coordinate pairs.
 */
package com.calroren.deformer;

public abstract class ToolLocal extends Tool {
	
	public ToolLocal() {
		super();
	}

	public ToolLocal(int _scale, int _direction) {
		super(_scale, _direction);
	}
	
	public int[] allocWorkRep() {
	   return new int [d*2*d];
	}
	
	public Boolean isLocal() {
    	return true;
    }

}
