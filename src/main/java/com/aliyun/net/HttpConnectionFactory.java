/*
 * Creates HttpURLConnection objects only for hosts on an allow-list. Every public factory goes
 * through buildConnection, which checks the host, opens the connection with a 5 s connect timeout
 * and caching off, and turns any failure into NetErrorException. Callers then set GET or POST and
 * headers, and range downloads add a 20 s read timeout, a fixed User-Agent and the Range header.
 */
package com.aliyun.net;

import android.text.TextUtils;

import com.aliyun.common.DataExchangeLogger;
import com.aliyun.error.NetErrorException;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public final class HttpConnectionFactory {

    private static final String tag = HttpConnectionFactory.class.getSimpleName();
    /**
     * A host must equal one of these domains or end in a dot followed by one of them.
     */
    public static final String[] allowedHosts = {"alicdn.com"};

    public interface RequestOptions {
    }

    public static HttpURLConnection createConnection(boolean useGet, String url, HashMap<String, String> headers, RequestOptions requestOptions) throws NetErrorException {
        return createConnectionWithOptions(useGet, url, headers, requestOptions, false);
    }

    /**
     * A ProtocolException from setRequestMethod is only printed, and the connection is returned
     * anyway. Headers are added rather than set, so a key that is already present gains a second
     * value.
     */
    public static HttpURLConnection createConnectionWithOptions(boolean isGet, String url, HashMap<String, String> headers, RequestOptions requestOptions, boolean x) throws NetErrorException {
        HttpURLConnection connection = buildConnection(url, requestOptions);
        if (connection != null) {
            try {
                if (!isGet) {
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                } else {
                    connection.setRequestMethod("GET");
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            if (headers != null) {
                Set<Map.Entry<String, String>> set = headers.entrySet();
                if (set != null) {
                    for (Map.Entry<String, String> entry : set) {
                        connection.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
        } else {
            DataExchangeLogger.logError("HttpConnectionFactory.buildConnect failed");
        }
        return connection;
    }

    public static HttpURLConnection createGetConnection(String url) throws NetErrorException {
        return createConnection(true, url, null, null);
    }

    /**
     * Matching is case-insensitive, ignores one trailing dot, and compares whole labels only:
     * "img.alicdn.com." and "alicdn.com" pass, while "xalicdn.com" fails because it lacks the dot
     * before the domain. A URL with no host returns false.
     */
    private static boolean isAllowedHost(URL url) {
        if (url != null && !TextUtils.isEmpty(url.getHost())) {
            String host = url.getHost().toLowerCase(Locale.ENGLISH);
            if (host.endsWith(".")) {
                host = host.substring(0, host.length() - 1);
            }
            for (String allowedHost : allowedHosts) {
                String allowed = allowedHost.toLowerCase(Locale.ENGLISH);
                if (host.equals(allowed) || host.endsWith("." + allowed)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Malformed URLs, rejected hosts and open errors all land in the catch, which prints the
     * error, logs the URL and rethrows it as a NetErrorException with a generic message.
     */
    private static HttpURLConnection buildConnection(String urlString, RequestOptions reqBean) throws NetErrorException {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            if (isAllowedHost(url)) {
                if (url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
                    DataExchangeLogger.logVerbose(tag, "HttpConnectionFactory build HttpsURLConnection");
                    urlConnection = (HttpsURLConnection) url.openConnection();
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection();
                }
                urlConnection.setConnectTimeout(5000);
                urlConnection.setUseCaches(false);

                return urlConnection;
            } else {
                throw new Exception("url host not coinside with limits");
            }
        } catch (Exception e) {
            e.printStackTrace();
            DataExchangeLogger.logError("HttpConnectionFactory.build(" + urlString + "): failed, msg = " + e.getMessage());
            if (urlConnection != null) {
                urlConnection.disconnect();
                urlConnection = null;
            }
            throw new NetErrorException("net can not connect");
        }
    }

    /**
     * A null rangeStr requests the whole resource.
     */
    public static HttpURLConnection createRangeConnection(String url, String rangeStr) throws NetErrorException {

        HttpURLConnection connection = createGetConnection(url);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("User-Agent", "NetFox");
        if (rangeStr != null) {
            connection.setRequestProperty("RANGE", rangeStr);
        }
        return connection;
    }

    /**
     * Accepts null. Clearing the parameter does not clear the caller's reference, so the caller
     * still holds the closed connection.
     */
    public static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
