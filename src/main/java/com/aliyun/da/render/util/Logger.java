/*
 * Writes to android.util.Log at the matching level under the prefixed tag, and does nothing when
 * enabled is false. Five of the six short-named methods forward to the long-named ones, while i
 * with a throwable calls Log.i itself.
 */
package com.aliyun.da.render.util;

import android.util.Log;

/**
 * 日志工具, tag 统一加上 "DASdk/" 前缀
 */
public class Logger {
	
	/**
	 * Nothing in this class assigns it, so as shown every call logs.
	 */
	private static boolean enabled = true;

	public static void debug(String tag, String message) {
		if (enabled) Log.d("DASdk/" + tag, message);
	}

	public static void info(String tag, String message) {
		if (enabled) Log.i("DASdk/" + tag, message);
	}

	public static void warn(String tag, String message) {
		if (enabled) Log.w("DASdk/" + tag, message);
	}

	public static void error(String tag, String message) {
		if (enabled) Log.e("DASdk/" + tag, message);
	}

	/**
	 * Overloads that take a throwable pass it to Log, so its stack trace is printed along with the
	 * message.
	 */
	public static void warn(String tag, String message, Throwable throwable) {
		if (enabled) Log.w("DASdk/" + tag, message, throwable);
	}

	public static void error(String tag, String message, Throwable throwable) {
		if (enabled) Log.e("DASdk/" + tag, message, throwable);
	}

	public static void d(String tag, String message) {
		debug(tag, message);
	}

	public static void i(String tag, String message) {
		info(tag, message);
	}

	public static void i(String tag, String message, Throwable throwable) {
		if (enabled) Log.i("DASdk/" + tag, message, throwable);
	}

	public static void w(String tag, String message) {
		warn(tag, message);
	}

	public static void e(String tag, String message) {
		error(tag, message);
	}

	public static void e(String tag, String message, Throwable throwable) {
		error(tag, message, throwable);
	}

}
