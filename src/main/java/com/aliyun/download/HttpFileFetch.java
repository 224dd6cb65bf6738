/*
 * Opens an HTTP connection from the bytes already in the temp file, writes the body there, and
 * promotes the temp file once its length covers the expected total. The connector, space check and
 * progress calls are inherited from FileFetch. The constructor wraps the caller's callback in
 * ConnectWatcher so download can read the response code after connecting. I/O failures go to the
 * listener's onError with code 0 and return false.
 */
package com.aliyun.download;

import com.aliyun.common.FileInfoBean;
import com.aliyun.error.AppErrorException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Fetches a file over HTTP into its temp file, resuming from the temp file's length, and renames
 * it into place when it is whole. A cancelled task stops and keeps the temp file for a resume.
 */
public class HttpFileFetch extends FileFetch {

    /**
     * Hands every call on, and keeps the response code that the connect reported.
     */
    private static class ConnectWatcher extends DownloadCallback {
        private final DownloadCallback callback;
        /**
         * download reads this right after createConnector, so it holds a code only if that connect
         * reported through onConnected; otherwise it stays 0.
         */
        private int responseCode;

        ConnectWatcher(DownloadCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean isDownloadUrlsChanged() {
            return callback.isDownloadUrlsChanged();
        }

        @Override
        public void onConnected(int code, int length, boolean resumed) {
            responseCode = code;
            callback.onConnected(code, length, resumed);
        }

        @Override
        public void onProgress(long done, long total, int percent) {
            callback.onProgress(done, total, percent);
        }

        @Override
        public void onProgressReport(int percent, long start, long total) {
            callback.onProgressReport(percent, start, total);
        }

        @Override
        public void onError(int code, String msg) {
            callback.onError(code, msg);
        }
    }

    public HttpFileFetch(FileInfoBean fileInfo, DownloadCallback downloadCallback, long historyBytes) throws AppErrorException {
        // The wrapper is built here because FileFetch keeps it as listener, which download casts
        // back to ConnectWatcher.
        super(fileInfo, new ConnectWatcher(downloadCallback), historyBytes);
    }

    @Override
    public boolean download(DownloadTask task) {
        // The temp file's folder is created first, since FileOutputStream fails when it is
        // missing.
        fileInfo.getTempFile().getParentFile().mkdirs();
        startOffset = historyBytes;
        PeerConnector connector = createConnector(startOffset, -1, true);
        // A null connector ends the download with false before anything is written.
        if (connector == null) {
            return false;
        }
        try {
            // A server that answers 200 sends the whole body, so the download starts over.
            if (((ConnectWatcher) listener).responseCode != HttpURLConnection.HTTP_PARTIAL) {
                startOffset = 0;
            }
            // The expected total is the resume point plus the body length: 3000 bytes on disk and
            // a 206 body of 7000 give 10000; after a 200 reply the offset is 0, so the body alone
            // is the total.
            fileLength = startOffset + connector.getContentLength();
            if (!checkSpace(fileLength)) {
                return false;
            }
            try (InputStream in = connector.getInputStream();
                 OutputStream out = new FileOutputStream(fileInfo.getTempFile(), startOffset > 0)) {
                recordProgress(startOffset);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel loses at most the block just read.
                    if (task.isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    checkProgress();
                }
            }
            reportProgress();
            // The temp file's length, not a counter, is compared, so a body that ends early is
            // caught even when the stream closed without error.
            if (getDownloadedSize() < fileLength) {
                throw new IOException("connection closed before the end");
            }
            // Renaming only after the length check keeps a partial file from taking the final
            // name.
            if (!fileInfo.renameTempFile()) {
                throw new IOException("can not rename " + fileInfo.getTempFilePath());
            }
            return true;
        } catch (IOException e) {
            listener.onError(0, e.getMessage());
            return false;
        } finally {
            connector.disconnect();
        }
    }

    @Override
    protected long getDownloadedSize() {
        return fileInfo.getTempFileLength();
    }
}
