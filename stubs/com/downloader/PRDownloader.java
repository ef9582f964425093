// Stand-in for the PRDownloader file-download library: download(url, dirPath, fileName)
// gives a builder whose request really downloads the file (see DownloadRequest).
package com.downloader;

public class PRDownloader {

    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
