package com.brasavo.netid;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Start command: plays the Android host's part for MainActivity under Robolectric. It starts the
 * activity with the start link -Duri, prints the URL the WebView loaded, then plays the page's
 * part: runs each call of -Dcalls (';' separated), either a JSInterface call Name(arg,arg) or a
 * link (iid://..., https://...), printing each answer. -Dlog prints the Android log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		if (System.getProperty("log") != null)
			ShadowLog.stream = System.out;
		ActivityController<MainActivity> c = start(System.getProperty("uri", "iid://start"));
		System.out.println("url: " + url(c.get()));
		for (String call : System.getProperty("calls", "").split(";")) {
			if (!call.trim().isEmpty())
				System.out.println(call.trim() + " -> " + call(c.get(), call.trim()));
		}
		c.pause().stop().destroy();
	}

	public static ActivityController<MainActivity> start(String uri) {
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
	}

	public static String url(MainActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	public static MainActivity.JavaScriptInterface js(MainActivity a) {
		return (MainActivity.JavaScriptInterface) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("JSInterface");
	}

	/** A link the page follows, handed to the WebView's client; true when the app handled it. */
	public static boolean click(MainActivity a, final String link) {
		WebView view = a.findViewById(R.id.webview);
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(link); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		});
	}

	/** Runs one call of the page and describes its answer. */
	static String call(MainActivity a, String call) throws Exception {
		if (call.contains("://")) {
			ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
			String before = url(a), clip = String.valueOf(cm.getPrimaryClip());
			boolean handled = click(a, call);
			Intent started = shadowOf(a).getNextStartedActivity();
			return "handled=" + handled
				+ (url(a).equals(before) ? "" : " url=" + url(a))
				+ (started == null ? "" : " started=" + started.getAction() + " " + started.getDataString())
				+ (String.valueOf(cm.getPrimaryClip()).equals(clip) ? "" : " clipboard=" + cm.getPrimaryClip().getItemAt(0).getText())
				+ (a.isFinishing() ? " finishing" : "");
		}
		String name = call.substring(0, call.indexOf('('));
		String[] args = call.substring(name.length() + 1, call.lastIndexOf(')')).split(",", -1);
		for (Method m : MainActivity.JavaScriptInterface.class.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				Object r = m.invoke(js(a), (Object[]) args);
				return m.getReturnType() == void.class ? "done" : String.valueOf(r);
			}
		}
		return "no such call";
	}
}
