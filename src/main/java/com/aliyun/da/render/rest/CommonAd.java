/*
 * Content of one ad: raw content, timing values (display, target start and end, interval), app
 * icon, title, text lines and image beans. The lists start empty, so callers can add or iterate
 * without null checks; toString omits the icon, text and images.
 */
package com.aliyun.da.render.rest;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class CommonAd {

    @Expose
    public String content = "";

    @Expose
    public long displayTime = 0;

    @Expose
    public long targetStart = 0;

    @Expose
    public long targetEnd = 0;

    @Expose
    public long intervalTime = 0;

    @Expose
    public String appIcon = "";

    @Expose
    public String title = "";

    @Expose
    public List<String> text = new ArrayList<String>();

    @Expose
    public List<UrlBean> image = new ArrayList<CommonAd.UrlBean>();

    @Override
    public String toString() {
        return "[content:" + content + "  displayTime:" + displayTime
                + "  targetStart:" + targetStart + "  targetEnd:" + targetEnd
                + "  intervalTime:" + intervalTime + "  title:" + title + " ]";
    }

    /**
     * Wraps a single image url, so Gson writes the image list as an array of objects, each with a
     * url key.
     */
    public static class UrlBean {
        @Expose
        public String url = "";
    }

}
