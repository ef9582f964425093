package com.rendanix.unlps.downloads;

/**
 * Retry policy the theme dialog creates beside its ThinDownloadManager; downloads are not
 * retried.
 */
public class DefaultRetryPolicy {
}
