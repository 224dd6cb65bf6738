/*
 * Holds a click target as a type string and a value string, both defaulting to empty.
 */
package com.aliyun.da.render.rest;

import com.google.gson.annotations.Expose;

public class AdTarget {
	@Expose
	public String target_type = "";
	@Expose
	public String target_value = "";

	@Override
	public String toString() {
		return "[target_type:" + target_type + "  target_value:" + target_value
				+ "]";
	}
}
