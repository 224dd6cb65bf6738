/*
 * Keeps one process-wide set of credentials from the Security Guard SDK. init reads the app key,
 * app secret and session key from its static data store, and starts a UMID request whose listener
 * fills deviceToken later. The getters only return what init stored, so they give null before init
 * runs or when a lookup fails. getDeviceToken stays null until the listener reports code 200. SDK
 * exceptions are logged and not passed on to the caller.
 */
package com.aliyun.da.render.util;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;
import com.alibaba.wireless.security.open.umid.IUMIDComponent;
import com.alibaba.wireless.security.open.umid.IUMIDInitListenerEx;

public class AdEnvironment {

    /**
     * Created on the first getInstance call; the re-check inside the class lock stops two racing
     * first callers from each creating an instance.
     */
    private static AdEnvironment instance;
    private String appKey;
    private String appSecret;
    private String sessionKey;
    /**
     * Volatile because the UMID listener writes it after init has returned, and readers calling
     * getDeviceToken must see that write.
     */
    private volatile String deviceToken;

    public static AdEnvironment getInstance() {
        if (instance == null) {
            synchronized (AdEnvironment.class) {
                if (instance == null) {
                    instance = new AdEnvironment();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the UMID request before the three lookups; the token arrives only through the
     * listener, so it may still be null when init returns.
     */
    public void init(Context context) {
        initUmid(context);
        appKey = getFromSecurityGuard("app_key", context);
        appSecret = getFromSecurityGuard("app_secret", context);
        sessionKey = getFromSecurityGuard("sessionKey", context);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    private String getFromSecurityGuard(String key, Context context) {
        String result = null;
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(context);
            IStaticDataStoreComponent guardStore = securityGuardManager.getStaticDataStoreComp();
            if (guardStore != null) {
                result = guardStore.getExtraData(key, "YOUR_AUTH_CODE");
            }
        } catch (Exception e) {
            Logger.warn("SecurityHelper", "getFromSecurityGuard error:  " + e);
            e.printStackTrace();
        }
        // the value may be a secret, so only its presence is logged
        Logger.info("SecurityHelper", "getFromSecurityGuard key = " + key + ", value = " + (result == null ? "null" : "***"));
        return result;
    }

    private void initUmid(Context context) {
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(context);
            IUMIDComponent umidComponent = securityGuardManager.getUMIDComp();
            // Without the component no request is made and deviceToken stays null.
            if (umidComponent == null) {
                return;
            }
            try {
                umidComponent.initUMID(0, new IUMIDInitListenerEx() {
                    @Override
                    public void onUMIDInitFinishedEx(String umid, int errorCode) {
                        // Any other code leaves deviceToken as it was, null unless an earlier call
                        // succeeded.
                        if (errorCode == 200) {
                            deviceToken = umid;
                            Logger.info("SecurityHelper", " getDeviceToken =" + umid);
                        }
                    }
                });
            } catch (SecException e) {
                Logger.error("SecurityHelper", "umidComponent.registerInitListener Error: " + e.getErrorCode());
            }
        } catch (Exception e) {
            Logger.warn("SecurityHelper", "SecurityGuardManager.getInstance(context) Error: " + e.getMessage());
        }
    }
}
