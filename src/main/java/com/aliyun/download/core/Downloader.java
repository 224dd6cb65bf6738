/*
 * Runs one file's HTTP fetch on its own thread and reports through abstract hooks that a subclass
 * implements. The private listener turns fetch progress and errors into onFileProgress and
 * onError. fetch adds a final onProgress on success, or a code 0 error when the fetch gives up
 * without one. Calls must come in order: configure and setManager, then init to create the
 * DownloadTask, then start, because fetch reads both task and manager. Each run ends by handing
 * this object and its last progress to manager.removeTask, and every hook fires on the fetch
 * thread.
 */
package com.aliyun.download.core;

import com.aliyun.common.FileInfoBean;
import com.aliyun.da.render.download.DownloadManager;
import com.aliyun.download.DownloadCallback;
import com.aliyun.download.DownloadTask;
import com.aliyun.download.HttpFileFetch;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * One file's download, driven by DownloadManager. start() fetches on a thread of its own; the
 * subclass hears progress and errors through its hooks, and when the fetch ends, for any reason,
 * the Downloader hands itself back to the manager.
 */
public abstract class Downloader {

    public DownloadCallback callback;
    public DownloadTask task;
    /**
     * Last percent heard. fetch sets it to 100 only when the download succeeds and caps it at 99
     * on every other ending.
     */
    public int progress;
    public int priority;
    public volatile boolean stopped = false;
    public volatile boolean replaced = false;

    private String url;
    private String path;
    private String pkg;
    private long size;
    private int version;
    private String md5;
    private List<String> monitorUrls;
    private DownloadManager manager;
    /**
     * Set as soon as listener.onError runs, so fetch does not add a second "no content" error for
     * the same run.
     */
    private boolean errorReported;

    /**
     * Turns the fetch's progress into onFileProgress, and its errors into onError.
     */
    private final DownloadCallback listener = new DownloadCallback() {
        @Override
        public void onProgress(long done, long total, int percent) {
            // A negative percent is dropped, so progress keeps its last value and the subclass
            // hears nothing for that step.
            if (percent >= 0) {
                progress = percent;
                onFileProgress(md5, percent, done, total);
            }
        }

        @Override
        public void onError(int code, String msg) {
            errorReported = true;
            // A null message becomes "error " plus the code, for example "error 0" for an
            // exception with no message.
            Downloader.this.onError(code, msg == null ? "error " + code : msg);
        }
    };

    public void configure(String url, String path, String pkg, long size, int version, String md5, int priority, List<String> monitorUrls) {
        this.url = url;
        this.path = path;
        this.pkg = pkg;
        this.size = size;
        this.version = version;
        this.md5 = md5;
        this.priority = priority;
        this.monitorUrls = monitorUrls;
    }

    public void setManager(DownloadManager manager) {
        this.manager = manager;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getMd5() {
        return md5;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void init() {
        // Each run gets a fresh task. cancel and fetch both depend on it, so init must come before
        // start.
        task = new DownloadTask(monitorUrls);
        progress = 0;
        onPrepare();
    }

    public void start() {
        // start returns at once, and the thread is named from package and version, for example
        // "download-com.x-3".
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, "download-" + pkg + "-" + version).start();
    }

    public void cancel() {
        // Before init there is no task, and cancel does nothing.
        if (task != null) {
            task.cancel();
        }
    }

    private void fetch() {
        boolean done = false;
        try {
            FileInfoBean fileInfo = new FileInfoBean(url, path, md5, size, 1, "application/vnd.android.package-archive",
                    priority, Collections.singletonList(url));
            done = new HttpFileFetch(fileInfo, listener, fileInfo.getTempFileLength()).download(task);
            if (done) {
                progress = 100;
                // Only the success path calls onProgress: fileSize gets the configured size and
                // downloadSize gets the length of the file on disk.
                onProgress(100, size, new File(path).length());
            } else if (!errorReported && !task.isCancelled()) {
                listener.onError(0, "no content");
            }
        } catch (Exception e) {
            listener.onError(0, e.getMessage());
        } finally {
            if (!done) {
                // A run whose percent reached 100 but whose download returned false is reported to
                // the manager as 99.
                progress = Math.min(progress, 99);
            }
            // This sits in finally, so the manager gets the downloader back even after an
            // exception.
            manager.removeTask(this, progress);
        }
    }

    public abstract void onPrepare();

    public abstract void onStart();

    public abstract void onFinish();

    protected abstract void onProgress(int progress, long fileSize, long downloadSize);

    protected abstract void onFileProgress(String md5, int progress, long downloadSize, long fileSize);

    public abstract void onError(int code, String msg);
}
