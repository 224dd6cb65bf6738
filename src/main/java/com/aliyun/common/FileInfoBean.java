/*
 * Describes one file to download and owns its local paths: the final path, a sibling ".temp" path
 * that receives bytes during download, and the directory and name split from the final path.
 * Downloaders measure partial progress through the temp file's length, promote it by renaming once
 * it is complete, and delete both files when a download must restart.
 */
package com.aliyun.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final public class FileInfoBean {

    public static final String tag = FileInfoBean.class.getSimpleName();

    private String checksum;
    private String contentType;
    private String directory;
    private String downloadUrl;
    private long fileSize;
    private String filePath;
    private String fileName;
    private int maxConnections;

    private int priority;
    private String tempFilePath;
    private List<String> urlList = new ArrayList<String>();

    public FileInfoBean(String downloadUrl, String filePath, String checksum, long fileSize, int maxConnections, String contentType, int priority, List<String> urlList) {
        this.tempFilePath = filePath + ".temp";
        this.filePath = filePath;
        // Splits at the last separator, e.g. "/sdcard/ad/a.mp4" gives directory "/sdcard/ad" and
        // name "a.mp4"; a path with no separator makes lastIndexOf return -1, and substring(0, -1)
        // then throws.
        int index = filePath.lastIndexOf(File.separator);
        this.directory = filePath.substring(0, index);
        this.fileName = filePath.substring(index + 1);
        this.downloadUrl = downloadUrl;
        this.checksum = checksum;
        this.fileSize = fileSize;
        this.maxConnections = maxConnections;
        this.contentType = contentType;
        this.priority = priority;

        this.urlList.clear();
        this.urlList.addAll(urlList);
    }


    public final String getDownloadUrl() {
        return this.downloadUrl;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final String getTempFilePath() {
        return this.tempFilePath;
    }

    public String getContentType() {
        return this.contentType;
    }

    public List<String> getUrlList() {
        return this.urlList;
    }

    /**
     * Wraps only the primary URL in an unmodifiable list, not the urlList mirrors, so connectors
     * fed from here try a single address.
     */
    public List<String> getDownloadUrls() {
        List<String> urls = new ArrayList<String>();
        urls.add(getDownloadUrl());
        return Collections.unmodifiableList(urls);
    }

    /**
     * renameTo returns false rather than throwing when the rename fails, e.g. when the temp file
     * is absent.
     */
    public final boolean renameTempFile() {
        DataExchangeLogger.logVerbose("YunOSAd", "FileInfoBean.renameFile filePathName = " + this.filePath + ", tempFilePathName = " + this.tempFilePath);
        return new File(this.tempFilePath).renameTo(new File(this.filePath));
    }

    /**
     * A missing temp file counts as 0 bytes, meaning nothing has been downloaded yet.
     */
    public long getTempFileLength() {
        File tempFile = new File(this.tempFilePath);
        if (tempFile.exists()) {
            return tempFile.length();
        } else {
            return 0;
        }
    }

    public void deleteFiles() {
        DataExchangeLogger.logVerbose(tag, "FileInfoBean.deleteFile filePathName = " + this.filePath);
        StorageUtils.deleteFile(new File(this.filePath));
        StorageUtils.deleteFile(new File(this.tempFilePath));
        deleteTempFile();
    }

    public File getTempFile() {
        return new File(this.tempFilePath);
    }

    protected void deleteTempFile() {
        StorageUtils.deleteFile(getTempFile());
    }
}
