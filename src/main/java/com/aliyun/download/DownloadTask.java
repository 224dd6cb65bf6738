package com.aliyun.download;

import java.util.List;

/**
 * One download's job: its monitor URLs, and whether it was cancelled, which its fetch checks.
 */
public class DownloadTask {

    private final List<String> monitorUrls;
    /**
     * Volatile, so a cancel from another thread is seen by the fetch loop, which checks it once
     * per buffer.
     */
    private volatile boolean cancelled = false;

    public DownloadTask(List<String> monitorUrls) {
        this.monitorUrls = monitorUrls;
    }

    public List<String> getMonitorUrls() {
        return monitorUrls;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
