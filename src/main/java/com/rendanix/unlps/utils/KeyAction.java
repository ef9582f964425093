package com.rendanix.unlps.utils;

import android.content.Context;
import android.content.Intent;

public class KeyAction {

	/**
	 * Sends the user to the home screen, as the home key would.
	 */
	public static void doHomeAction(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
