/*
 * Local tool base: isLocal() is true, and allocWorkRep() gives 2*d*d ints, one (x,y) pair per
 * kernel cell.
 */
package com.calroren.deformerfree;

public abstract class ToolLocal extends Tool {
	public ToolLocal() {
		super();
	}
	public ToolLocal(int sc, int dir, int str) {
		super(sc, dir, str);
	}
	public int[] allocWorkRep() {
		return new int[(2 * d) * d];
	}
	public Boolean isLocal(){
		return true;
	}
}
