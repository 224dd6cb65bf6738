/*
 * Decides, on each page resume, whether to show the open (splash) ad. Pages map to codes through
 * the static activityCodes map: resolveCode returns the value of the first key found in the
 * activity's toString(), or "skip" when none matches. onActivityStopped records when the process
 * leaves the foreground. onActivityResumed checks that time against AdClient's hot-show interval
 * and then resets it to -1. skipNextAd, set through AdClient.skipCurrentAd, suppresses showing
 * until the next pause clears it.
 */
package com.aliyun.da.render;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

import com.aliyun.da.render.activity.OpenAdActivity;
import com.aliyun.da.render.util.DeviceInfo;
import com.aliyun.da.render.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * application回调接口，管理所有页面的生命周期.
 */
public class AdLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Per instance: it holds the result of the last showOpenAd call made by this callback and
     * starts false.
     */
    private boolean isShowAdLastTime = false;
    /**
     * Static and shared by all instances. It is 0 before any stop, an epoch time after a
     * background stop, and -1 after a resume has been handled.
     */
    private static long lastStopTime = 0;
    private static String DEFAULT_CODE = "skip";

    public static boolean skipNextAd = false;
    /**
     * Static and mutable. Entries from every addActivityCodes call accumulate, and later keys
     * overwrite earlier ones.
     */
    public static Map<String, String> activityCodes = new HashMap<String, String>();


    public void addActivityCodes(Map<String, String> interfaceCodeMap) {
        if (interfaceCodeMap != null && interfaceCodeMap.size() > 0) {
            activityCodes.putAll(interfaceCodeMap);
            Logger.i("AdLifecycleCallBacks", "the app has ad , page size  = " + activityCodes.size());
        }
    }

    protected static void requestSkipAd() {
        Logger.i("AdLifecycleCallBacks", "skip current ad show");
        skipNextAd = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activityCodes == null || activityCodes.size() < 0) {
            Logger.i("AdLifecycleCallBacks", "the app don't has ad activity, packageName = " + activity.getPackageName());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resumes of the ad activity itself are ignored, and they return before lastStopTime is
        // reset.
        if (activity.toString().contains(OpenAdActivity.class.getSimpleName())) {
            return;
        }
        String result = resolveCode(activity.toString());
        Logger.i("AdLifecycleCallBacks", "onActivityResumed  activity = " + activity + "  result = " + result + "  isShowAdLastTime = " + isShowAdLastTime + "   mLastTime = " + lastStopTime);
        boolean isNeedShowAd = false;
        // No ad when the app is not foreground, a skip was requested, the page maps to "skip"
        // (which includes unmapped pages), or the page maps to "splash".
        if (!DeviceInfo.isAppForeground(activity.getApplicationContext()) || skipNextAd || DEFAULT_CODE.equals(result) || AdClient.SPLASH_CODE.equals(result)) {
            if (skipNextAd) {
                // Only the explicit skip request reports app_skip and preloads an ad for next
                // time.
                AdClient.getInstance().reportEventForOpen("ad_no_display&evt_p=app_skip");
                AdManager.getInstance().preloadOpenAd();
            }
        } else {
            // After a background stop lastStopTime is at least 0, so this passes. On a resume
            // within the session it is -1, and it passes only if the last showOpenAd returned
            // false or has not run yet.
            if (lastStopTime >= 0 || !isShowAdLastTime) {
                if (AdClient.getInstance().canShowHot()) {
                    isNeedShowAd = true;
                } else {
                    Logger.d("AdLifecycleCallBacks", "onActivityResumed warm start, reject ad ,can show hot = " + AdClient.getInstance().canShowHot());
                    AdClient.getInstance().reportEventForOpen("ad_no_display&evt_p=app_skip");
                }
            }
        }
        // With lastStopTime at -1 the difference is now + 1, far above any interval, so only a
        // recent background stop blocks here. Example: stopped at t and resumed at t + 10,000 with
        // a 30,000 interval gives 10,000 < 30,000, so the ad is blocked. The report is sent even
        // when no ad was going to be shown.
        if (System.currentTimeMillis() - lastStopTime < AdClient.getInstance().getHotShowInterval()) {
            Logger.i("AdLifecycleCallBacks", "interval time not reach = " + (System.currentTimeMillis() - lastStopTime));
            isNeedShowAd = false;
            AdClient.getInstance().reportEventForOpen("ad_no_display&evt_p=interval_not_reach");
        }
        Logger.i("AdLifecycleCallBacks", "onActivityResumed  needShowAd = " + isNeedShowAd);
        if (isNeedShowAd) {
            // true means an activity was launched, or that showOpenAd declined because of the
            // mobile-network setting.
            isShowAdLastTime = AdClient.getInstance().showOpenAd(activity, result);
        }
        // Marks the stop as consumed, so the next resume is judged as an in-app page switch.
        lastStopTime = -1;
    }

    private String resolveCode(String activityName) {
        Set<Map.Entry<String, String>> entrySet = activityCodes.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            // HashMap iteration order is unspecified, so if several keys match one activity name,
            // which code wins is not fixed.
            if (activityName.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return DEFAULT_CODE;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Every pause clears the flag, so a skip request lasts at most until the next activity
        // pause.
        skipNextAd = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        recordBackgroundTime();
    }

    // only records the time once the app is neither foreground nor visible
    private void recordBackgroundTime() {
        ActivityManager.RunningAppProcessInfo myAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myAppProcessInfo);
        // When another activity of the app is still in front, the stop is only a page switch, and
        // lastStopTime keeps its previous value.
        if (myAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && myAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            lastStopTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }


}
