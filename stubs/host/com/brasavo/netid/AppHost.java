package com.brasavo.netid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.galnevan.android.smartcardservice.SmartCard;
import com.galnevan.android.smartcardservice.SmartCardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start command: plays the Android host's part for MainActivity under Robolectric. It starts the
 * activity with the start link -Duri, prints the URL the WebView loaded, then plays the page's
 * part: runs each call of -Dcalls (';' separated), either a JSInterface call Name(arg,arg) or a
 * link (iid://..., https://...), printing each answer. -Dtactivo attaches the Tactivo reader
 * service stand-in with a card before the start, -Dtag taps an NFC tag with a card after it (NFC is
 * on). -Dlog prints the Android log. Tests that load libnetid share this class's configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.TagShadow.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		if (System.getProperty("log") != null)
			ShadowLog.stream = System.out;
		enableNfc();
		if (System.getProperty("tactivo") != null)
			attachTactivo(new SmartCard("TACTIVO".getBytes()));
		ActivityController<MainActivity> c = start(System.getProperty("uri", "iid://start"));
		System.out.println("url: " + url(c.get()));
		if (System.getProperty("tactivo") != null)
			waitFor(() -> !js(c.get()).GetProperty("Readers").isEmpty());
		if (System.getProperty("tag") != null)
			tap(c, new SmartCard("NFCTAG".getBytes()));
		System.out.println("readers: " + js(c.get()).GetProperty("Readers"));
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

	/** The Tactivo service stand-in, found and bound as the MTK code asks, its package installed. */
	public static SmartCardService attachTactivo(SmartCard card) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName cn = new ComponentName("com.galnevan.android.smartcardservice", SmartCardService.class.getName());
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = cn.getPackageName();
		ri.serviceInfo.name = cn.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.galnevan.android.intent.SmartCardService"), ri);
		PackageInfo pi = new PackageInfo();
		pi.packageName = cn.getPackageName();
		shadowOf(app.getPackageManager()).installPackage(pi);
		SmartCardService service = new SmartCardService("PB Tactivo/01", card);
		shadowOf(app).setComponentNameAndServiceForBindService(cn, service);
		return service;
	}

	/** NFC hardware present and switched on; before the start. */
	public static void enableNfc() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
	}

	private static int tags;

	/** An ISO-DEP tag holding the card, its historical bytes in the tag's data. */
	public static Tag tag(SmartCard card) {
		Bundle extras = new Bundle();
		extras.putByteArray("histbytes", card.historicalBytes());
		Tag tag = Tag.createMockTag(new byte[] { 4, (byte) ++tags }, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { extras }, 0);
		TagShadow.CARDS.put(tag, card);
		return tag;
	}

	/** Taps a tag holding the card; delivered through the foreground dispatch when enabled. */
	public static Tag tap(ActivityController<MainActivity> c, SmartCard card) throws Exception {
		Tag tag = tag(card);
		Intent found = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
		PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(c.get())).getIntent();
		if (dispatch != null) {
			dispatch.send(c.get(), 0, found);
			found = shadowOf(c.get()).getNextStartedActivity();
		}
		c.newIntent(found);
		return tag;
	}

	/** Runs the main looper until done, for up to 5 s. */
	public static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.call();
	}

	/** The host's part of a tag: IsoDep's historical bytes come from the tag, its answers from the tag's card until the tag is gone. */
	@Implements(IsoDep.class)
	public static class TagShadow extends ShadowIsoDep {
		public static final Map<Tag, SmartCard> CARDS = new ConcurrentHashMap<>();
		private Tag tag;

		@Implementation
		protected void __constructor__(Tag tag) {
			this.tag = tag;
		}

		@Implementation
		protected byte[] getHistoricalBytes() {
			return tag.getTechExtras(TagTechnology.ISO_DEP).getByteArray("histbytes");
		}

		/**
		 * Unlike IsoDep on Android, whose transceive first checks that connect() was called and
		 * throws IllegalStateException otherwise, this shadow answers without any connection
		 * check. The answer comes straight from the card kept for the tag in CARDS, and a tag that
		 * is not in CARDS throws TagLostException, as a lost tag would.
		 */
		@Implementation
		protected byte[] transceive(byte[] data) throws IOException {
			SmartCard card = CARDS.get(tag);
			if (card == null)
				throw new TagLostException();
			return card.process(data);
		}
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
