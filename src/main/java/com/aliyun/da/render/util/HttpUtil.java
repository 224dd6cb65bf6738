/*
 * Posts a request object, serialized by Gson, as a UTF-8 JSON body. It returns an HttpResult,
 * filled with the headers and body, only for status 200. The connection is opened, written, read
 * and closed within one call, and Connection: close asks the server not to keep it alive.
 */
package com.aliyun.da.render.util;

import com.aliyun.da.render.rest.BaseRequest;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * http request utils
 */
public class HttpUtil {

    /**
     * send a HTTP POST json request
     *
     * @param urlStr  URL
     * @param request the object to be serialized into json
     * @return the HttpResult bean
     */
    public static HttpResult postJson(String urlStr, BaseRequest request) {
        // Returns null for a non-200 status or for any I/O error, also one while reading the body.
        HttpURLConnection conn = null;
        OutputStream out = null;
        BufferedReader in = null;
        Gson gson = new Gson();
        HttpResult result = null;
        String encoding = "utf-8";
        String jsonString = "";
        try {
            long start = System.currentTimeMillis();
            jsonString = gson.toJson(request);
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Connection", "close");
            conn.addRequestProperty("Content-Type", "application/json");
            // Waits up to 5,000 ms to connect and 3,000 ms for each read of the response.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(3000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            out = conn.getOutputStream();
            out.write(jsonString.getBytes(encoding));
            // getOutputStream has already connected, so this call has no further effect; the
            // request is sent when getResponseCode runs.
            conn.connect();
            result = new HttpResult();
            result.setStatusCode(conn.getResponseCode());
            if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                Logger.info("HttpUtil",
                        "post:" + urlStr + "....OK,cost:" + (System.currentTimeMillis() - start));
            } else {
                Logger.warn("HttpUtil", urlStr + " return :" + result.getStatusCode());
                // This return still passes through finally, which closes the output stream and
                // disconnects.
                return null;
            }

            result.setHeaders(conn.getHeaderFields());

            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            StringBuilder sb = new StringBuilder();
            // readLine strips line breaks, so a multi-line body comes back joined without
            // separators.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            result.setBody(sb.toString());

        } catch (IOException e) {
            Logger.warn("HttpUtil", e.getMessage(), e);
            result = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    // ignored
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
