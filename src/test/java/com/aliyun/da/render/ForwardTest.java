/*
 * Robolectric tests of ForwardActivity, through which feed taps, push taps and reactivation
 * notifications are routed. forward runs the activity on an intent and returns whatever it
 * started. push builds a push tap from the PUSH template, while installSampleApp and installed
 * fake an installed, launchable app and its PACKAGE_ADDED broadcast. The first test follows a feed
 * tap from AdClient.doAction. The second checks how each click_position picks a target, and the
 * third checks that installing the pushed app soon after a click posts one notification, which
 * itself routes back through ForwardActivity.
 */
package com.aliyun.da.render;

import static com.aliyun.da.render.TestSupport.BASE;
import static com.aliyun.da.render.TestSupport.waitFor;
import static com.aliyun.da.render.TestSupport.waitForHit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.aliyun.da.render.activity.ForwardActivity;
import com.aliyun.da.render.activity.WebViewActivity;
import com.aliyun.da.render.push.Template;
import com.aliyun.da.render.rest.FeedsAd;
import com.aliyun.da.render.rest.ForwardData;
import com.aliyun.da.render.util.DBHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    /**
     * Push template with two %s slots, filled with actionType and then btnClickUrl. cKey "77" ends
     * up as the template's notifyId. richBtnList gives the left button a browser URL and the right
     * one a deeplink, and alive supplies the package and texts of the reactivation notification.
     */
    private static final String PUSH = "{\"actionType\": \"%s\", \"browserUrl\": \"" + BASE + "landing.html?from=push\","
            + " \"uri\": \"sampleapp://push\", \"btnClickUrl\": \"%s\", \"appPkg\": \"com.sample.app\", \"source\": \"push_src\","
            + " \"cKey\": \"77\", \"clickMonitor\": [\"" + BASE + "monitor/push-click\"],"
            + " \"eventMonitor\": [\"" + BASE + "monitor/push-event\"],"
            + " \"richBtnList\": [{\"actionType\": \"BROWSER\", \"btnClickUrl\": \"" + BASE + "left.html\"},"
            + " {\"actionType\": \"DEEPLINK\", \"btnClickUrl\": \"sampleapp://right\"}],"
            + " \"alive\": {\"package_name\": \"com.sample.app\", \"title\": \"Sample app installed\", \"subtitle\": \"Open it now\"}}";

    /** Runs ForwardActivity on the intent and gives the intent it started, or null. */
    private static Intent forward(Intent intent) {
        // ForwardActivity must finish within onCreate; the result is null when it started nothing.
        Activity activity = Robolectric.buildActivity(ForwardActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent push(Application app, String actionType, String btnClickUrl, String position) {
        // notify_id 5 matches the notification that the push test posts, so that a tap can clear
        // it.
        return new Intent(app, ForwardActivity.class).putExtra("type", "push").putExtra("notify_id", 5)
                .putExtra("template", String.format(PUSH, actionType, btnClickUrl)).putExtra("click_position", position);
    }

    private static void installSampleApp(Application app) {
        // Registers com.sample.app with a MAIN/LAUNCHER activity so a launch intent for it
        // resolves, as the is_open tap and the reactivation notification both need.
        ComponentName main = new ComponentName("com.sample.app", "com.sample.app.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sample.app";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Delivers PACKAGE_ADDED to the receivers that the manifest declares for it, as the system
     * does (Robolectric's own delivery drops the filter's data scheme).
     */
    private static void installed(Application app, String pkg) throws Exception {
        // The package: URI is the data scheme the receiver's filter matches. Exactly one receiver
        // must be declared, so a missing or duplicated manifest entry fails here.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    @Test
    public void aTappedFeedOpensItsTargetAndHitsItsMonitors() throws Exception {
        Application app = TestSupport.initHost("splash");
        List<FeedsAd> feeds = AdClientTest.queryFeeds("feed", 2);

        AdClient.getInstance().doAction(feeds.get(0).forwardData);
        Intent tap = shadowOf(app).getNextStartedActivity();
        // doAction does not open the target itself; it starts an intent that resolves to
        // ForwardActivity, which then picks the page.
        assertEquals(ForwardActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        Intent web = forward(tap);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(BASE + "landing.html?from=feed", web.getStringExtra("url"));
        waitForHit("GET /monitor/feed1-click");

        // The second feed ad opens a deeplink instead, and its click is reported to its event
        // monitor with evt=ad_click.
        AdClient.getInstance().doAction(feeds.get(1).forwardData);
        Intent view = forward(shadowOf(app).getNextStartedActivity());
        assertEquals("sampleapp://item/7", view.getDataString());
        waitForHit("GET /monitor/feed2-event?evt=ad_click");

        ForwardData data = new Gson().fromJson(feeds.get(0).forwardData, ForwardData.class);
        // A spot holding & and # must reach the spotId extra unchanged. disableHtmlEscaping keeps
        // the & literal in the JSON rather than escaped.
        data.spot = "feed&top#list";
        AdClient.getInstance().doAction(new GsonBuilder().disableHtmlEscaping().create().toJson(data));
        assertEquals("feed&top#list", forward(shadowOf(app).getNextStartedActivity()).getStringExtra("spotId"));

        // An intent with none of the expected extras still finishes the activity but starts
        // nothing.
        assertNull(forward(new Intent(Intent.ACTION_VIEW, Uri.parse("aliyunad://forward"))));
    }

    @Test
    public void aTappedPushOpensWhatItsPositionNames() throws Exception {
        Application app = TestSupport.initHost("splash");
        installSampleApp(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(5, new Notification.Builder(app).setContentTitle("push").build());

        Intent item = forward(push(app, "BROWSER", "", "item_click"));
        assertEquals(WebViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("push", item.getStringExtra("type"));
        assertEquals(BASE + "landing.html?from=push", item.getStringExtra("url"));
        // The source field is added as evt to the click monitor, and the item click also stores
        // alive info for appPkg.
        waitForHit("GET /monitor/push-click?evt=push_src");
        assertNotNull(AdClient.getInstance().dbUtils.getAliveInfo("com.sample.app"));

        assertEquals("sampleapp://push", forward(push(app, "DEEPLINK", "", "item_click")).getDataString());
        assertEquals(BASE + "button.html", forward(push(app, "BROWSER", BASE + "button.html", "button")).getStringExtra("url"));
        // By this point the notification posted under id 5 has been cleared by the taps.
        assertEquals(0, nm.getActiveNotifications().length);
        Intent open = forward(push(app, "BROWSER", "", "button").putExtra("is_open", true));
        assertEquals("com.sample.app", open.getComponent().getPackageName());
        assertEquals(BASE + "left.html", forward(push(app, "BROWSER", "", "left_button")).getStringExtra("url"));
        assertEquals("sampleapp://right", forward(push(app, "BROWSER", "", "right_button")).getDataString());

        // Rebuilding the template from the same intent shows the id comes from cKey, 77, and not
        // from the notify_id extra of 5.
        Template template = Template.getTemplateFormIntent(app, push(app, "BROWSER", "", "item_click"), true);
        assertEquals(ForwardActivity.class.getName(), template.forwardIntent.getComponent().getClassName());
        assertEquals("push", template.forwardIntent.getStringExtra("type"));
        assertEquals(77, template.notifyId);
    }

    @Test
    public void anInstallSoonAfterAPushClickPostsAReactivationNotification() throws Exception {
        Application app = TestSupport.initHost("splash");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        forward(push(app, "BROWSER", "", "item_click"));
        installSampleApp(app);

        installed(app, "com.sample.app");
        waitFor("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Sample app installed", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open it now", notification.extras.getString(Notification.EXTRA_TEXT));
        waitForHit("GET /monitor/push-event?evt=app_installed");

        Intent alive = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("alive", alive.getStringExtra("type"));
        Intent launch = forward(alive);
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        waitForHit("GET /monitor/push-event?evt=app_alive_click");

        // Backdates the stored click by 31 minutes, 1,860,000 ms, so the next install of the same
        // package posts nothing; an install of an unrelated package posts nothing either.
        new DBHelper(app).getWritableDatabase().execSQL("update alive_info set click_time = ?",
                new Object[] {System.currentTimeMillis() - 31 * 60 * 1000L});
        installed(app, "com.sample.app");
        installed(app, "com.other.app");
        // The pause and looper drain let any background work post its notification before the
        // count is checked, which must still be 1.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNull(AdClient.getInstance().dbUtils.getAliveInfo("com.sample.app"));
    }
}
