/*
 * Shows a full-screen opening ad: it loads ad data for the host package in the background, shows
 * the ad image, and closes itself after the ad's display time, on skip, on click or on any error.
 * One Handler carries three message codes: 210 is a 3-second load timeout, 212 delivers the loaded
 * AdInfo, and 211 ends the display once the image has appeared. Loaded state, ad data, the
 * finishing flag and event reporting come from the AdActivity superclass. The exits go through
 * finishWithEvent, which first drops pending timeout and display messages. Views are set up only
 * after valid data arrives.
 */
package com.aliyun.da.render.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.da.render.tracker.AdEventTracker;
import com.aliyun.da.render.AdDbLoader;
import com.aliyun.da.render.AdInfo;
import com.aliyun.da.render.ImageLoadTracker;
import com.aliyun.da.render.util.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * welcome screen
 */
public class OpenAdActivity extends AdActivity {

    private ImageView adImage;
    private ImageView logoImage;
    private TextView skipButton = null;
    private AlphaAnimation fadeAnimation = null;
    /**
     * Holds the pending 210 and 211 messages. finishWithEvent and onDestroy set it to null so
     * later callbacks no longer schedule on it.
     */
    private Handler timeoutHandler = null;
    private RelativeLayout rootLayout = null;

    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (msg == null) {
                    return;
                }

