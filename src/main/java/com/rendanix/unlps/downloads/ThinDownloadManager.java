package com.rendanix.unlps.downloads;

/**
 * Download manager the theme dialog creates and releases. The download itself runs through
 * PRDownloader, so there are no threads here to start or release.
 */
public class ThinDownloadManager {

	public ThinDownloadManager(int threadPoolSize) {
	}

	public void release() {
	}
}
