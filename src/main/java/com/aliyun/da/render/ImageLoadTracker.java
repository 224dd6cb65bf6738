/*
 * Progress listener for the image loader. Once the current byte count reaches the total, it
 * computes the time elapsed since the given startTime and collects ad id, URL, cost and a success
 * status into a map.
 */
package com.aliyun.da.render;

import android.view.View;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.HashMap;

public class ImageLoadTracker implements ImageLoadingProgressListener {
    private long startTime;
    private String adId;

    public ImageLoadTracker(long startTime, String adId) {
        this.startTime = startTime;
        this.adId = adId;
    }

    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total) {
        if (current >= total) {
            // Example: startTime 1,000 with completion at 1,350 gives cost "350".
            long cost = System.currentTimeMillis() - startTime;
            HashMap<String, String> dimensionMap = new HashMap<String, String>();
            dimensionMap.put("ad_id", String.valueOf(adId));
            dimensionMap.put("url", imageUri);
            dimensionMap.put("cost", String.valueOf(cost));
            dimensionMap.put("status", "success");
        }
    }
}
