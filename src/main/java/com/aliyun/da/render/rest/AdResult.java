/*
 * Ad response model that pairs a template id and markup with tracking URLs, a click target and ad
 * content. Every field starts non-null, and adInfo alone lacks @Expose.
 */
package com.aliyun.da.render.rest;

import com.google.gson.annotations.Expose;

public class AdResult {
	@Expose
	public String template_id = "";
	@Expose
	public String adm = "";
	@Expose
	public Monitor monitor = new Monitor();
	@Expose
	public AdTarget target = new AdTarget();
	public CommonAd adInfo = new CommonAd();

	@Override
	public String toString() {
		return "AdResult [templateId:" + template_id + "  adInfo:" + adInfo
				+ "  target:" + target + "]";
	}
}
