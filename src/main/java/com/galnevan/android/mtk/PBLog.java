/*
 * Thin static wrappers over android.util.Log that forward tag, message and optional throwable
 * unchanged at debug, error and info levels. No filtering is applied.
 */
package com.galnevan.android.mtk;

import android.util.Log;

/**
 * Log output of the toolkit, written to the Android log.
 */
public class PBLog {

	public static void logD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logD(String tag, String msg, Throwable t) {
		Log.d(tag, msg, t);
	}

	public static void logE(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logE(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void logI(String tag, String msg) {
		Log.i(tag, msg);
	}
}
