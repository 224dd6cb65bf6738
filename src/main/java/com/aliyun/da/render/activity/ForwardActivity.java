/*
 * Receives an ad click from a push notification, a kept-alive app entry or a feeds ad, opens the
 * target, reports the click and then finishes without showing anything of its own. handleIntent
 * picks one of three handlers by the "type" extra and always ends with finish, even after an
 * exception. The handlers share the caller package, ad id and spot id fields. They fill these
 * before building the WebViewActivity intent that carries them as extras. Targets open in
 * WebViewActivity, through ACTION_VIEW for deep links, or by launching an app package, and click
 * trackers go to AdEventTracker.
 */
package com.aliyun.da.render.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.aliyun.da.render.AdClient;
import com.aliyun.da.render.tracker.AdEventTracker;
import com.aliyun.da.render.push.RichButton;
import com.aliyun.da.render.push.Template;
import com.aliyun.da.render.rest.AliveInfo;
import com.aliyun.da.render.rest.ForwardData;
import com.aliyun.da.render.util.Logger;
import com.aliyun.da.render.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A lightweight activity for forwarding to other pages
 * 1. alive push ad forward
 * 2. feeds ad forward
 */
public class ForwardActivity extends Activity {


    /**
     * Caller package, ad id and spot id are shared by the handlers and passed on as extras to
     * WebViewActivity. They start empty and are not reset on a new intent, so a value set by an
     * earlier intent stays until it is overwritten.
     */
    private String callerPkg = "";
    private String adId = "";
    private String spotId = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent inside handleIntent return this new intent instead of the one
        // the activity was first started with.
        setIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        try {
            Intent intent = getIntent();
            if (intent == null) return;
            // getCallingActivity is non-null only when the caller used startActivityForResult;
            // otherwise callerPkg keeps its earlier value, and the feeds path later replaces it
            // with the package from its data.
            ComponentName cn = getCallingActivity();
            if (cn != null) {
                callerPkg = cn.getPackageName();
            }
            // Only exactly "push" and "alive" select their own handlers; any other value,
            // including a missing extra, is treated as a feeds click.
            String type = intent.getStringExtra("type");

            Logger.w("ForwardActivity", "ForwardActivity onCreate type:" + type);

            if ("push".equals(type)) {
                handlePushIntent(intent);
            } else if ("alive".equals(type)){
                handleAliveIntent(intent);
            } else {
                handleFeedsIntent(intent);
            }
        } catch (Exception e) {
            Logger.e("ForwardActivity", e.getMessage(), e);
        } finally {
            // Finishing here closes the activity after every path, so it never stays on screen
            // whether or not the forward worked.
            finishActivity();
        }
    }
    private void finishActivity() {
        finish();
    }


    private void handleAliveIntent(Intent intent) {
        // An empty package stops here with no click tracked. With no "action" extra the app's
        // launch activity is opened; otherwise the action string is opened as a URI through
        // ACTION_VIEW.
        String packageName = intent.getStringExtra("pkg");
        if (TextUtils.isEmpty(packageName)) {
            Logger.w("ForwardActivity", "no alive package data");
            return;
        }

        String actionData = intent.getStringExtra("action");
        ArrayList<String> eventUrls = intent.getStringArrayListExtra("eventUrls");
        if (TextUtils.isEmpty(actionData)) {
            Logger.i("ForwardActivity", "dealAlive start main activity for :" + packageName);
            AppUtils.launchApp(this, packageName);
        } else {
            Uri uri = Uri.parse(actionData);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            // ActivityNotFoundException is not caught here, so for a URI nothing can open, the
            // tracking below is skipped and the exception goes to handleIntent's catch.
            startActivity(viewIntent);
        }
        AdEventTracker.getInstance().track(getApplicationContext(), eventUrls, "app_alive_click");
    }


    private boolean openH5Page(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP drops line breaks, so the
        // encoded page URL fits in one query parameter without further escaping.
        String urlData = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE
                | Base64.NO_WRAP);
        Uri uri = Uri.parse("yunosad://web?url=" + urlData);
        Logger.i("ForwardActivity", "startH5Activity uri = " + uri);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        viewIntent.setData(uri);
        startActivity(viewIntent);
        return true;
    }

    private void handlePushIntent(Intent intent) {
        Template template = Template.getTemplateFormIntent(this, intent, false);
        if (template == null) return;

        // A failure to store the alive info is swallowed, so the click itself is still handled.
        try {
            saveAliveInfo(template.alive, template.eventMonitor);
        } catch (Exception e) {
            Logger.w("ForwardActivity", "get alive info error, noting todo");
        }

        // adId must be set before openWebViewForPush, which reads the field as the "openID" extra.
        adId = template.adid;

        String source = intent.getStringExtra("click_position");
        // "button" is the single notification button. A link starting with "http" (so "https" too)
        // opens in the in-app WebView unless "is_open" asks to launch the app package; any other
        // link is opened through ACTION_VIEW.
        if ("button".equals(source)) {
            // notify_id defaults to 0, which cancelNotification treats as no notification to
            // cancel.
            cancelNotification(intent.getIntExtra("notify_id", 0));
            boolean isBtnOpen = intent.getBooleanExtra("is_open", false);
            if (!isBtnOpen && !TextUtils.isEmpty(template.btnClickUrl) && template.btnClickUrl.startsWith("http")) {
                openWebViewForPush(template.btnClickUrl, template.pushid, template.source, template.globalId, template.eventMonitor);
            } else {
                try {
                    if (isBtnOpen) {
                        AppUtils.launchApp(this, template.appPkg);
                    } else {
                        Uri uri = Uri.parse(template.btnClickUrl);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(viewIntent);
                    }
                } catch (ActivityNotFoundException e) {
                    Logger.w("ForwardActivity", "activity not found, toUri:" + template.btnClickUrl + " pkg:" + template.appPkg);
                }
            }
        } else if ("left_button".equals(source) || "right_button".equals(source)) {
            cancelNotification(intent.getIntExtra("notify_id", 0));
            if (template.richBtnList != null && template.richBtnList.size() > 0) {
                // The right button uses the second entry only when there are at least two. With
                // one entry both sides fall back to the first, so a one-item list clicked as
                // "right_button" runs button 0.
                if ("right_button".equals(source) && template.richBtnList.size() > 1) {
                    RichButton btn = template.richBtnList.get(1);
                    handlePushAction(btn.actionType, btn.btnClickUrl, template);
                } else {
                    RichButton btn = template.richBtnList.get(0);
                    handlePushAction(btn.actionType, btn.btnClickUrl, template);
                }
            }
        } else {
            // Any other click position counts as a click on the notification body. An individual
            // target opens as an H5 page from target_ad's "action"; otherwise the action type
            // picks the WebView or the template's own intent, and other action types open nothing.
            if (template.enable_individual == 1) {
                openH5Page(template.target_ad.get("action"));
            } else if ("BROWSER".equals(template.actionType)) {
                openWebViewForPush(template.browserUrl, template.pushid, template.source, template.globalId, template.eventMonitor);
            } else if ("DEEPLINK".equals(template.actionType)) {
                try {
                    startActivity(template.actionIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.w("ForwardActivity", "activity not found, actionIntent:" + template.actionIntent);
                }
            }
        }

        // Click monitors are reported with the template's source after any branch that did not
        // throw, including branches that opened nothing.
        AdEventTracker.getInstance().track(this, template.clickMonitor, template.source);
    }

    /**
     * Only "BROWSER" and "DEEPLINK" do anything; other action types leave the click without a
     * target.
     */
    private void handlePushAction(String actionType, String url, Template template) {
        if ("BROWSER".equals(actionType)) {
            openWebViewForPush(url, template.pushid, template.source, template.globalId, template.eventMonitor);
        } else if ("DEEPLINK".equals(actionType)) {
            try {
                Uri uri = Uri.parse(url);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                Logger.w("ForwardActivity", "activity not found, actionIntent:" + url);
            }
        }
    }

    private void cancelNotification(int id) {
        // Ids of zero or below are skipped, which covers the default 0 when no notify_id extra was
        // sent.
        if (id > 0) {
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
        }
    }

    private void openWebViewForPush(String url, String pushId, String source, String globalId, ArrayList<String> eventMonitor) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // WebViewActivity reads the extras built here; "openID" comes from the adId field rather
        // than from a parameter.
        Intent webIntent = new Intent(this, WebViewActivity.class);
        webIntent.putExtra("url", url);
        webIntent.putExtra("type", "push");
        webIntent.putExtra("openID", adId);
        webIntent.putExtra("pushid", pushId);
        webIntent.putExtra("source", source);
        webIntent.putExtra("globalId", globalId);
        webIntent.putStringArrayListExtra("eventUrls", eventMonitor);
        startActivity(webIntent);
    }

    private void saveAliveInfo(AliveInfo aliveInfo, List<String> eventMonitor) {
        // Alive info is stored only when it has a package name, because that name is the key
        // passed to insertAliveInfo.
        if (aliveInfo == null || TextUtils.isEmpty(aliveInfo.package_name)) {
            Logger.w("ForwardActivity", "aliveInfo error do nothing");
            return;
        }
        aliveInfo.event_monitor = (ArrayList<String>) eventMonitor;
        Gson g = new GsonBuilder().disableHtmlEscaping().create();
        String aliveData = g.toJson(aliveInfo);
        AdClient.getInstance().dbUtils.insertAliveInfo(aliveInfo.package_name, aliveData);
    }

    private void handleFeedsIntent(Intent intent) {
        Uri uri = intent.getData();
        // The ad payload is JSON in the "data" query parameter of the intent's URI; an empty value
        // ends here without any tracking.
        String data = uri.getQueryParameter("data");
        if (TextUtils.isEmpty(data)) {
            Logger.w("ForwardActivity", "forward feeds no data in uri");
            return;
        }
        try {
            ForwardData forwardData = new Gson().fromJson(data, ForwardData.class);
            // These fields are filled before dispatchForward, which copies them into the
            // WebViewActivity extras.
            callerPkg = forwardData.pkg;
            adId = forwardData.id;
            spotId = forwardData.spot;
            // actionUrl arrives URL-safe Base64 encoded and is decoded to a UTF-8 string. A bad
            // encoding throws into the catch below, which skips both dispatch and tracking.
            forwardData.actionUrl = new String(Base64.decode(forwardData.actionUrl, Base64.URL_SAFE), "UTF-8");
            ArrayList<String> clickMonitor = AppUtils.parseUrlList(forwardData.clickMonitor);
            ArrayList<String> eventMonitor = AppUtils.parseUrlList(forwardData.eventMonitor);
            dispatchForward(forwardData.actionType, forwardData.actionUrl, "feeds", eventMonitor);
            // Dedicated click monitors take priority; only when there are none are the event
            // monitors reported with the "ad_click" event.
            if (clickMonitor != null && clickMonitor.size() > 0) {
                AdEventTracker.getInstance().track(this, clickMonitor);
            } else {
                AdEventTracker.getInstance().track(this, eventMonitor, "ad_click");
            }

        } catch (Exception e) {
            Logger.w("ForwardActivity", "getAppInfoFromJSData fail" + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        Logger.i("ForwardActivity", "forward onback");
        finishActivity();
    }

    /**
    dispatch forward
     */
    private void dispatchForward(String actionType, String url, String from, ArrayList<String> eventUrls) {
        Logger.i("ForwardActivity", "forward to :" + url);
        // An empty URL opens nothing. "BROWSER" opens the in-app WebView with the shared caller,
        // ad and spot ids. Every other type, including null, hands the URL to ACTION_VIEW, and any
        // failure there is only logged.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if ("BROWSER".equals(actionType)) {
            Intent webIntent = new Intent(ForwardActivity.this, WebViewActivity.class);
            webIntent.putExtra("url", url);
            webIntent.putExtra("type", from);
            webIntent.putExtra("fromPkg", callerPkg);
            webIntent.putExtra("openID", adId);
            webIntent.putExtra("spotId", spotId);
            webIntent.putStringArrayListExtra("eventUrls", eventUrls);
            startActivity(webIntent);
        } else {
            try {
                Uri uri = Uri.parse(url);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                Logger.w("ForwardActivity", "activity not found, from:" + from + "  uri=" + url);
            } catch (Exception e) {
                Logger.w("ForwardActivity", "dispatch exception from:" + from + "  uri=" + url);
            }
        }
    }

}
