/*
 * Small static helpers over a context. The open ad's id lives in the private preferences file
 * aliyun_ad under open_id, which AdManager writes after storing the ad. Icons are drawn from the
 * package manager into bitmaps, launches use the package's launch intent, and parseUrlList turns
 * an encoded monitor list back into strings.
 */
package com.aliyun.da.render.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The stored open ad's id, installed apps' icons and launches, and the URL lists that FeedsAd
 * encodes.
 */
public class AppUtils {

    private static final String PREFS_NAME = "aliyun_ad";
    private static final String OPEN_ID_KEY = "open_id";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored open ad's id, "" when none.
     */
    public static String getOpenId(Context context) {
        return getPrefs(context).getString(OPEN_ID_KEY, "");
    }

    public static void saveOpenId(Context context, String openId) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getOpenId right after already sees the new id.
        getPrefs(context).edit().putString(OPEN_ID_KEY, openId).apply();
    }

    public static void clearOpenId(Context context) {
        getPrefs(context).edit().remove(OPEN_ID_KEY).apply();
    }

    /**
     * The installed app's icon, null when the app is absent.
     */
    public static Bitmap getAppIcon(Context context, String pkg) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(pkg);
            // A drawable with no intrinsic size reports -1, so each side is raised to at least 1
            // pixel, since createBitmap rejects sizes of 0 or less.
            int width = Math.max(1, icon.getIntrinsicWidth());
            int height = Math.max(1, icon.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, width, height);
            icon.draw(new Canvas(bitmap));
            return bitmap;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void launchApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            Logger.w("AppUtils", "no launch intent for " + pkg);
            return;
        }
        // An application or service context can start an activity only with
        // FLAG_ACTIVITY_NEW_TASK; an activity context keeps its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Reads back a URL list as FeedsAd writes it: Base64 (URL_SAFE) of a JSON array. Null for
     * empty or unreadable input.
     */
    public static ArrayList<String> parseUrlList(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            // URL_SAFE expects - and _ in place of + and /; input that is not valid Base64 throws
            // IllegalArgumentException, which the catch turns into null.
            String json = new String(Base64.decode(data, Base64.URL_SAFE), "UTF-8");
            return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            Logger.w("AppUtils", "parseUrlList error " + e.getMessage());
            return null;
        }
    }
}
