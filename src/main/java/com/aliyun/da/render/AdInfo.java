package com.aliyun.da.render;

import android.text.TextUtils;

import java.util.List;

/**
 * Holds one ad's data. The empty-string defaults keep the getters for appName, clickUrl and
 * description from returning null when nothing was set.
 */
public class AdInfo {

    /**
     * Not final, so these type codes can be reassigned at runtime.
     */
    public static int TYPE_SPLASH = 1;
    public static int TYPE_FEED = 2;

    private String sourceId;
    private String slotId;
    private long adId;
    private String title;
    private String subtitle;
    private String appName = "";
    private String actionType;
    private String landingUrl;
    private String clickUrl = "";
    private String imageUrl;
    private String description = "";
    private String iconUrl;

    private List<String> impressionUrls;
    private List<String> clickUrls;
    private List<String> closeUrls;

    private long cacheExpireTime;

    private long startTime;
    private long maxShowCount;
    private long showCount;

    public void setImpressionUrls(List<String> impressionUrls) {
        this.impressionUrls = impressionUrls;
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public void setClickUrls(List<String> clickUrls) {
        this.clickUrls = clickUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public void setCloseUrls(List<String> closeUrls) {
        this.closeUrls = closeUrls;
    }

    public List<String> getCloseUrls() {
        return closeUrls;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getAdId() {
        return adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }


    public String getSlotId() {
        return slotId;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    /**
     * These action checks ignore case, so "browser" and "Browser" both match.
     */
    public boolean isBrowser() {
        return "BROWSER".equalsIgnoreCase(actionType);
    }

    public boolean isDeeplink() {
        return "DEEPLINK".equalsIgnoreCase(actionType);
    }

    public boolean isDownloadApk() {
        return "download_apk".equalsIgnoreCase(actionType);
    }

    public String getAppName() {
        return appName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


    /**
     * An ad counts as valid only if it has a clickUrl, an imageUrl, a positive adId, and showCount
     * strictly below maxShowCount. For example, showCount 3 with maxShowCount 3 is invalid. With
     * the default maxShowCount of 0, an ad is never valid.
     */
    public boolean isValid() {
        if (!TextUtils.isEmpty(clickUrl) && !TextUtils.isEmpty(imageUrl) && adId > 0) {
            if (getShowCount() < getMaxShowCount()) {
                return true;
            }
        }
        return false;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getShowCount() {
        return showCount;
    }

    public void setShowCount(long showCount) {
        this.showCount = showCount;
    }

    public long getMaxShowCount() {
        return maxShowCount;
    }

    public void setMaxShowCount(long maxShowCount) {
        this.maxShowCount = maxShowCount;
    }

    public long getCacheExpireTime() {
        return cacheExpireTime;
    }

    public void setCacheExpireTime(long cacheExpireTime) {
        this.cacheExpireTime = cacheExpireTime;
    }
}
