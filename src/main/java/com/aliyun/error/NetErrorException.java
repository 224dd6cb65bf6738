/*
 * Checked exception for network connection failures that logs a non-empty message and any cause's
 * message as warnings under "DataExchange-YunOSAd" when constructed; the no-argument form logs
 * nothing.
 */
package com.aliyun.error;

import android.text.TextUtils;

import com.aliyun.common.DataExchangeLogger;

final public class NetErrorException extends Exception {

    private int errorCode = 0;

    public NetErrorException() {
        this(null, null);
    }

    public NetErrorException(String error) {
        this(error, null);
    }

    public NetErrorException(String error, Throwable throwable) {
        super(error, throwable);

        if (!TextUtils.isEmpty(error)) {
            DataExchangeLogger.logWarn("YunOSAd", "NetError--:" + error);
        }

        if (throwable != null) {
            DataExchangeLogger.logWarn("YunOSAd", "NetError--(throwable)" + throwable.getMessage());
        }
    }
}
