/*
 * Tries mirror URLs in order to open one HTTP range request, keeping the first connection that
 * answers 200 or 206 together with its content length. RangeRequest builds the Range header value
 * and connect walks the URLs; getInputStream and disconnect then act on whichever connection the
 * last connect call stored.
 */
package com.aliyun.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import com.aliyun.common.DataExchangeLogger;
import com.aliyun.error.AppErrorException;
import com.aliyun.error.NetErrorException;
import com.aliyun.net.HttpConnectionFactory;

public class PeerConnector {

    private HttpURLConnection connection;
    private long contentLength;

    class RangeRequest {
        final List<String> urls;
        long start;
        long end;

        RangeRequest(List<String> urls, long start, long end) {
            this.urls = urls;
            if (start >= 0 || end >= 0) {
                this.start = start;
                this.end = end;
                return;
            }

            throw new IllegalArgumentException("Invalid range values");
        }

        /**
         * A range is usable when at least one bound is set and, if both are set, start does not
         * exceed end; a negative bound is open.
         */
        private boolean isValid() {
            return (0 <= this.start || 0 <= this.end) && (0 > this.end || this.start <= this.end);
        }

        /**
         * Gives e.g. "bytes=100-199", "bytes=100-" for a negative end, or "bytes=-500" for a
         * negative start. An invalid range yields null, and the request is then sent without a
         * Range header.
         */
        public String buildRangeHeader() {
            if (!isValid()) {
                return null;
            }

            StringBuffer rangeHeader = new StringBuffer("bytes=");

            if (this.start >= 0) {
                rangeHeader.append(this.start);
            }

            rangeHeader.append('-');

            if (this.end >= 0) {
                rangeHeader.append(this.end);
            }

            return rangeHeader.toString();
        }
    }

    /**
     * Every URL after the first sets the callback's urlSwitched flag. A status other than 200 or
     * 206, or an IOException, disconnects and moves on to the next URL; a NetErrorException or
     * IOException on the last URL becomes an AppErrorException. If the last URL answers with
     * another status, that status is returned, and an empty list returns 0 without connecting.
     */
    public int connect(List<String> urls, long startPos, long endPos, DownloadCallback callback) throws AppErrorException {
        int urlIndex = 0;
        int responseCode = 0;
        RangeRequest requestRange = new RangeRequest(urls, startPos, endPos);
        long startTime = System.currentTimeMillis();

        for (String urlString : requestRange.urls) {
            urlIndex++;
            if (1 < urlIndex) {
                callback.urlSwitched = true;
            }

            String rangeHeader = requestRange.buildRangeHeader();
            DataExchangeLogger.logVerbose("PeerConnector", "Range request string: " + rangeHeader);

            try {
                this.connection = HttpConnectionFactory.createRangeConnection(urlString, rangeHeader);
                responseCode = this.connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == HttpURLConnection.HTTP_OK) {
                    this.contentLength = this.connection.getContentLength();
                    return responseCode;
                }

                DataExchangeLogger.logErrorWithTag("PeerConnector", "PeerConnector.tryConnect remote server responseCode = " + responseCode);
                disconnect();
            } catch (NetErrorException e) {
                DataExchangeLogger.logErrorWithTag("PeerConnector", "PeerConnector.tryConnect xception msg: " + e.getMessage());
                if (urlIndex == requestRange.urls.size()) {
                    throw new AppErrorException(getClass(), "can not connect");
                }
            } catch (IOException e2) {
                disconnect();

                if (urlIndex == requestRange.urls.size()) {
                    throw new AppErrorException(getClass(), "can not read file info from server, elapsed time= " + (
                            System.currentTimeMillis() - startTime), e2);
                }
            }
        }

        return responseCode;
    }

    public InputStream getInputStream() throws IOException {
        return this.connection.getInputStream();
    }

    public long getContentLength() {
        return this.contentLength;
    }

    public void disconnect() {
        HttpConnectionFactory.closeConnection(this.connection);
    }
}
