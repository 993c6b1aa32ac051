/*
 * Purchase hooks with no behaviour: init and purchase do nothing, activity results are never
 * claimed, and isPurchased always reports true.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Huawei {

	public static void init(Activity activity) {
	}

	public static void purchase(Context applicationContext) {
	}

	public static boolean onActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	public static boolean isPurchased(Context applicationContext) {
		return true;
	}

}
