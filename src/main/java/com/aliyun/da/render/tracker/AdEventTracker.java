package com.aliyun.da.render.tracker;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.da.render.AdClient;
import com.aliyun.da.render.util.AdRequestManager;
import com.aliyun.da.render.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the ad's monitor URLs. A URL that gets no answer, or an HTTP error, is kept in the
 * database and sent again by retryFailedMonitors.
 */
public class AdEventTracker {

    private static final AdEventTracker INSTANCE = new AdEventTracker();

    public static AdEventTracker getInstance() {
        return INSTANCE;
    }

    public void track(Context context, List<String> urls) {
        track(context, urls, null);
    }

    /**
     * Sends a GET to each URL, with the event added as the query parameter evt when there is one,
     * on AdRequestManager's executor.
     */
    public void track(Context context, List<String> urls, String event) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        // The final URLs are built before handing off, so later changes to the caller's list don't
        // affect what is sent.
        final List<String> targets = new ArrayList<String>();
        for (String url : urls) {
            if (TextUtils.isEmpty(event)) {
                targets.add(url);
            } else {
                targets.add(url + (url.contains("?") ? "&" : "?") + "evt=" + event);
            }
        }
        AdRequestManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (String url : targets) {
                    if (!send(url)) {
                        // The stored URL already carries evt, so a retry sends exactly the same
                        // request.
                        AdClient.getInstance().dbUtils.insertRetryMonitor(url);
                    }
                }
            }
        });
    }

    /**
     * Sends the stored monitors again, on the caller's thread, and deletes each that now succeeds.
     */
    public void retryFailedMonitors() {
        // Blocks the caller. Each URL can take up to 10 s: 5 s to connect and 5 s to read.
        for (String url : AdClient.getInstance().dbUtils.getRetryMonitorUrls()) {
            if (send(url)) {
                AdClient.getInstance().dbUtils.deleteRetryMonitor(url);
            }
        }
    }

    private boolean send(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int code = conn.getResponseCode();
            Logger.d("AdEventTracker", "track " + url + " : " + code);
            // Any answer below 400 counts as sent, including 3xx.
            return code < 400;
        } catch (Exception e) {
            // Any failure, including an unreadable URL or a timeout, counts as not sent, so track
            // stores the URL for a retry.
            Logger.w("AdEventTracker", "track " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
