/*
 * Base for a download strategy: subclasses implement download and report the bytes written so far
 * through getDownloadedSize, while this class supplies shared checks that all report to one
 * DownloadCallback. fileLength starts at -1, so a subclass has to set it to the remote length
 * before recordProgress or checkProgress run, because both divide by it.
 */
package com.aliyun.download;

import java.io.IOException;

import com.aliyun.common.FileInfoBean;
import com.aliyun.common.DataExchangeLogger;
import com.aliyun.common.StorageUtils;
import com.aliyun.error.AppErrorException;

public abstract class FileFetch {

    protected final FileInfoBean fileInfo;
    protected final DownloadCallback listener;
    protected long startOffset;
    protected long fileLength;
    protected long historyBytes;

    private int lastPercent;
    private long lastDownloadedBytes;

    public FileFetch(FileInfoBean fileInfo, DownloadCallback downloadCallback, long historyBytes) throws AppErrorException {
        this.fileInfo = fileInfo;
        listener = downloadCallback;
        checkHistoryFile(historyBytes);
        fileLength = -1;
    }

    public abstract boolean download(DownloadTask connection);

    protected abstract long getDownloadedSize();

    /**
     * Chooses the byte count to resume from: changed URLs delete both files and reset the count to
     * 0; otherwise the caller's count is kept only while the temp file still exists.
     */
    private void checkHistoryFile(long downloadedBytesInFile) {
        if (this.listener.isDownloadUrlsChanged()) {
            DataExchangeLogger.logVerbose("YunOSAd", "Download Urls change for file " + this.fileInfo.getTempFile().getName());
            this.fileInfo.deleteFiles();
            this.historyBytes = 0;
        } else if (this.fileInfo.getTempFile().exists()) {
            DataExchangeLogger.logVerbose("YunOSAd", "Find temp file " + this.fileInfo.getTempFile().getName());
            this.historyBytes = downloadedBytesInFile;
        } else {
            this.historyBytes = 0;
        }
        DataExchangeLogger.logVerbose("YunOSAd", "Check history download file (bytes): " + this.historyBytes);
    }

    /**
     * Uses the SD card when it is available and internal data storage otherwise, failing with 1048
     * or 1047 respectively. Example: 300 MB idle leaves 250 MB after the reserve, so a 150 MB file
     * (which needs 300 MB) fails, while a 100 MB file passes. On failure, progress is reset to 0
     * before onError is called.
     */
    protected final boolean checkSpace(long remoteFileLength) {
        long idleSpace;
        String checkTipInfo;
        int errorCode;

        if (StorageUtils.isSdcardAvailable()) {
            idleSpace = StorageUtils.getSdcardIdleSpace();
            checkTipInfo = "sdcard";
            errorCode = 1048;
        } else {
            idleSpace = StorageUtils.getDataIdleSpace();
            checkTipInfo = "data";
            errorCode = 1047;
        }

        DataExchangeLogger.logDebug("YunOSAd", "FileFetch.checkSpace " + checkTipInfo + " storage, fileLength = " + this.fileLength);
        // twice the file length must fit into the idle space minus a 50 MB reserve
        if (remoteFileLength * 2 > idleSpace - 52428800L) {
            DataExchangeLogger.logErrorWithTag("YunOSAd", "FileFetch.run " + checkTipInfo + " storage is full: fileLength = " + remoteFileLength
                    + ", idle space = " + (idleSpace - 52428800L));
            this.listener.onProgress(0, this.fileLength, -1);
            this.listener.onError(errorCode, null);
            return false;
        }

        return true;
    }

    /**
     * Returns the connection only when the status is below 400 and the body length is positive.
     * Otherwise it returns null, either after onError (status 400 or above, or a connect failure)
     * or after a silent disconnect (empty body). When isSLICE is set, the response is also
     * forwarded to onConnected, flagging a resume when startOffset is positive.
     */
    protected final PeerConnector createConnector(long startPos, long endPos, boolean isSLICE) {
        PeerConnector peerConnection = new PeerConnector();
        try {
            int responseCode = peerConnection.connect(this.fileInfo.getDownloadUrls(), startPos, endPos, this.listener);

            if (isSLICE) {
                this.listener.onConnected(responseCode, (int) peerConnection.getContentLength(), this.startOffset > 0);
            }

            if (responseCode >= 400) {
                DataExchangeLogger.logInfo("YunOSAd", "Fail to connect remote, response = " + responseCode);
                this.listener.onError(responseCode, null);
                return null;
            } else if (peerConnection.getContentLength() > 0) {
                return peerConnection;
            } else {
                peerConnection.disconnect();
                return null;
            }
        } catch (AppErrorException e) {
            DataExchangeLogger.logErrorWithTag("YunOSAd", "FileFetcher.createConnector on exception, " + e.getMessage());
            this.listener.onError(0, e.getMessage());
            return null;
        }
    }

    protected final void recordProgress(long size) {
        this.lastDownloadedBytes = size;
        this.lastPercent = (int) ((100 * this.lastDownloadedBytes) / this.fileLength);
    }

    /**
     * A count smaller than the last one means the file shrank, and it is treated as deleted.
     * Progress is sent only when the integer percent rises: with fileLength 1000, bytes moving
     * from 15 to 19 stay at 1 percent and report nothing, while 20 reports 2 percent. Going over
     * 100 percent throws after the state update.
     */
    protected final void checkProgress() throws IOException {
        long downloadingBytes = getDownloadedSize();
        if (downloadingBytes < this.lastDownloadedBytes) {
            throw new IOException("downloading file is deleted");
        }

        int currentPercent = (int) ((100 * downloadingBytes) / this.fileLength);
        if (currentPercent > this.lastPercent) {
            this.listener.onProgress(downloadingBytes, this.fileLength, currentPercent);
        }

        this.lastPercent = currentPercent;
        this.lastDownloadedBytes = downloadingBytes;

        if (currentPercent > 100) {
            throw new IOException("download precent wrong");
        }

    }

    /**
     * An unknown (-1) or zero fileLength sends 0/0/0 instead, which avoids division by zero.
     */
    protected final void reportProgress() {
        if (this.fileLength > 0) {
            int percent = (int) ((getDownloadedSize() * 100) / this.fileLength);
            this.listener.onProgressReport(percent, this.startOffset, this.fileLength);
            return;
        }
        this.listener.onProgressReport(0, 0, 0);
    }
}
