/*
 * Downloader calls onProgress only when the whole percent changes, then either complete or failed,
 * and never calls a cancelled request's listener.
 */
package vn.bririvex.karatube.download;

/**
 * Told on the main thread how a DownloadRequest goes.
 */
public interface DownloadListener {
    void onDownloadComplete(DownloadRequest request);

    void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage);

    void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress);
}
