/*
 * Holds one download's source, destination, listener and cancel flag, built through chained
 * setters and then handed to Downloader.add.
 */
package vn.bririvex.karatube.download;

import android.net.Uri;

/**
 * A file to fetch from uri into the destination path.
 */
public class DownloadRequest {
    public enum DownloadPriority {
        HIGH
    }

    private final Uri uri;
    /**
     * Downloader opens a FileOutputStream on this URI's path, so it must be set to a file path
     * before the request is added.
     */
    private Uri destinationUri;
    private DownloadPriority priority;
    private DownloadListener listener;
    /**
     * Written by Downloader.cancelAll on the caller's thread and read by the worker loop and by
     * main-thread callbacks; volatile makes that write visible to both.
     */
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationUri(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(DownloadPriority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public Uri getDestinationUri() {
        return destinationUri;
    }

    Uri getUri() {
        return uri;
    }

    DownloadListener getListener() {
        return listener;
    }
}
