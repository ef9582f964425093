// Stand-in for the PRDownloader file-download library: called when a download starts.
package com.downloader;

public interface OnStartOrResumeListener {

    void onStartOrResume();
}
