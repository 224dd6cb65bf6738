/*
 * Singleton entry point for the ad SDK. init stores the application context and channel, creates
 * the database helper, initialises AdManager and AdEnvironment, and configures the shared image
 * loader. setOpenInfo creates an AdLifecycleCallbacks with the page-code map, and that class calls
 * showOpenAd on page resumes. showOpenAd refreshes the stored open id through hasOpenAd, then
 * either launches OpenAdActivity or asks AdManager to preload an ad. Feed queries and event
 * reports are passed straight to AdManager. init must run before any method that reads mContext or
 * dbUtils.
 */
package com.aliyun.da.render;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.da.render.util.AdEnvironment;
import com.aliyun.da.render.util.AppUtils;
import com.aliyun.da.render.util.DbUtils;
import com.aliyun.da.render.util.DeviceInfo;
import com.aliyun.da.render.util.Logger;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Map;

public class AdClient {

    public static final String TAG = "AdClient";

    /**
     * Disk cache limit for the image loader: 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    public static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 20;

    public static final String TEMPLATE_TITLE_PIC = "201";
    public static final String TEMPLATE_TITLE_THREE_PIC = "202";
    public static final String TEMPLATE_TITLE_SMALL_PIC = "203";
    public static final String TEMPLATE_BUTTON_ICON = "208";
    /**
     * Compared by AdLifecycleCallbacks with the code resolved for a resumed page; a page mapped to
     * "splash" never triggers an open ad. It is static and not final, so it can be reassigned.
     */
    public static String SPLASH_CODE = "splash";

    public Context mContext;

    /**
     * Lower bound in milliseconds for the hot-show interval; setHotShowInterval ignores anything
     * not above it.
     */
    private static final int MIN_INTERVAL = 30 * 1000;
    private long mIntervalTime = MIN_INTERVAL;

    /**
     * mMobileLoad gates showOpenAd on mobile networks; mHotShow is read through canShowHot when a
     * page resumes.
     */
    private boolean mMobileLoad = true;
    private boolean mHotShow = true;

    public String mChannel;
    public String mVendorName;
    public String mDeviceType = "PHONE";
    public String mDeviceID;

    public String mOpenSlotId;
    public AdLifecycleCallbacks lifecycleCallback;

    public DbUtils dbUtils;
    /**
     * Static and shared by every caller. hasOpenAd fills it, and startOpenActivity passes it to
     * the activity and then clears it, so each id is handed over once.
     */
    private static String mOpenID = "";

    /**
     * Holder idiom: the instance is built when getInstance first touches InstanceHolder, and the
     * JVM runs class initialisation only once, even across threads.
     */
    private static class InstanceHolder {
        private static final AdClient INSTANCE = new AdClient();
    }

    public static AdClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AdClient() {
    }

    public void init(Context context, String channel) {
        Logger.d(TAG, "init channel : " + channel);
        // Keeping the application context rather than the argument stops the process-wide
        // singleton from holding an Activity.
        mContext = context.getApplicationContext();
        mChannel = channel;
        dbUtils = new DbUtils(mContext);
        AdManager.getInstance().init(mContext);
        AdEnvironment.getInstance().init(context);
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves decoded bitmap
        // memory; cacheOnDisk keeps downloaded images between loads.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .build();
        // Two worker threads at lowered priority, first-in-first-out order, and MD5-hashed file
        // names on disk.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .threadPoolSize(2)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .diskCacheSize(IMAGE_CACHE_SIZE) // 20 Mb
                .build();
        ImageLoader.getInstance().init(config);
    }

    public void setOpenInfo(String openSpot, Map<String, String> interfaceCodeMap) {
        Logger.d(TAG, "setOpenInfo openSpot : " + openSpot);
        this.mOpenSlotId = openSpot;
        // Each call replaces the callback object, but activityCodes is static, so page codes from
        // earlier calls stay in the map.
        lifecycleCallback = new AdLifecycleCallbacks();
        lifecycleCallback.addActivityCodes(interfaceCodeMap);
    }

    public void setDeviceInfo(String vendorName, String deviceID, String deviceType) {
        Logger.d(TAG, "setDeviceInfo vendorName : " + vendorName + ", deviceId = " + deviceID + ", deviceType = " + deviceType);
        mVendorName = vendorName;
        mDeviceID = deviceID;
        // A null or empty deviceType keeps the default "PHONE".
        if (!TextUtils.isEmpty(deviceType)) {
            mDeviceType = deviceType;
        }
    }

    public void setHotShowInterval(long intervalTime) {
        // The check is strict: 30,000 is ignored and 30,001 is accepted.
        if (intervalTime > MIN_INTERVAL) {
            mIntervalTime = intervalTime;
        }
    }

