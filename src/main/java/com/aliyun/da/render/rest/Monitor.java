/*
 * Three tracking URL lists, for clicks, views and events, each starting as an empty list.
 */
package com.aliyun.da.render.rest;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Monitor {
	@Expose
	public List<String> click_url_list = new ArrayList<String>();
	@Expose
	public List<String> view_url_list = new ArrayList<String>();
	@Expose
	public List<String> event_url_list = new ArrayList<String>();
}
