// Stand-in for the PRDownloader file-download library: called when a download pauses
// (this stand-in has no pause, so it is never called).
package com.downloader;

public interface OnPauseListener {

    void onPause();
}
