/*
 * Activity with no behaviour that only defines two public key constants.
 */
package com.calroren.deformerfree;

import android.app.Activity;

public class FbLoad extends Activity {

	public static final String KEY_FILE_NAME = "KeyFileNmae";
	public static final String KEY_ORIENTATION = "KeyOrientation";

}
