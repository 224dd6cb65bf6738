/*
 * Reads one stored ad by package and ad id. loadAd does this on the calling thread, and loadAsync
 * does it on a new thread and posts the result to the given Handler under the given message code.
 * loadAd uses AdClient's dbUtils, so AdClient.init must have run first. The result is null when
 * the id is empty, when no row exists, when the row is expired or has no id, or when an exception
 * occurs.
 */
package com.aliyun.da.render;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.aliyun.da.render.util.AppUtils;
import com.aliyun.da.render.util.Logger;

public class AdDbLoader {

    private Handler handler;
    private int messageWhat;

    public AdDbLoader(Handler handler, int messageWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    /**
     * Each call starts its own thread. The message can carry a null obj, and the Handler processes
     * it on its own looper thread.
     */
    public void loadAsync(final String pkg, final String adId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AdInfo adInfo = loadAd(pkg, adId);
                // Message.obtain takes a recycled message from the global pool instead of
                // allocating one.
                Message message = Message.obtain();
                message.what = messageWhat;
                message.obj = adInfo;
                handler.sendMessage(message);
            }

        });
        thread.start();
    }

    public AdInfo loadAd(String pkg, String adId) {
        AdInfo adInfo = null;
        try {
            if (!TextUtils.isEmpty(adId)) {
                adInfo = AdClient.getInstance().dbUtils.getAd(pkg, adId);
                // An ad whose end time has passed, or one with an empty id, is discarded and the
                // stored open id cleared, so it is not offered again.
                if (adInfo != null && (TextUtils.isEmpty(adInfo.getAdId()) || adInfo.getEndTime() < System.currentTimeMillis())) {

                    AppUtils.clearOpenId(AdClient.getInstance().mContext);

                    Logger.i("LoadDbThread", "openad failure adId " + adId);

                    adInfo = null;
                }
            }
        } catch (Exception e) {
            Logger.i("LoadDbThread", e.getMessage(), e);
        }
        return adInfo;
    }
}
