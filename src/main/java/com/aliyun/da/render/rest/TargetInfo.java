/*
 * Target app info whose loosely typed policy is parsed on demand to extract an interval time.
 */
package com.aliyun.da.render.rest;

import com.aliyun.da.render.util.Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

public class TargetInfo {
	@Expose
	public String pkg = "";
	@Expose
	public String appIcon = "";
	@Expose
	public Object policy = null;

	public long intervalTime = 0;

	/**
	 * Parses policy's toString as JSON and stores its intervalTime, so the string
	 * {"intervalTime":30} yields 30. If the element is not an object or lacks a numeric
	 * intervalTime, the exception is caught and logged, and the last stored value is returned (0
	 * at first).
	 */
	public long getIntervalTime() {
		if (policy != null) {
			JsonParser parser = new JsonParser();
			JsonElement elem = parser.parse(policy.toString());
			if (elem != null) {
				try {
					JsonObject jsonObj = elem.getAsJsonObject();
					intervalTime = jsonObj.get("intervalTime").getAsLong();
				} catch (Exception e) {
					Logger.warn("TargetInfo", "getIntervalTime error ");
				}
			}
		}
		return intervalTime;
	}

	@Override
	public String toString() {
		// Calls getIntervalTime, so printing can update intervalTime.
		return "TargetInfo [ pkg:" + pkg + "  appIcon:" + appIcon + "  policy:" + policy
				+ "  intervalTime:" + getIntervalTime() + " ]";
	}
}
