/*
 * Passes the downloader's progress and error hooks on to an optional DownloadCallback and to
 * DownloadManager. Progress goes to the callback as status 1, and errors go as status 3 with the
 * code and message. An overall progress of 100, or any error, is reported to the task's monitor
 * URLs through DownloadManager.reportResult.
 */
package com.aliyun.da.render.download;

import com.aliyun.download.DownloadCallback;
import com.aliyun.download.core.Downloader;

public class ApkDownloadTask extends Downloader {

    public ApkDownloadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    public ApkDownloadTask() {
        this.callback = null;
    }

    @Override
    public void onPrepare() {

    }

    @Override
    protected void onProgress(int progress, long fileSize, long downloadSize) {

        if (this.callback != null) {
            callback.onUpdate(1, progress, 0, "");
        }
        if (100 == progress) {
            //上报成功

            DownloadManager.getInstance().reportResult(1, "", task.getMonitorUrls());
        }
    }

    @Override
    protected void onFileProgress(String md5, int progress, long downloadSize, long fileSize) {

        // Per-file progress of 100 is not forwarded; only onProgress passes a value of 100 to the
        // callback.
        if (this.callback != null && progress != 100) {
            callback.onUpdate(1, progress, 0, "");
        }
    }

    @Override
    public void onError(int code, String msg) {

        if (this.callback != null) {
            callback.onUpdate(3, progress, code, msg);
        }

        DownloadManager.getInstance().reportResult(3, msg, task.getMonitorUrls());
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFinish() {

    }

}
