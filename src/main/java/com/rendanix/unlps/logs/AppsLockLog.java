/*
 * Thin wrappers over Android's Log that write messages at verbose, error, debug or info level, all
 * under one shared tag.
 */
package com.rendanix.unlps.logs;

import android.util.Log;

public class AppsLockLog {

	/**
	 * Every level uses this tag, so filtering logcat by it shows every message sent through these
	 * helpers.
	 */
	private static final String LOG_TAG = "log_tag";

	public static void v(String log) {
		Log.v(LOG_TAG, log);
	}

	public static void e(String message) {
		Log.e(LOG_TAG, message);
	}

	public static void d(String message) {
		Log.d(LOG_TAG, message);
	}

	public static void i(String message) {
		Log.i(LOG_TAG, message);
	}
}
