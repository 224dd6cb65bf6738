package com.aliyun.da.render;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.aliyun.da.render.util.AppUtils;
import com.aliyun.da.render.util.Logger;

/**
 * Loads a cached ad off the main thread and delivers it, or null, to the handler under
 * messageWhat.
 */
public class AdDbLoader {

    private Handler handler;
    private int messageWhat;

    public AdDbLoader(Handler handler, int messageWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    public void loadAsync(final String slotId, final String finalCode) {
        // A new raw thread is started for each call, with no pooling.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AdInfo adInfo = loadAd(slotId, finalCode);
                Message message = Message.obtain();
                message.what = messageWhat;
                message.obj = adInfo;
                handler.sendMessage(message);
            }

        });
        thread.start();
    }

    /**
     * Returns null for an empty code, a missing row, or any exception. It can be called
     * synchronously.
     */
    public AdInfo loadAd(String slotId, String finalCode) {
        AdInfo adInfo = null;
        try {
            if (!TextUtils.isEmpty(finalCode)) {
                adInfo = AdClient.getInstance().dbUtils.getAd(slotId, finalCode);
                // maxShowCount is compared with the current time in milliseconds here. A match, or
                // an empty description, discards the ad and clears the stored open id, so it is
                // not offered again.
                if (adInfo != null && (TextUtils.isEmpty(adInfo.getDescription()) || adInfo.getMaxShowCount() < System.currentTimeMillis())) {

                    AppUtils.clearOpenId(AdClient.getInstance().mContext);

                    Logger.i("LoadDbThread", "openad failure adId " + finalCode);

                    adInfo = null;
                }
            }
        } catch (Exception e) {
            Logger.i("LoadDbThread", e.getMessage(), e);
        }
        return adInfo;
    }
}
