/*
 * Reacts to the package-added broadcast. On a background executor it extracts the installed
 * package name, looks up stored AliveInfo for it, and when one exists posts a notification and
 * tracks "app_installed" to the info's event monitor URLs. Tapping the notification opens
 * ForwardActivity with type "alive", the package, its action and the event URLs. Building the
 * notification also tries two reflective steps, placing the installed app's icon into the content
 * view and filling an extraKey field, and each is skipped when lookup fails.
 */
package com.aliyun.da.render;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.aliyun.da.render.activity.ForwardActivity;
import com.aliyun.da.render.rest.AliveInfo;
import com.aliyun.da.render.tracker.AdEventTracker;
import com.aliyun.da.render.util.AdRequestManager;
import com.aliyun.da.render.util.AppUtils;
import com.aliyun.da.render.util.Logger;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public final class AliveInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The try only covers reading the action and scheduling the task; exceptions thrown later
        // inside the runnable occur on the executor thread.
        try {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // Broadcast receivers run on the main thread, so the database lookup and
                // notification work are handed to the shared executor.
                AdRequestManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        String data = intent.getDataString();
                        // Package-added data has the form "package:com.example.app", and the text
                        // after the first colon gives "com.example.app". With no colon, indexOf
                        // returns -1 and the whole string is used.
                        String packageName = data.substring(data.indexOf(":") + 1);
                        Logger.i("AliveInstallReceiver", "AliveInstallReceiver.onReceive packageName is " + packageName);
                        AliveInfo aliveInfo = AdClient.getInstance().dbUtils.getAliveInfo(packageName);
                        if (aliveInfo != null) {
                            showAliveNotification(context, aliveInfo);
                            AdEventTracker.getInstance().track(context, aliveInfo.event_monitor, "app_installed");
                        } else {
                            Logger.i("AliveInstallReceiver", "no alive info for app:" + packageName);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拉活通知
     */
    private void showAliveNotification(Context context, AliveInfo aliveInfo) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // The package hash is used both as the PendingIntent request code and as the notification
        // id. A repeat install of the same package therefore replaces the earlier notification,
        // and packages with equal hash codes share one slot.
        int id = aliveInfo.package_name.hashCode();
        Intent intent = new Intent();
        intent.setClass(context, ForwardActivity.class);
        intent.putExtra("type", "alive");
        intent.putExtra("pkg", aliveInfo.package_name);
        intent.putExtra("action", aliveInfo.action);
        intent.putStringArrayListExtra("eventUrls", aliveInfo.event_monitor);
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);
        // 创建通知  
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(aliveInfo.title);
        builder.setContentText(aliveInfo.subtitle);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        Bitmap icon = AppUtils.getAppIcon(context, aliveInfo.package_name);
        Notification notification = builder.build();
        if (icon != null) {
            // If the reflective lookup fails, iconId stays 0. setImageViewBitmap then targets id 0,
            // so the icon simply does not appear.
            int iconId = 0;
            try {
                // Looks up the platform's internal view id "icon", which identifies the icon view
                // in the standard notification layout.
                Class<?> rClass = Class.forName("com.android.internal.R$id");
                Field field = rClass.getField("icon");
                field.setAccessible(true);
                iconId = field.getInt(null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            // contentView can be null on a built notification, and then the icon step is skipped.
            if (null != notification.contentView)
                notification.contentView.setImageViewBitmap(iconId, icon);
        }
        try {
            // getField only finds public fields, so a Notification class without extraKey lands in
            // the NoSuchFieldException branch. The stored value is JSON such as {"pkg":"<own
            // package>","is_top":false}.
            Field extraKey = notification.getClass().getField("extraKey");
            extraKey.setAccessible(true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pkg", context.getPackageName());
            jsonObject.put("is_top", false);
            extraKey.set(notification, jsonObject.toString());
            Logger.i("AliveInstallReceiver", "set notify extra is :" + jsonObject.toString());
        } catch (NoSuchFieldException e) {
            Logger.w("AliveInstallReceiver", "no extraKey in Notification");
        } catch (IllegalAccessException e) {
            Logger.w("AliveInstallReceiver", "can't access extraKey of Notification");
        } catch (IllegalArgumentException e) {
            Logger.w("AliveInstallReceiver", "illegal argument to extraKey of Notification");
        } catch (JSONException e) {
            Logger.w("AliveInstallReceiver", "create json str error");
        }
        // The notification is posted whether or not either reflective step succeeded.
        notificationManager.notify(id, notification);
    }

}
