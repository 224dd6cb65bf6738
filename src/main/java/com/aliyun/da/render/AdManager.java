/*
 * Builds requests to the ad server from device, locale and storage data, parses the JSON answers
 * with Gson, and turns them into a stored open ad or a FeedsAd list. It also routes ad events to
 * monitor URLs through AdEventTracker. init must run first, since it sets the context and server
 * URL that every request and stored-ad lookup uses. The open ad reaches later launches through its
 * database row plus the open id saved in preferences.
 */
package com.aliyun.da.render;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aliyun.common.StorageUtils;
import com.aliyun.da.render.rest.AdResult;
import com.aliyun.da.render.rest.BaseRequest;
import com.aliyun.da.render.rest.FeedsAd;
import com.aliyun.da.render.rest.ForwardData;
import com.aliyun.da.render.tracker.AdEventTracker;
import com.aliyun.da.render.util.AdRequestManager;
import com.aliyun.da.render.util.AppUtils;
import com.aliyun.da.render.util.DbUtils;
import com.aliyun.da.render.util.DeviceInfo;
import com.aliyun.da.render.util.HttpResult;
import com.aliyun.da.render.util.HttpUtil;
import com.aliyun.da.render.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The library's link to the ad server: fetches the open ad and feed ads, and reports ad events to
 * the ads' monitors. All network work runs on AdRequestManager's executor.
 */
public class AdManager {

    private static final String TAG = "AdManager";

    private static final AdManager INSTANCE = new AdManager();

