/*
 * Recomputes DownloadManager's shared network type on every broadcast received: 2 for Wi-Fi, 1 for
 * mobile, 3 otherwise, checked in that order.
 */
package com.aliyun.da.render.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.aliyun.da.render.util.DeviceInfo;

public class NetChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (DeviceInfo.isWifi(context.getApplicationContext())) {
            DownloadManager.setNetType(2);
        } else if (DeviceInfo.isMobile(context.getApplicationContext())) {
            DownloadManager.setNetType(1);
        } else {
            DownloadManager.setNetType(3);
        }

    }
}
