/*
 * Checked exception for download failures that writes its message and its cause's message as
 * warnings during construction, each only when present, so throwing one needs no separate log
 * call.
 */
package com.aliyun.error;

import android.text.TextUtils;
import android.util.Log;

import com.aliyun.common.DataExchangeLogger;

final public class AppErrorException extends Exception {

    /**
     * The message goes to the bare "YunOSAd" tag, while the cause goes through DataExchangeLogger
     * and lands under "DataExchange-YunOSAd".
     */
    public static void logError(Class<?> classType, String error, Throwable throwable) {
        if (!TextUtils.isEmpty(error)) {
            Log.w("YunOSAd", "DownloadManagerAppErrorException--" + error);
        }

        if (throwable != null) {
            DataExchangeLogger.logWarn("YunOSAd", "DownloadManagerAppErrorException-(throwable)-" + throwable.getMessage());
        }
    }

    public AppErrorException(Class<?> classType, String error) {
        this(classType, error, null);
    }

    public AppErrorException(Class<?> classType, String error, Throwable throwable) {
        super(error, throwable);
        logError(classType, error, throwable);
    }
}
