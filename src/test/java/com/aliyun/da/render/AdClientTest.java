/*
 * Robolectric tests that drive the AdClient singleton against the local server known to
 * TestSupport, whose BASE prefixes every expected URL and whose hits counts requests received. The
 * tests cover what init reads from the manifest and secure settings, preloading an open ad,
 * parsing feeds, routing feed events to monitors, and retrying failed monitor requests. Each test
 * first calls TestSupport.initHost, and because the client works off the test thread, results are
 * awaited with waitFor or waitForHit rather than read at once. queryFeeds is shared with
 * ForwardTest.
 */
package com.aliyun.da.render;

import static com.aliyun.da.render.TestSupport.BASE;
import static com.aliyun.da.render.TestSupport.waitFor;
import static com.aliyun.da.render.TestSupport.waitForHit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;

import com.aliyun.da.render.rest.FeedsAd;
import com.aliyun.da.render.rest.ForwardData;
import com.aliyun.da.render.tracker.AdEventTracker;
import com.aliyun.da.render.util.AdEnvironment;
import com.aliyun.da.render.util.AppUtils;
import com.aliyun.da.render.util.DBHelper;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdClientTest {

    /** Keeps what a host's feeds callback heard. */
    static class Feeds implements IFeedsCallback {
        List<FeedsAd> ads;
        String error;

        @Override
        public void onProcess(List<FeedsAd> nativeAdFeeds) {
            ads = nativeAdFeeds;
        }

        @Override
        public void onError(String reason) {
            error = reason;
        }

        boolean done() {
            return ads != null || error != null;
        }
    }

    /**
     * Blocks until the query answers, then returns the ads, which are null when the callback
     * reported an error.
     */
    static List<FeedsAd> queryFeeds(String spot, int count) {
        Feeds feeds = new Feeds();
        AdClient.getInstance().queryFeedsAd(spot, count, feeds);
        waitFor("the feeds", feeds::done);
        return feeds.ads;
    }

    @Test
    public void initReadsTheDeviceKeysAndToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("app_key", "sample-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        TestSupport.initHost("splash");
        assertEquals("sample-key", AdEnvironment.getInstance().getAppKey());
        assertNull(AdEnvironment.getInstance().getAppSecret());
        assertEquals("0123456789abcdef", AdEnvironment.getInstance().getDeviceToken());
    }

    @Test
    public void showOpenAdWithNoAdStoredPreloadsItUnderItsId() throws Exception {
        TestSupport.initHost("splash");
        // Takes AdClient's own database connection before the preload so that, once the ad is
        // stored, the test can check the preload left that shared connection open.
        SQLiteDatabase shared = ReflectionHelpers.<DBHelper>getField(AdClient.getInstance().dbUtils, "dbHelper").getReadableDatabase();
        // With no stored ad and a null activity, showOpenAd returns false and the open ad is
        // fetched in the background until hasOpenAd turns true.
        assertFalse(AdClient.getInstance().showOpenAd(null, "#4b4b4b"));
        waitFor("the open ad", () -> AdClient.getInstance().hasOpenAd());
        assertTrue(shared.isOpen());

        String pkg = AdClient.getInstance().mContext.getPackageName();
        // Reads the stored ad straight from the database under the host package and its current
        // open id.
        AdInfo ad = new AdDbLoader(null, 0).loadAd(pkg, AppUtils.getOpenId(AdClient.getInstance().mContext));
        assertTrue(ad.isValid());
        assertEquals(BASE + "ad.png", ad.getImageUrl());
        assertEquals(BASE + "logo.png", ad.getAppIcon());
        assertEquals(3000, ad.getDisplayTime());
        assertTrue(ad.isBrowser());
        assertEquals(BASE + "landing.html", ad.getLandingUrl());
        assertEquals(Collections.singletonList(BASE + "monitor/splash-view"), ad.getPvMonitor());
        // Exactly one open-ad request is posted, carrying slot, count, package, channel, vendor
        // and device type in its query.
        assertEquals(1, TestSupport.hits("POST /open?slot=splash&count=1&pkg=" + pkg + "&channel=test-channel&vendor=vendor&deviceType=PHONE"));
    }

    @Test
    public void feedsArriveWithTheirTargetAndMonitors() throws Exception {
        TestSupport.initHost("splash");
        List<FeedsAd> ads = queryFeeds("feed", 2);

        assertEquals(2, ads.size());
        FeedsAd first = ads.get(0);
        assertEquals("Sample news feed ad", first.title);
        assertEquals(Collections.singletonList("Read the sample landing page"), first.text);
        assertEquals(Collections.singletonList(BASE + "ad.png"), first.image);
        // forwardData is a JSON string, and its actionUrl is URL-safe Base64 text that decodes to
        // the landing URL with the spot appended.
        ForwardData data = new Gson().fromJson(first.forwardData, ForwardData.class);
        assertEquals("BROWSER", data.actionType);
        assertEquals("feed", data.spot);
        assertEquals(BASE + "landing.html?from=feed", new String(android.util.Base64.decode(data.actionUrl, android.util.Base64.URL_SAFE), "UTF-8"));
        assertEquals(Collections.singletonList(BASE + "monitor/feed1-click"), AppUtils.parseUrlList(data.clickMonitor));
        assertEquals(Collections.singletonList(BASE + "monitor/feed1-view"), AppUtils.parseUrlList(data.pvMonitor));
        assertEquals(Arrays.asList("Open the sample app", "Free"), ads.get(1).text);
    }

    @Test
    public void anUnknownSpotOrAServerErrorReachesOnError() throws Exception {
        TestSupport.initHost("splash");
        // Both an unknown spot and a null spot must end in onError with no ads.
        for (String spot : new String[] {"no-such-spot", null}) {
            Feeds feeds = new Feeds();
            AdClient.getInstance().queryFeedsAd(spot, 2, feeds);
            waitFor("the feeds", feeds::done);
            assertTrue(feeds.error != null && feeds.ads == null);
        }
        // The null spot is sent as an empty spot parameter, and that request is made exactly once.
        assertEquals(1, TestSupport.hits("POST /feeds?spot=&count=2"));
    }

    @Test
    public void feedEventsGoToViewMonitorsOnDisplayElseToEventMonitors() throws Exception {
        TestSupport.initHost("splash");
        List<FeedsAd> ads = queryFeeds("feed", 2);

        AdClient.getInstance().reportFeedsDisplayEvent(ads.get(0).forwardData);
        waitForHit("GET /monitor/feed1-view");
        AdClient.getInstance().reportFeedsDisplayEvent(ads.get(1).forwardData);
        waitForHit("GET /monitor/feed2-event?evt=ad_display");
        AdClient.getInstance().reportEvent("ad_close", ads.get(0).forwardData);
        waitForHit("GET /monitor/feed1-event?evt=ad_close");
        assertEquals(0, TestSupport.hits("feed1-event?evt=ad_display"));
    }

    @Test
    public void failedMonitorsAreRetriedByInitAndDroppedAfter72Hours() throws Exception {
        TestSupport.initHost("splash");
        AdEventTracker.getInstance().track(AdClient.getInstance().mContext,
                Arrays.asList(BASE + "late.txt", BASE + "never.txt", BASE + "old.txt"), "ad_display");
        waitFor("the failed monitors stored", () -> AdClient.getInstance().dbUtils.getRetryMonitorUrls().size() == 3);
        // 73 * 3600 * 1000 = 262,800,000 ms, an hour past 72 hours. Only the row whose URL
        // contains old.txt is changed.
        new DBHelper(AdClient.getInstance().mContext).getWritableDatabase().execSQL(
                "update retry_monitor set update_time = ? where monitorurl like ?",
                new Object[] {System.currentTimeMillis() - 73 * 3600 * 1000L, "%old.txt%"});

        Files.write(new File(TestSupport.files, "late.txt").toPath(), new byte[] {1});
        TestSupport.initHost("splash");
        waitFor("the retry", () -> AdClient.getInstance().dbUtils.getRetryMonitorUrls()
                .equals(Collections.singletonList(BASE + "never.txt?evt=ad_display")));
        assertEquals(1, TestSupport.hits("GET /late.txt?evt=ad_display"));
        assertEquals(1, TestSupport.hits("GET /old.txt?evt=ad_display"));
    }
}
