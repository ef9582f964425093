// Stand-in for the PRDownloader file-download library: the outcome of a download.
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
