package com.brasavo.netid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.TagShadow.class)
public class MainActivityTest {

	/**
	 * The redirect value is percent-encoded. The tests expect it to be passed on unchanged to
	 * index.html and to be opened decoded on reload.
	 */
	private static final String REDIRECT = "iid://start?redirect=https%3A%2F%2Fexample.org%2Fdone&autostarttoken=t1";

	private ActivityController<MainActivity> c;

	@After
	public void close() {
		// Runs the last started activity down through pause, stop and destroy.
		c.pause().stop().destroy();
	}

	private MainActivity start(String uri) {
		c = AppHost.start(uri);
		return c.get();
	}

	private String clip(MainActivity a) {
		// Reads the text of the first clipboard item, and fails with a NullPointerException if
		// nothing was ever copied.
		return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void startLoadsIndexWithStartLinkQuery() {
		String url = AppHost.url(start(REDIRECT));
		// The start link's query is carried over verbatim onto the local index.html URL.
		assertTrue(url, url.startsWith("file://") && url.endsWith("/index.html?redirect=https%3A%2F%2Fexample.org%2Fdone&autostarttoken=t1"));
		assertTrue(new File(url.substring(7, url.indexOf('?'))).isFile());
	}

	@Test
	public void bareStartLinkLoadsIndex() {
		MainActivity a = start("iid://start");
		assertTrue(AppHost.url(a).endsWith("/index.html"));
		((WebView) a.findViewById(R.id.webview)).loadUrl("about:blank");
		// The view was just moved to about:blank, and reload must bring index.html back. Without a
		// redirect, the activity stays open.
		AppHost.click(a, "iid://reload");
		assertTrue(AppHost.url(a).endsWith("/index.html"));
	}

	@Test
	public void bridgeReachesPlugin() {
		MainActivity.JavaScriptInterface js = AppHost.js(start("iid://start"));
		assertEquals("netid stand-in 1.0", js.GetProperty("Version"));
		assertEquals("Security", js.GetProperty("Product"));
		js.SetProperty("Color", "blue");
		assertEquals("blue", js.GetProperty("Color"));
		// For the prefix Co, the tests expect the one stored name, Color.
		assertEquals("Color", js.EnumProperty("names", "Co"));
		// Invoke returns 0 on success, and the random result is read from the Random property: 32
		// characters for 16 bytes, two per byte.
		assertEquals(0, js.Invoke("random 16"));
		assertEquals(32, js.GetProperty("Random").length());
		// The command string is also the first log entry under the tag SDK.
		assertTrue(ShadowLog.getLogsForTag("SDK").get(0).msg.equals("random 16"));
		// The application arguments arrive percent-encoded, and the clipboard receives the decoded
		// text.
		js.Application("clipboard", "from%20page", null);
		assertEquals("from page", clip(c.get()));
	}

	@Test
	public void bridgeRefusals() {
		MainActivity.JavaScriptInterface js = AppHost.js(start("iid://start"));
		// InvokeThread and BluetoothName are not stored from the page, so reading them back gives
		// an empty string.
		js.SetProperty("InvokeThread", "1");
		assertEquals("", js.GetProperty("InvokeThread"));
		js.SetProperty("BluetoothName", "x");
		assertEquals("", js.GetProperty("BluetoothName"));
		// Invoke returns -1 for a command the plugin does not know and 5 for a negative random
		// length.
		assertEquals(-1, js.Invoke("unknown"));
		assertEquals(5, js.Invoke("random -1"));
	}

	@Test
	public void clipboardOpenExitActions() {
		MainActivity a = start("iid://start");
		// click returns true when the activity takes over the link instead of letting the WebView
		// load it.
		assertTrue(AppHost.click(a, "iid://clipboard?text=a%20b"));
		assertEquals("a b", clip(a));
		// The status parameter is accepted in place of text.
		AppHost.click(a, "iid://clipboard?status=c");
		assertEquals("c", clip(a));
		// The literal value "null" opens nothing.
		AppHost.click(a, "iid://open?status=null");
		assertNull(shadowOf(a).getNextStartedActivity());
		AppHost.click(a, "iid://open?status=https%3A%2F%2Fexample.org%2Fp");
		assertEquals("https://example.org/p", shadowOf(a).getNextStartedActivity().getDataString());
		assertFalse(a.isFinishing());
		AppHost.click(a, "iid://exit");
		assertTrue(a.isFinishing());
	}

	@Test
	public void moreServesRestOfLongPage() {
		// The token is 3000 characters, so the page URL passes the 2048-character limit and is
		// cut, ending in "...".
		String token = new String(new char[3000]).replace('\0', 'x');
		MainActivity a = start("iid://start?autostarttoken=" + token);
		String url = AppHost.url(a);
		assertTrue(url.endsWith("xxx..."));
		int rest = ("index.html?autostarttoken=" + token).length() - 2048;
		AppHost.click(a, "iid://more");
		// The remainder becomes the query of index.html, without a parameter name.
		assertTrue(AppHost.url(a).endsWith("/index.html?" + token.substring(0, rest)));
		((WebView) a.findViewById(R.id.webview)).loadUrl("about:blank");
		AppHost.click(a, "iid://more");
		assertEquals("about:blank", AppHost.url(a));
	}

	@Test
	public void reloadWithAndWithoutRedirect() {
		// Without a redirect, reload keeps the same query on index.html, starts nothing and leaves
		// the activity open.
		MainActivity a = start("iid://start?x=1");
		AppHost.click(a, "iid://reload");
		assertTrue(AppHost.url(a).endsWith("/index.html?x=1"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		// Torn down here so that the @After method only has to close the second controller.
		c.pause().stop().destroy();
		a = start(REDIRECT);
		// With a redirect, reload opens the decoded redirect URL in another activity and finishes
		// this one.
		AppHost.click(a, "iid://reload");
		assertEquals("https://example.org/done", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void startsWithoutConfigurationKey() {
		Application app = RuntimeEnvironment.getApplication();
		// Dropping the DelayClose meta-data checks that startup copes with the key missing.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.remove("DelayClose");
		MainActivity a = start("iid://start");
		assertTrue(AppHost.url(a).endsWith("/index.html"));
		assertEquals("netid stand-in 1.0", AppHost.js(a).GetProperty("Version"));
	}

	@Test
	public void encodedRedirectOpenedDecodedOnce() {
		// The query inside the redirect is encoded twice. A single decode leaves %2B, which proves
		// the value is decoded once only.
		MainActivity a = start("iid://start?redirect=https%3A%2F%2Fexample.org%2Fdone%3Fq%3Da%252Bb");
		AppHost.click(a, "iid://reload");
		assertEquals("https://example.org/done?q=a%2Bb", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void applicationAndNextNone() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Main");
		// Registers a launcher activity for com.example.viewer. com.example.none is not installed,
		// so opening it starts nothing.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, launcher);
		MainActivity a = start("iid://start");
		AppHost.click(a, "iid://application?package=com.example.none");
		assertNull(shadowOf(a).getNextStartedActivity());
		// schema becomes the intent's MIME type and data its data URI, aimed at the viewer
		// package.
		AppHost.click(a, "iid://application?package=com.example.viewer&schema=text/plain&data=geo:1,2");
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals("text/plain", started.getType());
		assertEquals("com.example.viewer", started.getComponent().getPackageName());
		assertEquals("geo:1,2", started.getDataString());
		((WebView) a.findViewById(R.id.webview)).loadUrl("about:blank");
		// A start link with next=none leaves the current page as it is.
		AppHost.click(a, "iid://start?next=none");
		assertEquals("about:blank", AppHost.url(a));
	}

	@Test
	public void externalLinkGoesOut() {
		MainActivity a = start("iid://start");
		// file links return false and are left to the WebView to load.
		assertFalse(AppHost.click(a, "file:///android_asset/index.html"));
		assertNull(shadowOf(a).getNextStartedActivity());
		// Other schemes are handed out in an ACTION_VIEW intent.
		assertTrue(AppHost.click(a, "https://example.org/x"));
		Intent out = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://example.org/x", out.getDataString());
	}

	@Test
	public void delayedClose() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With DelayClose set to 100, a pause shorter than the delay keeps the plugin state, while
		// a longer one clears it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putInt("DelayClose", 100);
		MainActivity.JavaScriptInterface js = AppHost.js(start("iid://start"));
		js.SetProperty("Kept", "1");
		c.pause();
		// While paused, Invoke returns 1 instead of running the command.
		assertEquals(1, js.Invoke("random 1"));
		c.resume();
		// Sleeping past the delay after resuming shows that the pending close was cancelled.
		Thread.sleep(300);
		assertEquals("1", js.GetProperty("Kept"));
		c.pause();
		// Paused for longer than the delay, the session closes. After resuming, stored properties
		// are gone but the plugin answers again.
		Thread.sleep(300);
		c.resume();
		assertEquals("", js.GetProperty("Kept"));
		assertEquals("netid stand-in 1.0", js.GetProperty("Version"));
	}

	@Test
	public void pluginNotAvailableShowsEmptyPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With these preferences and this netid.conf in place before startup, the activity shows
		// empty.html and the bridge has no plugin behind it.
		app.getSharedPreferences("Version", Context.MODE_PRIVATE).edit().putString("LastKnownVersion", "70003110").commit();
		try (FileWriter w = new FileWriter(new File(app.getApplicationInfo().dataDir, "netid.conf"))) {
			w.write("not a setting\n");
		}
		MainActivity a = start("iid://start");
		assertTrue(AppHost.url(a).endsWith("/empty.html"));
		// Without a plugin, Invoke returns 1 and Version is empty.
		assertEquals(1, AppHost.js(a).Invoke("random 1"));
		assertEquals("", AppHost.js(a).GetProperty("Version"));
	}
}
