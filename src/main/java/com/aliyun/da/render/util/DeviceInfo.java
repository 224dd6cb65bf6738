/*
 * Static queries over a context that answer false, -1 or null when a system service, package,
 * battery broadcast or file is missing. The network checks read the active NetworkInfo, the
 * foreground check scans running processes for this one, the power check reads the last battery
 * broadcast, and the checksum streams the file in 8 KB blocks.
 */
package com.aliyun.da.render.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * Device state that the ad and download decisions rest on: network, foreground, battery, installed
 * packages and file checksums.
 */
public class DeviceInfo {

    /**
     * Below this battery level, in percent, a device that is not charging does not download.
     */
    private static final int MIN_BATTERY_PERCENT = 20;

    /**
     * Null when there is no connectivity service or no active network; the three callers treat
     * both as not connected.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Both connected and of type Wi-Fi; a network that is present but still connecting counts
        // as no Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobile(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True when this app's process is the foreground one.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first process that matches by pid or by a name equal to the package decides,
                // so a visible but not foreground process gives false.
                if (process.pid == Process.myPid() || context.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // No process list, or no matching process, counts as background.
        return false;
    }

    /**
     * Charging, or at least MIN_BATTERY_PERCENT left, read from the sticky battery broadcast.
     */
    public static boolean isPowerEnough(Context context) {
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Charging or full passes whatever the level.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            return true;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level is scaled to percent: 15 of scale 50 gives 30, which passes; 19 of scale 100
        // gives 19, which fails. A missing level stays -1 and fails, and scale 0 fails.
        return scale > 0 && level * 100 / scale >= MIN_BATTERY_PERCENT;
    }

    /**
     * The installed version code of pkg, -1 when it is not installed.
     */
    public static int getInstalledVersionCode(Context context, String pkg) {
        try {
            // Flags 0 ask only for the basic package info that holds the version code.
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Lowercase hex MD5 of the file, null when it can't be read.
     */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps each byte's leading zero and prints negative bytes as their unsigned
                // value, so the result is always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
