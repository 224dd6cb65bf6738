/*
 * Plain data holder for one ad. It adds isValid, which checks the fields needed to display the ad,
 * and three tests of actionType.
 */
package com.aliyun.da.render;

import android.text.TextUtils;

import java.util.List;

/**
 * Holds one ad's data, one field for each column of t_ad. The empty-string defaults keep the
 * getters for adType, pkg and adId from returning null when nothing was set.
 */
public class AdInfo {

    /**
     * Static and not final, so these type codes can be reassigned at runtime.
     */
    public static int TYPE_SPLASH = 1;
    public static int TYPE_FEED = 2;

    private String appIcon;
    private String contentType;
    private long displayTime;
    private String source;
    private String orientation;
    private String adType = "";
    private String actionType;
    private String landingUrl;
    private String pkg = "";
    private String imageUrl;
    private String adId = "";
    private String policy;

    /**
     * The setters store the caller's list reference as given, so later changes to that list show
     * up here.
     */
    private List<String> eventMonitor;
    private List<String> pvMonitor;
    private List<String> clickMonitor;

    private long intervalTime;

    private long updateTime;
    /**
     * AdDbLoader compares endTime with System.currentTimeMillis(), so these times are epoch
     * milliseconds.
     */
    private long endTime;
    private long startTime;

    public void setEventMonitor(List<String> eventMonitor) {
        this.eventMonitor = eventMonitor;
    }

    public List<String> getEventMonitor() {
        return eventMonitor;
    }

    public void setPvMonitor(List<String> pvMonitor) {
        this.pvMonitor = pvMonitor;
    }

    public List<String> getPvMonitor() {
        return pvMonitor;
    }

    public void setClickMonitor(List<String> clickMonitor) {
        this.clickMonitor = clickMonitor;
    }

    public List<String> getClickMonitor() {
        return clickMonitor;
    }

    public String getPolicy() {
        return policy;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getOrientation() {
        return orientation;
    }


    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(long displayTime) {
        this.displayTime = displayTime;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getImageUrl() {
        return imageUrl;
    }


    public String getContentType() {
        return contentType;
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
     * The comparison is case-insensitive, and a null actionType makes each of these tests return
     * false.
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

    public String getAdType() {
        return adType;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


    /**
     * An ad counts as valid only if it has a pkg, an imageUrl, a positive displayTime, and
     * startTime strictly below endTime. For example, startTime 3 with endTime 3 is invalid. With
     * the default endTime of 0, an ad is never valid.
     */
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so an unset imageUrl (null) fails here just
        // like a cleared pkg. Expiry against the current time is not checked here; AdDbLoader does
        // that.
        if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(imageUrl) && displayTime > 0) {
            if (getStartTime() < getEndTime()) {
                return true;
            }
        }
        return false;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(long intervalTime) {
        this.intervalTime = intervalTime;
    }
}
