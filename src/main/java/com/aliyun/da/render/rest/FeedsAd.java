/*
 * Flattens an AdResult into a feed item. It copies the template id, title, text and image URLs,
 * then builds a ForwardData with package, spot, action and monitors and keeps it as a JSON string
 * in forwardData. The action URL and each non-empty monitor list are Base64 encoded, URL-safe and
 * without line wraps, so they travel as plain strings.
 */
package com.aliyun.da.render.rest;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class FeedsAd {
	public String templateId = "";
	public String title = "";
	public List<String> text = new ArrayList<String>();
	public List<String> image = new ArrayList<String>();

	public String forwardData = "";

	/**
	 * Appends to text and image rather than replacing them, so calling it twice on one instance
	 * accumulates both results' entries. result.adInfo, target, monitor and target_value must be
	 * non-null.
	 */
	public void setData(AdResult result, String pkg, String spot) {
		templateId = result.template_id;
		title = result.adInfo.title;
		text.addAll(result.adInfo.text);
		if ((result.adInfo.image != null) && (result.adInfo.image.size() > 0)) {
			for (CommonAd.UrlBean item : result.adInfo.image) {
				image.add(item.url);
			}
		}

		ForwardData forward = new ForwardData();
		forward.pkg = pkg;
		forward.spot = spot;
		forward.actionType = result.target.target_type;

		// getBytes uses the platform default charset.
		forward.actionUrl = Base64.encodeToString(result.target.target_value
				.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		// HTML escaping is off, so characters such as = and & in URLs stay literal in the JSON.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		// A null or empty list leaves the matching ForwardData field at its empty-string default.
		// A non-empty list is first written as a JSON array, such as ["u1"], then Base64 encoded.
		if ((result.monitor.click_url_list != null)
				&& (result.monitor.click_url_list.size() > 0)) {
			forward.clickMonitor = Base64.encodeToString(gson
					.toJson(result.monitor.click_url_list)
					.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		}
		if ((result.monitor.view_url_list != null)
				&& (result.monitor.view_url_list.size() > 0)) {
			forward.pvMonitor = Base64.encodeToString(gson.toJson(
					result.monitor.view_url_list).getBytes(),
					Base64.URL_SAFE | Base64.NO_WRAP);
		}
		if ((result.monitor.event_url_list != null)
				&& (result.monitor.event_url_list.size() > 0)) {
			forward.eventMonitor = Base64.encodeToString(gson.toJson(
					result.monitor.event_url_list).getBytes(),
					Base64.URL_SAFE | Base64.NO_WRAP);
		}
		// This Gson has no @Expose filter, so every ForwardData field is written except id, which
		// is null and is omitted by default.
		forwardData = gson.toJson(forward);
	}

	@Override
	public String toString() {
		return "FeedsAd [templateId:" + templateId + "  title:" + title + "  text:" + text
				+ "  forwardData:" + forwardData + " ]";
	}

}
