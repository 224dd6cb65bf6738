/*
 * Callback given to AdClient.queryFeedsAd and passed on to AdManager: onProcess receives the
 * loaded feed ads, and onError receives a reason text.
 */
package com.aliyun.da.render;

import com.aliyun.da.render.rest.FeedsAd;

import java.util.List;

public interface IFeedsCallback {

    public void onProcess(List<FeedsAd> nativeAdFeeds);

    public void onError(String reason);
}
