/*
 * Starts the app's lock service when a broadcast arrives, giving the start intent this app's
 * package and a custom action.
 */
package com.rendanix.unlps.receiver;

import static com.rendanix.unlps.utils.Config.ACTION_BOOT_COMPLETED;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rendanix.unlps.services.AppLockService;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// BOOT_COMPLETED: start Service
		Intent serviceIntent = new Intent(context, AppLockService.class);
		serviceIntent.setPackage(context.getPackageName());
		// A non-null action makes AppLockService.onStartCommand clear the list of unlocked
		// packages, so apps begin locked again after the start.
		serviceIntent.setAction(ACTION_BOOT_COMPLETED);
		context.startService(serviceIntent);

	}

}
