// Stand-in for the PRDownloader file-download library: called as bytes arrive.
package com.downloader;

public interface OnProgressListener {

    void onProgress(Progress progress);
}
