/*
 * Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7 is not
 * served here): only what WebViewActivity calls, on the platform's Activity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * This extends Activity directly; the support library's extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {

    /**
     * The platform's action bar, wrapped; null when the window has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
