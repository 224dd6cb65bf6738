package com.aliyun.download;

/**
 * Hears about a download. The host overrides onUpdate (type 1 progress and done, 2 already
 * installed, 3 failed); a FileFetch's listener overrides the others. Every body is empty, so each
 * user overrides only what it needs.
 */
public abstract class DownloadCallback {

    /**
     * Set by PeerConnector when a fallback URL was used.
     */
    public boolean urlSwitched = false;

    public void onUpdate(int type, int progress, int code, String msg) {
    }

    /**
     * False unless overridden. ConnectWatcher passes this question on to the callback it wraps.
     */
    public boolean isDownloadUrlsChanged() {
        return false;
    }

    public void onConnected(int code, int length, boolean resumed) {
    }

    public void onProgress(long done, long total, int percent) {
    }

    public void onProgressReport(int percent, long start, long total) {
    }

    public void onError(int code, String msg) {
    }
}
