/*
 * Thin static wrappers over android.util.Log that prefix each tag with "DataExchange-" so this
 * module's output can be filtered as one group; logError takes no tag and always writes under
 * "DataExchange-YunOSAd".
 */
package com.aliyun.common;

import android.util.Log;

public class DataExchangeLogger {

    public static void logError(String msg){
        Log.e("DataExchange-YunOSAd", msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.v("DataExchange-" + tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d("DataExchange-" + tag, msg);
    }


    public static void logInfo(String tag, String msg) {
        Log.i("DataExchange-" + tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        Log.w("DataExchange-" + tag, msg);
    }

    public static void logErrorWithTag(String tag, String msg) {
        Log.e("DataExchange-" + tag, msg);
    }
}
