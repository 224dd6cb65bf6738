/*
 * Robolectric tests of open-screen ads, covering a cold start through showOpenAd, a warm start
 * through the lifecycle callbacks when the host returns from the background, and the
 * WebViewActivity that shows landing pages. coldStart stores the slot's ad, starts OpenAdActivity
 * the way a host would, and optionally waits for it to display. returnAfter fakes time in the
 * background by moving AdLifecycleCallbacks' lastStopTime back. Timing is driven by advancing the
 * main looper by the ad's display time and the 30-second default interval. The AdClient singleton
 * carries settings between tests, so restoreSettings resets them after each one.
 */
package com.aliyun.da.render;

import static com.aliyun.da.render.TestSupport.BASE;
import static com.aliyun.da.render.TestSupport.waitFor;
import static com.aliyun.da.render.TestSupport.waitForHit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.aliyun.da.render.TestSupport.HostActivity;
import com.aliyun.da.render.activity.OpenAdActivity;
import com.aliyun.da.render.activity.WebViewActivity;
import com.aliyun.da.render.util.AppUtils;
import com.aliyun.da.render.util.DbUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OpenAdTest {

    /**
     * The tests switch hot display and mobile loading off and change the interval. Without this
     * reset, the singleton would carry those settings into the next test.
     */
    @After
    public void restoreSettings() {
        AdClient.getInstance().needShowADHot(true);
        AdClient.getInstance().needLoadADMobile(true);
        ReflectionHelpers.setField(AdClient.getInstance(), "mIntervalTime", 30000L);
    }

    private static View view(Activity activity, String name) {
        // Finds a view by its id name, looked up through the resources of the activity's package.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /** The activity that the host started last, draining the others. */
    private static Intent lastStarted(Activity activity) {
        // Drains every queued start so the next call sees only new ones, and returns null when
        // nothing was started.
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    /** Cold start as a host does it: the ad of the slot stored, then showOpenAd from a page. */
    private static OpenAdActivity coldStart(String slot, boolean waitForDisplay) throws Exception {
        TestSupport.initHost(slot);
        TestSupport.preload();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertTrue(AdClient.getInstance().showOpenAd(host, "#4b4b4b"));
        Intent intent = lastStarted(host);
        assertEquals(OpenAdActivity.class.getName(), intent.getComponent().getClassName());
        // The open id passed to the activity begins with the slot name and a dash.
        assertTrue(intent.getStringExtra("openID").startsWith(slot + "-"));
        OpenAdActivity ad = Robolectric.buildActivity(OpenAdActivity.class, intent).setup().get();
        // An ad that never displays never shows skip, so such callers pass false and wait on
        // finishing instead.
        if (waitForDisplay) {
            waitFor("the ad shown", () -> view(ad, "skip").getVisibility() == View.VISIBLE);
        }
        return ad;
    }

    @Test
    public void coldStartShowsTheAdAndFinishesWithAdDisplayAfterItsTime() throws Exception {
        OpenAdActivity ad = coldStart("splash", true);
        // The color string given to showOpenAd becomes the opaque background 0xff4b4b4b.
        assertEquals(0xff4b4b4b, ((ColorDrawable) view(ad, "openad").getBackground()).getColor());
        waitForHit("GET /monitor/splash-view");
        assertTrue(TestSupport.hits("GET /logo.png") > 0);
        assertFalse(ad.isFinishing());

        // Advancing the looper by 3000 ms, the stored ad's display time, ends the ad with an
        // ad_display event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(ad.isFinishing());
        waitForHit("GET /monitor/splash-event?evt=ad_display");
    }

    @Test
    public void skipFinishesWithAdSkip() throws Exception {
        OpenAdActivity ad = coldStart("splash", true);
        view(ad, "skip").performClick();
        assertTrue(ad.isFinishing());
        waitForHit("GET /monitor/splash-event?evt=ad_skip");
        // After a skip, letting the display time pass must not also report ad_display.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, TestSupport.hits("evt=ad_display"));
    }

    @Test
    public void clicksOpenTheLandingPageOrTheDeeplink() throws Exception {
        OpenAdActivity ad = coldStart("splash", true);
        view(ad, "ad").performClick();
        Intent web = lastStarted(ad);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(BASE + "landing.html", web.getStringExtra("url"));
        assertTrue(ad.isFinishing());
        waitForHit("GET /monitor/splash-event?evt=ad_click");

        // A second slot whose ad holds a deeplink; its click starts an ACTION_VIEW intent and
        // reports to that ad's own event monitor.
        ad = coldStart("splash_deeplink", true);
        view(ad, "ad").performClick();
        Intent deeplink = lastStarted(ad);
        assertEquals(Intent.ACTION_VIEW, deeplink.getAction());
        assertEquals("sampleapp://item/42", deeplink.getDataString());
        waitForHit("GET /monitor/deeplink-event?evt=ad_click");
    }

    @Test
    public void anAdPastItsEndFinishesWithNoAdDataAndClearsTheOpenId() throws Exception {
        // An ad stored past its end is not shown. It reports no_ad_data, clears the open id to ""
        // and leaves no open ad.
        OpenAdActivity ad = coldStart("splash_expired", false);
        waitFor("the ad finished", ad::isFinishing);
        waitForHit("GET /monitor/expired-event?evt=ad_display_error&evt_p=no_ad_data");
        assertEquals("", AppUtils.getOpenId(ad));
        assertFalse(AdClient.getInstance().hasOpenAd());
    }

    @Test
    public void adDataArrivingAfterTheTimeoutIsDropped() throws Exception {
        TestSupport.initHost("splash");
        TestSupport.preload();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertTrue(AdClient.getInstance().showOpenAd(host, "#4b4b4b"));
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<Thread> loader = new AtomicReference<Thread>();
        // Swapped in after showOpenAd but before the activity is built, so that the activity's
        // load goes through this override.
        AdClient.getInstance().dbUtils = new DbUtils(host) {
            @Override
            public AdInfo getAd(String pkg, String adid) {
                try {
                    if (loader.compareAndSet(null, Thread.currentThread())) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.getAd(pkg, adid);
            }
        };
        OpenAdActivity ad = Robolectric.buildActivity(OpenAdActivity.class, lastStarted(host)).setup().get();
        waitFor("the loader", () -> loader.get() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(ad.isFinishing());
        waitForHit("GET /monitor/splash-event?evt=ad_display_error&evt_p=load_data_timeout");

        release.countDown();
        loader.get().join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view(ad, "ad").hasOnClickListeners());
    }

    private static void setForeground(Context context, boolean foreground) {
        // Fakes the process list with this process alone, as foreground or cached, for whatever
        // foreground check the client makes.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    /** Sends the host to the background for the given time, then brings the page back. */
    private static Intent returnAfter(ActivityController<? extends Activity> page, long millis) {
        lastStarted(page.get());
        setForeground(page.get(), false);
        page.pause().stop();
        // For example, millis 31000 makes 31 s seem to have passed, just over the 30000 ms default
        // interval.
        long stoppedAt = ReflectionHelpers.getStaticField(AdLifecycleCallbacks.class, "lastStopTime");
        ReflectionHelpers.setStaticField(AdLifecycleCallbacks.class, "lastStopTime", stoppedAt - millis);
        setForeground(page.get(), true);
        page.restart().resume();
        return lastStarted(page.get());
    }

    private static ActivityController<HostActivity> warmStartHost() throws Exception {
        Application app = TestSupport.initHost("splash");
        TestSupport.preload();
        // The lifecycle callbacks are registered by hand here, so only warm-start tests see them.
        app.registerActivityLifecycleCallbacks(AdClient.getInstance().lifecycleCallback);
        setForeground(app, true);
        return Robolectric.buildActivity(HostActivity.class).setup();
    }

    @Test
    public void warmStartShowsTheAdOnlyAfterTheInterval() throws Exception {
        ActivityController<HostActivity> page = warmStartHost();
        // 10 s away is under the 30 s interval, so no ad is shown and interval_not_reach is
        // reported. 31 s is over it, and the ad is started with the host's background color.
        assertNull(returnAfter(page, 10000));
        waitForHit("GET /monitor/splash-event?evt=ad_no_display&evt_p=interval_not_reach");

        Intent shown = returnAfter(page, 31000);
        assertEquals(OpenAdActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("#4b4b4b", shown.getStringExtra("bgcolor"));

        // At a 60 s interval, 31 s is no longer enough but 61 s is.
        AdClient.getInstance().setHotShowInterval(60000);
        assertNull(returnAfter(page, 31000));
        assertNotNull(returnAfter(page, 61000));
    }

    @Test
    public void warmStartShowsNoneWhenSkippedDisabledOrNotMapped() throws Exception {
        ActivityController<HostActivity> page = warmStartHost();
        lastStarted(page.get());
        setForeground(page.get(), false);
        page.pause().stop();
        ReflectionHelpers.setStaticField(AdLifecycleCallbacks.class, "lastStopTime", System.currentTimeMillis() - 31000);
        setForeground(page.get(), true);
        // skipCurrentAd, called between stop and resume, suppresses that one return and reports
        // app_skip.
        AdClient.getInstance().skipCurrentAd();
        page.restart().resume();
        assertNull(lastStarted(page.get()));
        waitForHit("GET /monitor/splash-event?evt=ad_no_display&evt_p=app_skip");
        waitForHit("POST /open?slot=splash");

        // With hot display turned off, nothing shows even after the interval has passed.
        AdClient.getInstance().needShowADHot(false);
        assertNull(returnAfter(page, 31000));
        AdClient.getInstance().needShowADHot(true);

        // A plain Activity that the codes map does not cover shows nothing. Mapping HostActivity
        // to SPLASH_CODE also suppresses the ad, and mapping it to a color lets this test's last
        // return show one again.
        ActivityController<Activity> unmapped = Robolectric.buildActivity(Activity.class).setup();
        assertNull(returnAfter(unmapped, 31000));
        Map<String, String> pages = new HashMap<String, String>();
        pages.put("HostActivity", AdClient.SPLASH_CODE);
        AdClient.getInstance().lifecycleCallback.addActivityCodes(pages);
        assertNull(returnAfter(page, 31000));
        pages.put("HostActivity", "#4b4b4b");
        AdClient.getInstance().lifecycleCallback.addActivityCodes(pages);

        // With mobile loading turned off, a mobile connection blocks the warm-start ad; turning it
        // back on allows it.
        AdClient.getInstance().needLoadADMobile(false);
        ConnectivityManager cm = page.get().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertNull(returnAfter(page, 31000));
        AdClient.getInstance().needLoadADMobile(true);
        assertNotNull(returnAfter(page, 31000));
    }

    @Test
    public void webViewOpensTheUrlWithItsBar() throws Exception {
        Application app = TestSupport.initHost("splash");
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", BASE + "landing.html");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) view(page, "webview");
        assertEquals(BASE + "landing.html", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Sample landing page");
        assertEquals("Sample landing page", ((TextView) view(page, "webview_title")).getText().toString());
        // Returning true means the page started the deeplink itself; an HTTP URL returns false and
        // stays in the WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sampleapp://item/1"));
        assertEquals("sampleapp://item/1", lastStarted(page).getDataString());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, BASE + "other.html"));
        shadowOf(webView).getDownloadListener().onDownloadStart(BASE + "app.apk", "", "", "application/vnd.android.package-archive", 10);
        assertEquals(BASE + "app.apk", lastStarted(page).getDataString());

        view(page, "webview_update").performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        view(page, "webview_back").performClick();
        assertTrue(page.isFinishing());

        ActivityController<WebViewActivity> noBar = Robolectric.buildActivity(WebViewActivity.class, intent);
        noBar.get().setTheme(android.R.style.Theme_Material_NoActionBar);
        assertTrue(noBar.setup().get().isFinishing());
    }
}
