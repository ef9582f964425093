/*
 * Reports a caught exception by printing its stack trace to standard error.
 */
package com.rendanix.unlps.logs;

public class AppsLockException {

	public static void log(Exception e) {
		e.printStackTrace();
	}
}
