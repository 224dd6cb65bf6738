/*
 * On creation, shows the open ad with a grey page colour and records whether it appeared, then
 * asks for three ads of the feed spot. The callback stores the list or the error reason, and for
 * the first ad reports its display before performing its action.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.aliyun.da.render.AdClient;
import com.aliyun.da.render.IFeedsCallback;
import com.aliyun.da.render.rest.FeedsAd;

import java.util.List;

/**
 * The example host's start page: shows the open ad, gets three feed ads, and taps the first.
 */
public class ExampleActivity extends Activity {

    /**
     * Package-private so ExampleRun can read what the page got after the callbacks ran.
     */
    boolean openAdShown;
    List<FeedsAd> feeds;
    String feedsError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openAdShown = AdClient.getInstance().showOpenAd(this, "#4b4b4b");
        AdClient.getInstance().queryFeedsAd("feed", 3, new IFeedsCallback() {
            @Override
            public void onProcess(List<FeedsAd> nativeAdFeeds) {
                feeds = nativeAdFeeds;
                AdClient.getInstance().reportFeedsDisplayEvent(nativeAdFeeds.get(0).forwardData);
                AdClient.getInstance().doAction(nativeAdFeeds.get(0).forwardData);
            }

            @Override
            public void onError(String reason) {
                feedsError = reason;
            }
        });
    }
}
