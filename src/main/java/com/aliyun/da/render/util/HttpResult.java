/*
 * Plain holder for one HTTP response that postJson fills in: its status code, body text and
 * response header map.
 */
package com.aliyun.da.render.util;

import java.util.List;
import java.util.Map;

/**
 * general HTTP httpResult
 */
public class HttpResult {
    private int statusCode;
    private String body;
    /**
     * Set from HttpURLConnection.getHeaderFields.
     */
    private Map<String, List<String>> headers;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

}
