package com.rendanix.unlps.ads;

import com.rendanix.unlps.logs.AppsLockLog;

/**
 * Full-screen ad requests. Ads are a stand-in service here, so the request is only logged.
 */
public class AdController {

	public static void showAd() {
		AppsLockLog.d("show ad requested");
	}
}