    public long getHotShowInterval() {
        return mIntervalTime;
    }

    public void needShowADHot(boolean show) {
        mHotShow = show;
    }

    public void needLoadADMobile(boolean isLoad) {
        mMobileLoad = isLoad;
    }

    public void skipCurrentAd() {
        // Sets a static flag that is cleared at the next onActivityPaused, so it only affects
        // resumes that come before that pause.
        AdLifecycleCallbacks.requestSkipAd();
    }

    protected boolean canLoadMobile() {
        return mMobileLoad;
    }

    protected boolean canShowHot() {
        return mHotShow;
    }

    /**
     * Starts the activity by class-name string inside the host package. The extras carry the
     * current screen orientation, an optional "bgcolor" taken from pageCode, and the pending open
     * id.
     */
    private void startOpenActivity(Activity preActivity, String pageCode) {
        try {
            Intent intent = new Intent();
            intent.setClassName(mContext.getPackageName(), "com.aliyun.da.render.activity.OpenAdActivity");
            Bundle bundle = new Bundle();
            bundle.putInt("activity_orientation", mContext.getResources().getConfiguration().orientation);
            if (!TextUtils.isEmpty(pageCode)) {
                bundle.putString("bgcolor", pageCode);
            }
            bundle.putString("openID", mOpenID);
            // Cleared right after it is copied, so a later launch does not reuse an id that
            // hasOpenAd has not refreshed.
            mOpenID = "";
            intent.putExtras(bundle);
            // Enter animation 0 means none; the previous activity leaves with the platform
            // fade_out.
            ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(mContext, 0, android.R.anim.fade_out);
            preActivity.startActivity(intent, activityOptions.toBundle());
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "OpenAdActivity not exists");
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Also overwrites mOpenID as a side effect, which startOpenActivity then consumes.
     */
    public boolean hasOpenAd() {
        mOpenID = AppUtils.getOpenId(mContext);
        Logger.d(TAG, "hasOpenAd mOpenID = " + mOpenID);
        if (!TextUtils.isEmpty(mOpenID)) {
            return true;
        }
        return false;
    }

    public boolean showOpenAd(Activity preActivity, String pageCode) {
        // When mobile loading is off and the device is on a mobile network, nothing is shown but
        // true is returned. AdLifecycleCallbacks stores that result in isShowAdLastTime.
        if (!mMobileLoad && DeviceInfo.isMobile(mContext)) {
            Logger.d(TAG, "showOpenAd, app reject show ad for mobile network, mMobileLoad = " + mMobileLoad);
            return true;
        }
        boolean hasSplash = hasOpenAd();
        if (hasSplash) {
            startOpenActivity(preActivity, pageCode);
        } else {
            // With no stored ad, a preload is requested so a later resume may find one, and false
            // is returned.
            AdManager.getInstance().preloadOpenAd();
        }
        return hasSplash;
    }

    public void queryFeedsAd(String feedSpot, int nativeCount, IFeedsCallback feedsCallBack) {
        AdManager.getInstance().queryFeedsAd(feedSpot, nativeCount, feedsCallBack);
    }

    public void reportFeedsDisplayEvent(String feedContent) {
        reportEvent("ad_display", feedContent);
    }

    public void reportEvent(String eventType, String feedContent) {
        Logger.d(TAG, "reportEvent = " + eventType + ",  content = " + feedContent);
        AdManager.getInstance().reportEvent(eventType, feedContent, null);
    }

    public void reportEventForOpen(String eventType) {
        // Falls back to the id kept in storage when no cached id is present, for example after
        // startOpenActivity has cleared it.
        if (TextUtils.isEmpty(mOpenID)) {
            mOpenID = AppUtils.getOpenId(mContext);
        }
        reportEventForOpen(eventType, mOpenID);
    }

    public void reportEventForOpen(String eventType, String openID) {
        Logger.d(TAG, "reportEventForOpen = " + eventType + ",  openId = " + openID);
        AdManager.getInstance().reportEvent(eventType, null, openID);
    }

    public void doAction(String url) {
        try {
            // The url is encoded, so an '&' or '#' in it stays in the data parameter that
            // ForwardActivity reads, instead of ending it.
            Uri data = Uri.parse("aliyunad://forward?data=" + Uri.encode(url));
            Intent intent = new Intent(Intent.ACTION_VIEW, data);
            // mContext is the application context, and starting an activity from a non-Activity
            // context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(data);
            mContext.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no activity handling the aliyunad scheme, is printed and not
            // rethrown.
            e.printStackTrace();
        }
    }

}
