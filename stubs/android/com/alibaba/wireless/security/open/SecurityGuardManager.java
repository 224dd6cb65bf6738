/*
 * Stand-in for the device security service that AdEnvironment calls: the keys come from the host
 * app's manifest meta-data (null when absent), and the device token is this device's Android id.
 */
package com.alibaba.wireless.security.open;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;
import com.alibaba.wireless.security.open.umid.IUMIDComponent;
import com.alibaba.wireless.security.open.umid.IUMIDInitListenerEx;

public class SecurityGuardManager {

    private final Context context;

    private SecurityGuardManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SecurityGuardManager getInstance(Context context) {
        return new SecurityGuardManager(context);
    }

    public IStaticDataStoreComponent getStaticDataStoreComp() {
        return new IStaticDataStoreComponent() {
            @Override
            public String getExtraData(String key, String authCode) {
                try {
                    ApplicationInfo info = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    return info.metaData == null ? null : info.metaData.getString(key);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }
        };
    }

    public IUMIDComponent getUMIDComp() {
        return new IUMIDComponent() {
            @Override
            public void initUMID(int environment, IUMIDInitListenerEx listener) {
                listener.onUMIDInitFinishedEx(Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID), 200);
            }
        };
    }
}