                switch (msg.what) {
                    case 210:
                        // The timeout ends the screen only if the image has not finished loading.
                        // Message 210 stays queued after a successful load, so markAdLoaded in the
                        // image callback is what turns it into a no-op.
                        if (!isAdLoaded()) {
                            finishWithEvent("ad_display_error&evt_p=load_data_timeout");
                            Logger.i("OpenAdActivity", "ad load error, finish activity");
                        }
                        break;
                    case 211:
                        // Sent after the ad's display time once the image has loaded, so the
                        // screen closes with a normal display event.
                        finishWithEvent("ad_display");
                        break;
                    case 212:
                        // Data that arrives once the screen is finishing, as after the timeout,
                        // is dropped.
                        if (isFinishing()) {
                            break;
                        }
                        // A null payload means no ad was found. A payload that is not an AdInfo is
                        // ignored, and the timeout decides instead.
                        if (msg.obj == null) {
                            finishWithEvent("ad_display_error&evt_p=no_ad_data");
                        } else if (msg.obj instanceof AdInfo) {
                            AdInfo adData = (AdInfo) msg.obj;
                            if (adData.isValid()) {
                                // The data is stored before setupViews, which reads it back
                                // through getAdData for showAd and the click handler.
                                setAdData(adData);
                                setupViews();
                            } else {
                                finishWithEvent("ad_display_error&evt_p=ad_data_error");
                            }

                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                // A failure while handling a message is only logged, so it never crashes the
                // activity.
                Logger.i("OpenAdActivity", ex.getMessage() + ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Logger.i("OpenAdActivity", "OpenAdActivity onCreate");

            super.onCreate(savedInstanceState);
            setEventTag("open");
            // Layout and view ids are looked up by name at run time. An unknown name gives id 0,
            // the following call fails, and the catch below ends the screen with other_error.
            setContentView(getResources().getIdentifier("activity_open_ad", "layout", getPackageName()));
            rootLayout = findViewById(getResources().getIdentifier("openad", "id", getPackageName()));
            rootLayout.setBackgroundColor(getBgColor());

            // The no-argument Handler binds to the thread that creates it, here the main thread,
            // so all its messages and the view changes they cause run there.
            timeoutHandler = new TimeoutHandler();

            // 3s timeout for this loading request
            timeoutHandler.sendEmptyMessageDelayed(210, 3000L);

            // The loader is given this handler and code 212, which the 212 case reads as the
            // loaded AdInfo. The 3000 ms timeout is posted before the load starts.
            AdDbLoader loader = new AdDbLoader(timeoutHandler, 212);
            loader.loadAsync(getAppPackage(), openId);
        } catch (Exception e) {
            // Any setup failure closes the screen at once with the other_error reason.
            finishWithEvent("ad_display_error&evt_p=other_error");
            Logger.i("OpenAdActivity", e.getMessage() + e);
        }
    }



    /**
     * show ad content
     *
     * @param adData
     */
    public void showAd(final AdInfo adData) {
        long cur = System.currentTimeMillis();
        // Nothing is done with the app icon's result; only the main image below decides whether
        // the ad is shown or the screen closes.
        ImageLoader.getInstance().displayImage(adData.getAppIcon(), logoImage, null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, new ImageLoadTracker(cur, adData.getAdId()));
        ImageLoader.getInstance().displayImage(adData.getImageUrl(), adImage, null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed main image ends the screen at once with the load_image_error reason,
                // before the display timer has been started.
                Logger.i("OpenAdActivity", "openad load failed");
                finishWithEvent("ad_display_error&evt_p=load_image_error");
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Marking the ad as loaded first keeps the still-queued 3-second timeout from
                // closing the screen. For example, a load that completes at 1 s then stays up for
                // getDisplayTime milliseconds until message 211 closes it.
                markAdLoaded();

                // The handler is null once the screen has started finishing, so no display timer
                // is scheduled after a skip, click or error.
                if (timeoutHandler != null) {
                    timeoutHandler.sendEmptyMessageDelayed(211, adData.getDisplayTime());
                }
                adImage.startAnimation(fadeAnimation);
                skipButton.setVisibility(View.VISIBLE);

                // Page-view monitors are reported when present; otherwise the event monitors get
                // an "ad_display" event.
                if (adData.getPvMonitor() != null && adData.getPvMonitor().size() > 0) {
                    AdEventTracker.getInstance().track(OpenAdActivity.this, adData.getPvMonitor());
                } else {
                    AdEventTracker.getInstance().track(OpenAdActivity.this, adData.getEventMonitor(), "ad_display");
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, new ImageLoadTracker(cur, adData.getAdId()));
    }


    @Override
    protected void onDestroy() {
        Logger.i("OpenAdActivity", "OpenAdActivity onDestroy");
        super.onDestroy();
        if (timeoutHandler != null) {
            // Only 210 and 211 are removed here. The loader's 212 message is checked against
            // isFinishing inside the handler.
            timeoutHandler.removeMessages(210);
            timeoutHandler.removeMessages(211);
            timeoutHandler = null;
        }
    }

    /**
     * The back key is ignored while the ad is shown.
     */
    @Override
    public void onBackPressed() {
    }


    //Create user views here
    public void setupViews() {
        // Created before showAd because the image callback starts it; it fades from 10% to full
        // opacity over 300 ms.
        fadeAnimation = new AlphaAnimation(0.1f, 1f);
        fadeAnimation.setDuration(300);

        adImage = findViewById(getResources().getIdentifier("ad", "id", getPackageName()));
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdInfo adData = getAdData();

                // A click with no data or no landing URL does nothing. A browser ad opens the
                // landing page in WebViewActivity, deep link and download ads go through
                // ACTION_VIEW, and any other type leaves the screen open.
                if (adData != null && !TextUtils.isEmpty(adData.getLandingUrl())) {
                    if (adData.isBrowser()) {
                        setFinishing(true);
                        Intent webIntent = new Intent(OpenAdActivity.this, WebViewActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("url", adData.getLandingUrl());
                        extras.putInt("bgcolor", getBgColor());
                        extras.putString("openID", openId);
                        extras.putString("fromPkg", getAppPackage());
                        extras.putString("type", "open");
                        webIntent.putExtras(extras);
                        startActivity(webIntent);
                        finishWithEvent("ad_click");
                    } else if (adData.isDeeplink() || adData.isDownloadApk()) {
                        try {
                            setFinishing(true);
                            Uri uri = Uri.parse(adData.getLandingUrl());
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(viewIntent);
                        } catch (ActivityNotFoundException e) {
                            Logger.w("OpenAdActivity", "activity not found,open ad data:" + adData.getLandingUrl());
                        } finally {
                            // The finally block reports the click and closes the screen even when
                            // no activity can open the link.
                            finishWithEvent("ad_click");
                        }
                    }
                }
            }
        });
        logoImage = findViewById(getResources().getIdentifier("logo", "id", getPackageName()));
        // The logo only shows the app icon, so it is made non-clickable.
        logoImage.setClickable(false);
        skipButton = findViewById(getResources().getIdentifier("skip", "id", getPackageName()));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                try {
                    Logger.i("OpenAdActivity", "skip click");
                    // Skip ends the screen with the "ad_skip" event; an error while finishing is
                    // only logged.
                    finishWithEvent("ad_skip");
                } catch (Exception e) {
                    Logger.e("OpenAdActivity", e.getMessage(), e);
                }
            }
        });

        // Both image loads start only once all views exist, because the load callback uses
        // adImage, fadeAnimation and skipButton.
        showAd(getAdData());
    }


    @Override
    public void finishWithEvent(String event) {
        try {
            // Dropping the pending timeout and display messages first keeps a queued 210 or 211
            // from calling finishWithEvent again. Setting the handler to null also stops
            // onLoadingComplete from scheduling 211.
            if (timeoutHandler != null) {
                timeoutHandler.removeMessages(210);
                timeoutHandler.removeMessages(211);
                timeoutHandler = null;
            }
        } catch (Exception e) {
            // keep silence
        }
        super.finishWithEvent(event);
    }
}
