package com.aliyun.da.render.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;

import com.aliyun.da.render.AdClient;
import com.aliyun.da.render.AdInfo;
import com.aliyun.da.render.util.Logger;

/**
 * Base of the ad screens. Reads the extras that AdClient.startOpenActivity puts, and reports one
 * event for the ad when it finishes.
 */
public class AdActivity extends Activity {

    /**
     * Stays "" when the intent has no extras or no "openID". The finishing event is then reported
     * with "".
     */
    protected String openId = "";

    private String eventTag = "";
    private boolean adLoaded = false;
    private boolean finishing = false;
    private boolean eventReported = false;
    private AdInfo adData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        openId = extras.getString("openID", "");
        // Any value other than landscape or portrait leaves the orientation as it was.
        int orientation = extras.getInt("activity_orientation", Configuration.ORIENTATION_UNDEFINED);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The page's code, such as #4b4b4b, as a colour; black when it is absent or no colour.
     */
    protected int getBgColor() {
        try {
            // A missing extra (null) and an unknown colour both throw here, and both give black.
            return Color.parseColor(getIntent().getStringExtra("bgcolor"));
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    protected void setEventTag(String eventTag) {
        this.eventTag = eventTag;
    }

    protected boolean isAdLoaded() {
        return adLoaded;
    }

    protected void markAdLoaded() {
        adLoaded = true;
    }

    protected void setAdData(AdInfo adData) {
        this.adData = adData;
    }

    protected AdInfo getAdData() {
        return adData;
    }

    /**
     * The package the ads are stored under, which is the host's own.
     */
    protected String getAppPackage() {
        return getPackageName();
    }

    /**
     * Marks the screen as leaving, for example while a click hands over to another screen.
     */
    protected void setFinishing(boolean finishing) {
        this.finishing = finishing;
    }

    /**
     * Also true after setFinishing(true) and before finish() runs, so checks made during a
     * hand-over already treat the screen as leaving.
     */
    @Override
    public boolean isFinishing() {
        return finishing || super.isFinishing();
    }

    /**
     * Reports the event for this open ad once, then finishes.
     */
    public void finishWithEvent(String event) {
        // Only the first call reports. Every call still finishes the screen.
        if (!eventReported) {
            eventReported = true;
            Logger.i("AdActivity", eventTag + " ad finished with " + event);
            AdClient.getInstance().reportEventForOpen(event, openId);
        }
        finish();
    }
}
