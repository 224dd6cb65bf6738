/*
 * Data for an alive entry: package name, title, subtitle, an action string and a list of event
 * monitor URLs, all starting empty rather than null.
 */
package com.aliyun.da.render.rest;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class AliveInfo
{
    public static final String ALIVE_PKG_KEY = "pkg";
    public static final String ALIVE_ACTION_KEY = "action";
    public static final String ALIVE_EVENT_URL_KEY = "eventUrls";
    @Expose
    public String subtitle = "";
    @Expose
    public String action = "";

    @Expose
    public String title = "";

    @Expose
    public String package_name = "";

    @Expose
    public ArrayList<String> event_monitor = new ArrayList<String>();

    /**
     * Prints every field except event_monitor.
     */
    @Override
    public String toString()
    {
        return "AliveInfo [ package_name:" + package_name + "  title:" + title + "  subtitle:" + subtitle + "  action:" + action
            + " ]";
    }


}
