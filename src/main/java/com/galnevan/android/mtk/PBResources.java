/*
 * Holds one static Resources reference. getString returns null instead of throwing while it is
 * unset, and isInitialized lets callers test for that first.
 */
package com.galnevan.android.mtk;

import android.content.res.Resources;

/**
 * Localized toolkit strings. Until resources are set, none are served and callers use their
 * built-in English text.
 */
public class PBResources {

	private static Resources resources;

	public static boolean isInitialized() {
		return resources != null;
	}

	public static String getString(int resId) {
		return (resources != null) ? resources.getString(resId) : null;
	}
}