    /**
     * Bound to the main looper, so queryFeedsAd's callbacks run on the UI thread whichever
     * executor thread did the fetch.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private String mServerUrl;

    /**
     * The server's answer: its id and its ads.
     */
    private static class AdResponse {
        /**
         * Keeps "" when the answer has no id field, because Gson fills the object made by the
         * no-argument constructor.
         */
        String id = "";
        List<AdResult> ads;
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the server's base URL from the string resource ad_server_url, and starts the retry and
     * clean-up of failed monitors.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        // getIdentifier looks the string up by name in the host package, so the host must define
        // ad_server_url; a missing one gives id 0 and getString throws. request appends paths such
        // as open and feeds directly, so the value needs its trailing slash.
        mServerUrl = mContext.getString(mContext.getResources().getIdentifier("ad_server_url", "string", mContext.getPackageName()));
        AdRequestManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Queued on the executor so init returns without waiting for the database work.
                DbUtils.cleanUp();
            }
        });
    }

    /**
     * Fetches the open slot's ad and stores the first one, with the answer's id as the open id.
     */
    public void preloadOpenAd() {
        AdRequestManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // One ad is asked for; a null answer, a missing list or an empty list all end
                // below without touching the stored ad or the open id.
                AdResponse response = request("open", "slot", AdClient.getInstance().mOpenSlotId, 1);
                if (response == null || response.ads == null || response.ads.isEmpty()) {
                    Logger.w(TAG, "preloadOpenAd, no open ad");
                    return;
                }
                // Only the first ad is used, copied from the answer's adInfo, target and monitor
                // parts, and stamped with the fetch time.
                AdResult result = response.ads.get(0);
                AdInfo ad = new AdInfo();
                ad.setAdId(response.id);
                ad.setPkg(mContext.getPackageName());
                ad.setImageUrl(result.adInfo.content);
                ad.setDisplayTime(result.adInfo.displayTime);
                ad.setStartTime(result.adInfo.targetStart);
                ad.setEndTime(result.adInfo.targetEnd);
                ad.setIntervalTime(result.adInfo.intervalTime);
                ad.setAppIcon(result.adInfo.appIcon);
                ad.setActionType(result.target.target_type);
                ad.setLandingUrl(result.target.target_value);
                ad.setEventMonitor(result.monitor.event_url_list);
                ad.setPvMonitor(result.monitor.view_url_list);
                ad.setClickMonitor(result.monitor.click_url_list);
                ad.setUpdateTime(System.currentTimeMillis());
                // The open id is saved only after the row is stored, so a failed insert leaves the
                // previous open id in place.
                if (AdClient.getInstance().dbUtils.insertAd(ad)) {
                    AppUtils.saveOpenId(mContext, response.id);
                }
            }
        });
    }

    /**
     * Fetches count ads of the spot; the callback hears on the main thread.
     */
    public void queryFeedsAd(final String spot, final int count, final IFeedsCallback callback) {
        AdRequestManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Handed to onProcess only when no error was set; with an error the partly filled
                // list is dropped.
                final List<FeedsAd> feeds = new ArrayList<FeedsAd>();
                String error = null;
                try {
                    AdResponse response = request("feeds", "spot", spot, count);
                    if (response == null) {
                        error = "request failed or unreadable answer";
                    } else if (response.ads == null || response.ads.isEmpty()) {
                        error = "no ads";
                    } else {
                        for (AdResult result : response.ads) {
                            FeedsAd feedsAd = new FeedsAd();
                            feedsAd.setData(result, mContext.getPackageName(), spot);
                            feeds.add(feedsAd);
                        }
                    }
                } catch (RuntimeException e) {
                    error = "unreadable ad: " + e.getMessage();
                }
                // Copied into a final local because error is reassigned, and the posted Runnable
                // may only read final or effectively final variables.
                final String reason = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reason == null) {
                            callback.onProcess(feeds);
                        } else {
                            callback.onError(reason);
                        }
                    }
                });
            }
        });
    }

    /**
     * With an open id, the stored open ad's event monitors get the event. With feed content (a
     * FeedsAd's forwardData), ad_display goes to its view monitors when it has any, and every
     * other event to its event monitors.
     */
    public void reportEvent(String eventType, String feedContent, String openId) {
        try {
            // The two branches are independent, so one call can report both the open ad's event
            // and a feed's event.
            if (!TextUtils.isEmpty(openId)) {
                AdInfo ad = AdClient.getInstance().dbUtils.getAd(mContext.getPackageName(), openId);
                AdEventTracker.getInstance().track(mContext, ad.getEventMonitor(), eventType);
            }
            if (!TextUtils.isEmpty(feedContent)) {
                // parseUrlList gives null for an absent or unreadable list. Example: ad_display
                // with view monitors goes to them without evt; ad_display with none, or any other
                // event, goes to the event monitors with evt added.
                ForwardData data = new Gson().fromJson(feedContent, ForwardData.class);
                List<String> pvMonitor = AppUtils.parseUrlList(data.pvMonitor);
                if ("ad_display".equals(eventType) && pvMonitor != null && !pvMonitor.isEmpty()) {
                    AdEventTracker.getInstance().track(mContext, pvMonitor);
                } else {
                    AdEventTracker.getInstance().track(mContext, AppUtils.parseUrlList(data.eventMonitor), eventType);
                }
            }
        } catch (Exception e) {
            // Any failure, such as malformed feed content, is only logged, so reporting never
            // throws into the caller.
            Logger.w(TAG, "reportEvent " + eventType + " failed: " + e.getMessage());
        }
    }

    /**
     * Posts the device's data to the server; null when the request fails or the answer can't be
     * read.
     */
    private AdResponse request(String path, String key, String value, int count) {
        AdClient client = AdClient.getInstance();
        BaseRequest request = new BaseRequest();
        // A device id that was never set goes out as an empty string.
        request.uuid = client.mDeviceID == null ? "" : client.mDeviceID;
        request.language = Locale.getDefault().getLanguage();
        request.region = Locale.getDefault().getCountry();
        request.deviceModel = Build.MODEL;
        request.osVersion = Build.VERSION.RELEASE;
        // Wi-Fi is checked first: a connected Wi-Fi network gives wifi, a connected mobile one
        // gives mobile, and no connection or any other type gives other.
        request.networkType = DeviceInfo.isWifi(mContext) ? "wifi" : DeviceInfo.isMobile(mContext) ? "mobile" : "other";
        request.localTime = String.valueOf(System.currentTimeMillis());
        // Free bytes of the data and external volumes; StorageUtils gives 0 when StatFs fails.
        request.dataIdle = StorageUtils.getDataIdleSpace();
        request.sdIdle = StorageUtils.getSdcardIdleSpace();
        // Every value goes through encode, so a null field becomes empty; for spot feed and count
        // 3 the query begins spot=feed&count=3.
        String url = mServerUrl + path + "?" + key + "=" + encode(value) + "&count=" + count
                + "&pkg=" + encode(mContext.getPackageName()) + "&channel=" + encode(client.mChannel)
                + "&vendor=" + encode(client.mVendorName) + "&deviceType=" + encode(client.mDeviceType);
        HttpResult result = HttpUtil.postJson(url, request);
        // An empty body is treated like a failed request, so Gson never sees it.
        if (result == null || TextUtils.isEmpty(result.getBody())) {
            return null;
        }
        try {
            return new Gson().fromJson(result.getBody(), AdResponse.class);
        } catch (JsonParseException e) {
            Logger.w(TAG, "unreadable answer from " + url);
            return null;
        }
    }

    /**
     * UTF-8 is always supported, so the catch only satisfies the checked exception; null maps to
     * "".
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
