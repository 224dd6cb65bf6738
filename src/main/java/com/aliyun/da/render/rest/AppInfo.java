/*
 * Describes a downloadable app package (package name, URL, size, version, md5, monitor URLs) plus
 * local bookkeeping fields priority, time and status, which carry no @Expose. The constructor
 * stamps the creation time, and cloneInfo copies only the exposed fields.
 */
package com.aliyun.da.render.rest;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class AppInfo
{
    @Expose
    public String pkg = "";

    @Expose
    public String url = "";

    @Expose
    public long size = 0;

    @Expose
    public int version;

    @Expose
    public String md5 = "";

    @Expose
    public List<String> monitor_url = new ArrayList<String>();


    public int priority;

    public long time;
    
    public int status;
    
    /**
     * time gets the wall-clock milliseconds at construction, so a clone gets a fresh time rather
     * than the source's.
     */
    public AppInfo(){
        this.priority = 0;
        this.time = System.currentTimeMillis();
        this.status = 0;
    }

    @Override
    public String toString()
    {
        return "AppInfo{" +
               "pkg='" + pkg + '\'' +
               ", url='" + url + '\'' +
               ", size='" + size + '\'' +
               ", version='" + version + '\'' +
               ", md5='" + md5 + '\'' +
               '}';
    }
    
    /**
     * Copies the exposed fields into a new instance, so priority and status come back as 0.
     * monitor_url shares the same list object, so a change to one list shows in both. A null info
     * throws NullPointerException.
     */
    public static AppInfo cloneInfo(AppInfo info){
        AppInfo newInfo=new AppInfo();
        newInfo.pkg=info.pkg;
        newInfo.url=info.url;
        newInfo.size=info.size;
        newInfo.version=info.version;
        newInfo.md5=info.md5;
        newInfo.monitor_url=info.monitor_url;
        return newInfo;
    }
}
