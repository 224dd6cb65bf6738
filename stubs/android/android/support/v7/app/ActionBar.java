/*
 * Stand-in for the support library's ActionBar (com.android.support:appcompat-v7 is not served
 * here): only what WebViewActivity calls, handed on to the platform's ActionBar.
 */
package android.support.v7.app;

import android.view.View;

/**
 * This class is concrete; the support library's ActionBar is abstract.
 */
public class ActionBar {

    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayOptions(int options) {
        actionBar.setDisplayOptions(options);
    }

    public void setCustomView(View view, LayoutParams layoutParams) {
        actionBar.setCustomView(view, layoutParams);
    }

    public static class LayoutParams extends android.app.ActionBar.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
