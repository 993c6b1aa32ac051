/*
 * Hands out one shared DeformerDoc, created eagerly and rebuilt under the class lock if it is ever
 * null.
 */
package com.calroren.deformerfree;

public class DeformerDocFactory {


	private  static DeformerDoc globalDoc= new DeformerDoc();


	public static DeformerDoc getDoc(){
		synchronized (DeformerDocFactory.class)
		{		
			if(globalDoc==null)
				globalDoc= new DeformerDoc();
			return globalDoc;
		}
	}


}
