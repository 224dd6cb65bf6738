/*
 * Request that adds the caller's package, version code and an app list to the common BaseRequest
 * fields. appList starts null.
 */
package com.aliyun.da.render.rest;

import com.google.gson.annotations.Expose;

import java.util.List;

public class UploadAppsRequest extends BaseRequest {
	@Expose
	public String pkg = "";

	@Expose
	public int versionCode = 0;

	@Expose
	public List<String> appList;
}
