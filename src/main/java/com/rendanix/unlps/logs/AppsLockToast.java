/*
 * Shows a toast with the given text on the supplied context, for either the long or the short
 * platform duration, as soon as it is called.
 */
package com.rendanix.unlps.logs;

import android.content.Context;
import android.widget.Toast;

public class AppsLockToast {

	public static void longToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void shortToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

}
