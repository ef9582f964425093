package com.rendanix.unlps.downloads;

/**
 * Download manager the theme dialog creates and releases; the download itself runs through
 * PRDownloader, so this holds only its pool size.
 */
public class ThinDownloadManager {
	private int threadPoolSize;

	public ThinDownloadManager(int threadPoolSize) {
		this.threadPoolSize = threadPoolSize;
	}

	public void release() {
		threadPoolSize = 0;
	}
}
