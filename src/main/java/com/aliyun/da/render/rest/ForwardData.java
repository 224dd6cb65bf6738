/*
 * Payload describing where a feed click goes and what to track: package, spot, action type and
 * encoded URL, encoded monitor lists, plus alive, source and individual. Only id has no default
 * and stays null until set.
 */
package com.aliyun.da.render.rest;

import com.google.gson.annotations.Expose;

public class ForwardData {
	@Expose
	public String pkg = "";
	@Expose
	public String spot = "";
	@Expose
	public String id;
	@Expose
	public String actionType = "";
	@Expose
	public String actionUrl = "";
	@Expose
	public String clickMonitor = "";
	@Expose
	public String pvMonitor = "";
	@Expose
	public String eventMonitor = "";
	@Expose
	public String alive = "";
	@Expose
	public String source = "";
	@Expose
	public int individual = 0;
}
