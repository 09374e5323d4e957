package com.brasavo.netid;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brasavo.netid.reader.Connector;
import com.brasavo.netid.reader.Monitor;
import com.brasavo.netid.sdk.Plugin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity
{
	/**
	 * Exposed to page scripts as JSInterface. WebView calls these methods on a thread other than
	 * the UI thread. Every call first lazily loads the plugin through the synchronized hasPlugin.
	 */
	public class JavaScriptInterface 
	{
		@JavascriptInterface
		public void SetProperty(String name, String value)
		{
			// Calls made while paused (components opening, closing or waiting for a delayed close)
			// or with no loadable plugin are dropped silently.
			if (paused || !hasPlugin()) 
				return;

			// Only names longer than the 9-character prefix go to the Bluetooth monitor. For
			// example "BluetoothScan" is routed there, while a bare "Bluetooth" falls through to
			// the plugin.
			if (name.length() > 9 && name.substring(0, 9).equals("Bluetooth"))
			{
				handleBluetoothSet(name, value);
			}
			else if (isAllowed(name)) 
			{
				plugin.setProperty(name, value);
			}
		}

		@JavascriptInterface
		public String GetProperty(String name)
		{
			String value = null;
			if (!paused && hasPlugin())
				if (name.length() > 9 && name.substring(0, 9).equals("Bluetooth"))
				{
					value = handleBluetoothGet(name);
				}
				else
				{
					value = plugin.getProperty(name);
				}

			// Scripts always receive a string, never null: "" stands for paused, no plugin or no
			// value.
			return (value != null ? value : "");
		}

		@JavascriptInterface
		public String EnumProperty(String op, String name)
		{
			String value = null;
			if (!paused && hasPlugin())
			{
				value = plugin.enumProperty(op, name);
			}
			
			return (value != null ? value : "");
		}

		@JavascriptInterface
		public int Invoke(String command)
		{
			// Returns 1 without calling the plugin when paused or when no plugin is available.
			if (paused || !hasPlugin()) 
				return 1;

			return plugin.invoke(command);
		}

		@JavascriptInterface
		public void Application(String action, String status, String response)
		{
			String url = "iid://" + action;
			if (status != null)
				url += "?status=" + status;
			else
				url += "?status=";
			
			if (response != null)
				url += "&response=" + response;
			else
				url += "&response=";
			
			handleAction(url);
		}

		/**
		 * Filters plugin property writes. Only "InvokeThread", matched ignoring case, is refused,
		 * because Invoke always runs on the caller's thread.
		 */
		public boolean isAllowed(String name)
		{
			boolean allowed = true;
			if (name.compareToIgnoreCase("InvokeThread") == 0) 
			{
				debugLog("Invoke in separate thread not supported, so plugin parameter 'InvokeThread' ignored.");
				allowed = false;
			}
			return allowed;
		}
	}

	private class AppWebClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Returning true cancels the WebView load. handleAction returns false only for file
			// URLs, so only those are loaded in the view itself.
			boolean handled = false;
			String url = request.getUrl().toString();
			if (handleAction(url))
			{
				handled = true;
				debugLog("Original url ignored");
			}
			
			return handled;
		}
	}

	private class ConfigurationInfo
	{
		/**
		 * Field initializers run before this body, so each lookup falls back to 0, null or false.
		 * config is still null while this runs, so debugLog prints nothing from these lookups.
		 */
		public ConfigurationInfo()
		{
			modeTrace = getConfigurationNumber("TraceMode", modeTrace);
			modeConnector = getConfigurationNumber("ConnectorMode", modeConnector);
			siteUrl = getConfigurationString("SiteLocation", siteUrl);
			delayClose = getConfigurationNumber("DelayClose", delayClose);
			useDeviceID = getConfigurationBoolean("DeviceID", useDeviceID);
		}

		/**
		 * Bit mask tested against the TRACE_ constants.
		 */
		public int modeTrace = 0;
		/**
		 * Passed to Connector. A value of 0 means no connector is created, and bits 2 or 4 select
		 * open-on-start behaviour.
		 */
		public int modeConnector = 0;
		public String siteUrl = null;
		/**
		 * Milliseconds to wait before closing components after pause or stop. A value of 0 or less
		 * closes them immediately.
		 */
		public int delayClose = 0;
		public boolean useDeviceID = false;

		private ApplicationInfo _applicationInfo = null;

		/**
		 * Caches the application info after the first successful lookup. A failed lookup returns
		 * null and is retried on the next call.
		 */
		private ApplicationInfo getAppInfo()
		{
			try
			{
				if (_applicationInfo == null)
				{
					_applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				}
			}
			catch (Exception e)
			{
				debugLog("Get configuration exception");
			}

			return _applicationInfo;
		}

		private String getConfigurationString(String name, String defaultValue)
		{
			getAppInfo();
			String value = defaultValue;
			try
			{
				ApplicationInfo appInfo = getAppInfo();
				if (appInfo == null)
					return value;

				// A key that is missing from the meta-data yields null. An empty string is treated
				// as null as well.
				value = (String) appInfo.metaData.get(name);
				if (value != null && value.isEmpty())
					value = null;
			}
			catch (Exception e)
			{
				debugLog("Parse configuration exception (" + name + ")");
			}

			return value;
		}

		private int getConfigurationNumber(String name, int defaultValue)
		{
			getAppInfo();
			int value = defaultValue;
			try
			{
				ApplicationInfo appInfo = getAppInfo();
				// A missing key unboxes null and throws, and a value of another type fails the
				// cast. Either way the catch keeps the default.
				if (appInfo != null)
					value = (int) appInfo.metaData.get(name);
			}
			catch (Exception e)
			{
				debugLog("Parse configuration exception (" + name + ")");
			}

			return value;
		}

		private boolean getConfigurationBoolean(String name, boolean defaultValue)
		{
			getAppInfo();
			boolean value = defaultValue;
			try
			{
				ApplicationInfo appInfo = getAppInfo();
				if (appInfo != null)
					value = (boolean) appInfo.metaData.get(name);
			}
			catch (Exception e)
			{
				debugLog("Parse configuration exception (" + name + ")");
			}

			return value;
		}
	}

	// Log trace mask
	private final static int TRACE_APP = 0x0001;
	private final static int TRACE_CONNECTOR = 0x0002;
	private final static int TRACE_PLUGIN = 0x0004;

	/**
	 * Built once in onCreate. debugLog reads it, so nothing is logged before it is set.
	 */
	private ConfigurationInfo config = null;

	// Components
	private Plugin plugin = null;
	private WebView webview = null;
	/**
	 * Query parameters of the launching intent's data URI, read once in onCreate.
	 */
	private String redirect = null;
	private String starttoken = null;
	private String moreData = null;
	private Connector connector = null;
	/**
	 * While true, bridge calls return early. It is set during open, during close and while a
	 * delayed close is pending.
	 */
	private boolean paused = false;
	/**
	 * Re-entrancy guard for componentsAction, set and cleared only inside synchronized methods.
	 */
	private boolean progress = false;

	// Background thread for delayed close
	private ScheduledExecutorService executor = null;

	/**
	 * Generation counter raised on every open. A delayed close task runs only if no open happened
	 * after it was scheduled.
	 */
	private int countOpen = 0;
	/**
	 * True when the stored version string differed at onStart. It makes getAssetFile overwrite
	 * earlier copies.
	 */
	private boolean updated = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		config = new ConfigurationInfo();

		// Get webview component
		webview = (WebView) findViewById(R.id.webview);

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
		settings.setDomStorageEnabled(true);
		// Pages are loaded from file URLs in the app data directory, so file pages need these
		// access settings.
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(true);

		// Start arguments and traces are handled before clients are attached. The first page load
		// happens later, when components open in onStart or onResume.
		parseStartArguments();
		traceLocalAddress();

		webview.setWebViewClient(new AppWebClient());
		webview.setWebChromeClient(new WebChromeClient());
		webview.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Without keep-open mode, components follow resume/pause. The connector's onResume comes
		// after opening so that a connector created here also receives it.
		if (!keepComponentsOpen())
		{
			componentsAction(true);
		}

		if (connector != null)
			connector.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The connector is told about the pause before it may be stopped by the close below.
		if (connector != null)
			connector.onPause();

		if (!keepComponentsOpen())
		{
			componentsAction(false);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs before components open, so asset copies made during this start see the updated
		// flag.
		getUpdated();

		if (config.delayClose > 0)
		{
			// Must exist before any close, because delayedClose schedules on it.
			executor = Executors.newSingleThreadScheduledExecutor();
		}

		if (keepComponentsOpen())
		{
			componentsAction(true);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (keepComponentsOpen())
		{
			componentsAction(false);
		}

		// shutdown() by default still runs already scheduled delayed tasks, so a delayed close
		// queued at pause still fires after stop.
		if (executor != null)
		{
			executor.shutdown();
			executor = null;
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (connector != null)
			connector.onNewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Forwards only the request code and grant results, and does not call the superclass.
		if (connector != null)
			connector.onRequestPermissionsResult(requestCode, grantResults);
	}

	private boolean keepComponentsOpen()
	{
		// Keep-open mode applies only with no close delay and with ConnectorMode bit 2 or 4 set.
		// For example, mode 2 gives true and mode 1 gives false. In that mode, components follow
		// start/stop instead of resume/pause.
		return 0 == config.delayClose && (config.modeConnector & 6) != 0;
	}

	private void componentsAction(boolean open)
	{
		// If another open or close is in progress, this request is dropped, not queued.
		if (componentsIgnoreAction())
		{
			if (open)
			{
				debugLog("Open components ignored");
			}
			else
			{
				debugLog("Close components ignored");
			}
		}
		else
		{
			if (open)
			{
				componentsOpen();
			}
			else
			{
				componentsClose(false);
			}

			componentsActionDone();
		}
	}

	private synchronized boolean componentsIgnoreAction()
	{
		boolean ignore = progress;
		if (!ignore)
			progress = true;
		return ignore;
	}

	private synchronized void componentsActionDone()
	{
		progress = false;
	}

	private synchronized void componentsOpen()
	{
		debugLog("Open components begin");
		try
		{
			// Raised before anything else, so any delayed close task scheduled earlier sees a
			// different count and does nothing.
			++countOpen;
			if (connector == null)
			{
				if (hasPlugin())
				{
					// Bridge calls are blocked while the connector starts and the start page is
					// built. Exceptions skip the reset, and paused then stays true.
					paused = true;
					debugLog("Start connector");
					connectorStart(config.modeConnector, (config.modeTrace & TRACE_CONNECTOR) != 0);

					debugLog("Load start site");
					handleAction("iid://start");
					paused = false;
				}
				else
				{
					// Without a plugin, the view shows empty.html.
					loadURL(getSite("empty", null));
				}
			}
			else
			{
				// The connector survived a delayed close that has not fired yet, so only the pause
				// is lifted.
				paused = false;
			}
		}
		catch (Exception e)
		{
			debugLog("Open components exception");
		}

		debugLog("Open components done");
	}

	private synchronized void componentsClose(boolean force)
	{
		// force is true only from the delayed task. Otherwise, with a delay configured, the close
		// is scheduled and returns here without acting.
		if (force || !delayedClose())
		{
			debugLog("Close components begin");
			try
			{
				paused = true;
				debugLog("Stop connector");
				connectorStop();
				// Releasing and clearing the plugin makes the next hasPlugin call load it again.
				if (plugin != null)
				{
					debugLog("Release plugin");
					plugin.release();
					plugin = null;
				}
			}
			catch (Exception e)
			{
				debugLog("Close components exception");
			}

			debugLog("Close components done");
		}
	}

	private void connectorStart(int mode, boolean enableTrace)
	{
		// Does nothing for mode 0 or when a connector already exists, so repeated opens never
		// create a second one.
		if (connector != null || mode == 0)
			return;

		connector = new Connector(this, mode, enableTrace);
		connector.start();
	}

	private void connectorStop()
	{
		if (connector == null)
			return;

		connector.stop();
		connector = null;
	}

	// delayed close components will survive in case app is switched on lower layer
	private boolean delayedClose()
	{
		if (config.delayClose <= 0)
			return false;

		// executor not started
		if (executor == null)
			return false;

		// Components stay alive but paused until the task runs. For example, with DelayClose 5000
		// and countOpen 3, the task closes after 5 s only if countOpen is still 3.
		paused = true;
		executor.schedule(createDelayedCloseTask(countOpen), config.delayClose, TimeUnit.MILLISECONDS);
		return true;
	}

	private Runnable createDelayedCloseTask(final int startedCount)
	{
		return new Runnable()
		{
			public void run()
			{
				// Runs on the executor thread. componentsClose is synchronized with the UI-thread
				// open and close paths.
				if (startedCount == countOpen)
					componentsClose(true);
			}
		};
	}

	private void parseStartArguments()
	{
		Uri uri = getIntent().getData();
		if (uri == null)
			return;

		try
		{
			redirect = uri.getQueryParameter("redirect");
			// Any parse failure clears both values, so a half-read pair never remains.
			starttoken = uri.getQueryParameter("autostarttoken");
		}
		catch (Exception e)
		{
			redirect = null;
			starttoken = null;
		}

		if (redirect != null)
		{
			debugLog(String.format("Redirect '%s'", redirect));
		}
		if (starttoken != null)
		{
			debugLog(String.format("Auto start token '%s'", starttoken));
		}
	}

	private String getDeviceID()
	{
		String deviceID = "";
		try {
			// Returns "" unless DeviceID is enabled and the lookup succeeds.
			if (config.useDeviceID)
				deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch(Exception e) {
			debugLog("Device ID missing");
		}
		
		return deviceID;
	}

	private void getUpdated()
	{
		try
		{
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("Version", Context.MODE_PRIVATE);
			String knownVersion = (prefs != null ? prefs.getString("LastKnownVersion", "") : "");
			// The stored value is rewritten whenever it differs from this constant, so updated is
			// true only on the first start after the constant changes.
			String actualVersion = String.valueOf(70003110);
			if (!knownVersion.equals(actualVersion))
			{
				updated = true;

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("LastKnownVersion", actualVersion);
				editor.commit();
			}
		}
		catch (Exception e)
		{
		}
	}

	private String getPathData()
	{
		ApplicationInfo app = getApplicationInfo();
		return app.dataDir;
	}

	private String getPathGUI()
	{
		return getPathData() + File.separator + "web" + File.separator;
	}

	private String getPathSite(String site)
	{
		// The query part is split off so only the page name is used to locate the file, and it is
		// appended again at the end. For example "index.html?a=1" gives site "index.html" and
		// option "?a=1".
		String option = null;
		int nOption = site.indexOf('?');
		if (nOption != -1)
		{
			option = site.substring(nOption);
			site = site.substring(0, nOption);
		}

		String url = null;
		// A configured SiteLocation takes priority over packaged pages, and the page name is
		// appended to it directly.
		if (config.siteUrl != null)
		{
			url = config.siteUrl + site;
		}
		else
		{
			// A single asset of that name is copied and used first. Otherwise the page is looked
			// up in the extracted web.zip tree.
			String file = getAssetFile(site, false);
			if (file.length() == 0)
			{
				String path = getPathGUI();
				try
				{
					// The extraction directory is named after the version code, so each installed
					// version gets its own extracted tree.
					int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					path += versionCode;
				}
				catch (Exception e)
				{
					path += "00000000";
				}

				if (extractAssetGUI(path))
				{
					url = path + File.separator + site;
				}
			}
			else
			{
				url = file;
			}
		}

		if (option != null)
			url += option;

		return url;
	}

	private String getSite(String site, String args)
	{
		// Defaults to index, adds .html when missing, then appends the query. For example (null,
		// "x=1") gives "index.html?x=1" and ("empty", null) gives "empty.html".
		if (site == null || site.length() == 0)
			site = "index";
		if (!site.contains(".html"))
			site += ".html";
		if (args != null && args.length() > 0)
			site += "?" + args;
		return site;
	}

	private String getAssetFile(String name, boolean force)
	{
		String file = "";
		// Returns "" when the asset does not exist, which getPathSite uses to fall back to
		// web.zip.
		byte[] content = getAssetContent(name);
		if (content != null)
		{
			File path = new File(getPathData(), name);
			try
			{
				String absolutePath = path.getAbsolutePath();
				// An existing copy is replaced only when forced or after a version change.
				// Otherwise the earlier copy is reused as is.
				if ((force || updated) && path.exists())
				{
					if (!path.delete())
					{
						debugLog(String.format("Unable to delete '%s'", path));
					}
				}
				if (!path.exists() && path.createNewFile())
				{
					OutputStream fos = new FileOutputStream(absolutePath);
					fos.write(content);
					fos.close();
				}
				// The path is returned even when the write was skipped because the file already
				// existed.
				file = absolutePath;
			}
			catch (Exception e)
			{
			}
		}
		return file;
	}

	private byte[] getAssetContent(String name)
	{
		byte[] content = null;
		try
		{
			// Reads the whole asset into memory. It returns null when the asset is missing or
			// unreadable.
			InputStream in = getResources().getAssets().open(name);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size = 0;
			while ((size = in.read(buffer, 0, 1024)) != -1)
			{
				bout.write(buffer, 0, size);
			}
			content = bout.toByteArray();
		}
		catch (Exception e)
		{
		}

		return content;
	}

	private boolean extractAssetGUI(String path)
	{
		boolean done = false;
		try
		{
			// Only local paths are extracted. A path containing "://" returns false.
			if (!path.contains("://"))
			{
				// Make sure that the directory path exists.
				File fileFolder = new File(path);
				// Extraction happens only when the version directory is newly created. An existing
				// directory is taken as already extracted and reported as done.
				if (!fileFolder.exists() && fileFolder.mkdirs())
				{
					ZipInputStream zin = new ZipInputStream(getAssets().open("web.zip"));
					ZipEntry ze = null;
					while ((ze = zin.getNextEntry()) != null)
					{
						// Create the directory path if it does not exist yet.
						String filePath = path + File.separator + ze.getName();
						File fileName = new File(filePath);
						if (fileName.exists() && !fileName.delete())
						{
							debugLog(String.format("Unable to delete '%s'", fileName));
						}

						if (!ze.isDirectory())
						{
							// Parent directories are created for each file entry, since an archive
							// may list files before their folders.
							String folderPath = filePath.substring(0, filePath.lastIndexOf(File.separator));
							fileFolder = new File(folderPath);
							if (!fileFolder.exists())
							{
								debugLog(String.format("Create directory '%s'", folderPath));
								if (!fileFolder.mkdirs())
								{
									debugLog(String.format("Unable to create '%s'", fileFolder));
								}
							}

							debugLog(String.format("Create file '%s'", fileName));
							FileOutputStream fout = new FileOutputStream(filePath);
							BufferedOutputStream bufout = new BufferedOutputStream(fout, 2048);
							int size = 0;
							byte[] buffer = new byte[2048];
							while ((size = zin.read(buffer, 0, 2048)) != -1)
							{
								bufout.write(buffer, 0, size);
							}
							bufout.flush();
							bufout.close();
						}
						else
						{
							debugLog(String.format("Create directory '%s'", fileName));
							if (!fileName.mkdirs())
							{
								debugLog(String.format("Unable to create '%s'", fileName));
							}
						}
						zin.closeEntry();
					}
					zin.close();
				}
				done = true;
			}
		}
		catch (Exception e)
		{
		}

		return done;
	}

	private void traceLocalAddress()
	{
		try
		{
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements())
			{
				Enumeration<InetAddress> enAddr = en.nextElement().getInetAddresses();
				while (enAddr.hasMoreElements())
				{
					InetAddress inetAddress = enAddr.nextElement();
					// Only non-loopback addresses are logged. This is used only for tracing.
					if (!inetAddress.isLoopbackAddress())
						debugLog("Local address " + inetAddress.getHostAddress());
				}
			}
		}
		catch (Exception e)
		{
			debugLog("Local address exception");
		}
	}

	private String urlDecode(String url)
	{
		String value = url;
		try
		{
			// Returns the input unchanged if decoding fails. URLDecoder also turns '+' into a
			// space.
			value = URLDecoder.decode(url, "UTF-8");
		}
		catch (Exception e)
		{
			debugLog("URL decoder exception");
		}

		return value;
	}

	private String urlEncode(String url)
	{
		String value = url;
		try
		{
			value = URLEncoder.encode(url, "UTF-8");
		}
		catch (Exception e)
		{
			debugLog("URL encoder exception");
		}

		return value;
	}

	private class UrlInfo
	{
		String scheme;
		String action;
		String parameters;

		public UrlInfo(String url)
		{
			scheme = getStringPart(url, 0, '?');
			if (scheme != null)
			{
				int n = scheme.indexOf("://");
				if (n == -1)
				{
					scheme = "";
				}
				else
				{
					action = scheme.substring(n + 3, scheme.length());
					scheme = scheme.substring(0, n);

					// Only the text between the first and second '?' becomes the parameter string.
					parameters = getStringPart(url, 1, '?');
				}
			}
		}

		public boolean hasScheme(String value)
		{
			return scheme != null && scheme.compareTo(value) == 0;
		}

		public boolean hasAction(String value)
		{
			return action != null && action.compareTo(value) == 0;
		}

		/**
		 * Matches names ignoring case and returns the first match. Values are returned raw, still
		 * URL encoded. A missing name or an empty value yields null.
		 */
		public String getParameter(String name)
		{
			int n = 0;
			String value = parameters;
			while (true)
			{
				// getStringPart returns "" once the fields run out, which ends the scan.
				String parameter = getStringPart(value, n++, '&');
				// last parameter
				if (parameter.length() == 0)
					return null;

				String nameFound = getStringPart(parameter, 0, '=');
				if (nameFound.compareToIgnoreCase(name) != 0)
					continue;

				value = getStringPart(parameter, 1, '=');
				if (value == null || value.length() != 0)
					break;

				value = null;
				break;
			}

			return value;
		}

		/**
		 * Returns field n, counting from 0, of value split on c, or "" when there are fewer fields
		 * or value is null. For example ("a&b&c", 1, '&') gives "b", and ("a&b&c", 5, '&') gives
		 * "".
		 */
		public String getStringPart(String value, int n, char c)
		{
			if (value != null)
			{
				while (n > 0 && value.length() > 0)
				{
					int idx = value.indexOf(c);
					if (idx == -1)
					{
						value = "";
					}
					else
					{
						value = value.substring(idx + 1);
					}

					--n;
				}

				// Extract NN substring.
				if (value.length() > 0)
				{
					int idx = value.indexOf(c);
					value = value.substring(0, idx != -1 ? idx : value.length());
				}
			}
			else
			{
				value = "";
			}

			return value;
		}
	}

	private void actionApplication(UrlInfo info)
	{
		String packageName = info.getParameter("package");
		String packageType = info.getParameter("schema");
		String packageData = info.getParameter("data");

		loadApplication(packageName, packageType, packageData);
	}

	private void actionClipboard(String data)
	{
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The same text is used as the clip label and as its content.
		ClipData clip = ClipData.newPlainText(data, data);
		clipboard.setPrimaryClip(clip);
	}

	private void actionExit()
	{
		// Finishes this activity and every activity below it in the same task.
		finishAffinity();
	}

	private String actionMore()
	{
		// Hands out the stored tail once. A second call returns null, so no page is loaded.
		String data = moreData;
		moreData = null;
		return data;
	}

	private void actionOpen(String url)
	{
		// The literal text "null", ignoring case, is treated like a missing URL.
		if (url == null || url.compareToIgnoreCase("null") == 0)
		{
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private String actionStart(boolean reset)
	{
		// When a reload is requested and a redirect was given, the redirect is opened and the app
		// exits. Returning null prevents a page load.
		if (reset && redirect != null)
		{
			try
			{
				debugLog(String.format("Redirect: %s", redirect));
				actionOpen(redirect);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			actionExit();
			return null;
		}	

		String query = "";
		// The redirect is encoded, but the token is passed as received.
		if (redirect != null)
			query = "redirect=" + urlEncode(redirect);

		if (starttoken != null)
		{
			if (query.length() > 0)
				query += "&";

			query += "autostarttoken=" + starttoken;
		}

		// Without either known argument, the launching URI's whole raw query is passed on to the
		// start page.
		if (redirect == null && starttoken == null)
		{
			Uri uri = getIntent().getData();
			if (uri != null && uri.getQuery() != null)
				query = uri.getQuery();
		}

		return query;
	}

	private void handleActionInternal(String schemeAction)
	{
		UrlInfo info = new UrlInfo(schemeAction);
		try
		{
			// Only more, reload and start set a query. Other actions never load a page afterwards.
			String query = null;
			if (info.hasAction("application"))
				actionApplication(info);
			else if (info.hasAction("clipboard"))
			{
				// The clipboard text comes from "text", or from "status" when "text" is absent.
				// The status form is what the bridge's Application call produces.
				String text = info.getParameter("text");
				if (text == null)
				{
					text = info.getParameter("status");
					if (text != null)
						actionClipboard(urlDecode(text));
				}
				else
					actionClipboard(urlDecode(text));
			}
			else if (info.hasAction("exit"))
				actionExit();
			else if (info.hasAction("more"))
				query = actionMore();
			else if (info.hasAction("reload"))
				query = actionStart(true);
			else if (info.hasAction("start"))
				query = actionStart(false);
			else if (info.hasAction("open"))
				actionOpen(urlDecode(info.getParameter("status")));

			String next = info.getParameter("next");
			if ((next == null || next.compareToIgnoreCase("none") != 0) && query != null)
				loadURL(getSite(next, query));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean handleAction(String url)
	{
		boolean handled = true;
		debugLog(String.format("Handle url '%s'", url));
		UrlInfo info = new UrlInfo(url);
		// Returns true for every URL except file URLs, including URLs whose external launch
		// failed.
		if (info.hasScheme("iid"))
			handleActionInternal(url);
		else if (!info.hasScheme("file"))
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
			handled = false;
		return handled;
	}

	private String handleBluetoothGet(String name)
	{
		String data = null;
		if (connector != null)
		{
			// Bluetooth names are served only while a connector exists and offers a monitor.
			// Otherwise they read as null.
			Monitor bluetoothMonitor = connector.getBluetoothMonitor();
			if (bluetoothMonitor != null)
			{
				data = bluetoothMonitor.bluetoothActionGet(name);
			}
		}

		return data;
	}

	private void handleBluetoothSet(String name, String value)
	{
		if (connector != null)
		{
			Monitor bluetoothMonitor = connector.getBluetoothMonitor();
			if (bluetoothMonitor != null)
			{
				bluetoothMonitor.bluetoothActionSet(name, value);
			}
		}
	}

	private void loadURL(String page)
	{
		try
		{
			if (page.length() > 2048)
			{
				moreData = page.substring(2048);
				page = page.substring(0, 2048) + "...";
			}

			String url = getPathSite(page);
			if (!url.contains("://"))
				url = "file://" + url;

			debugLog(String.format("Open url '%s'", url));
			webview.loadUrl(url);
		}
		catch (Exception e)
		{
			debugLog("Exception open url");
			e.printStackTrace();
		}
	}

	private void loadApplication(String packageName, String packageType, String packageData)
	{
		if (packageName == null)
			return;

		try
		{
			PackageManager manager = this.getPackageManager();
			Intent intent = manager.getLaunchIntentForPackage(packageName);
			// setType clears any data, and setDataAndType then sets both, so with data present the
			// type is applied together with it.
			if (packageType != null)
				intent.setType(packageType);

			if (packageData != null)
				intent.setDataAndType(Uri.parse(packageData), packageType);

			// A package with no launch intent gives a null intent. The exception that follows is
			// caught and logged.
			startActivity(intent);
		}
		catch (Exception e)
		{
			debugLog("Exception open application");
			e.printStackTrace();
		}
	}

	private synchronized boolean hasPlugin()
	{
		if (plugin == null)
		{
			// The config asset is copied into the data directory. netid_usr.conf is only passed as
			// a path for the plugin to use.
			String settings = getAssetFile("netid.conf", false);
			String persistent = new File(getPathData(), "netid_usr.conf").toString();
			String deviceID = getDeviceID();
			boolean enableTrace = (config.modeTrace & TRACE_PLUGIN) != 0;

			// Build Plugin.
			plugin = new Plugin();

			// A load result of 0 leaves the plugin null, so the load is tried again on every later
			// call.
			if (plugin.load(deviceID, settings, persistent, enableTrace) == 0)
			{
				plugin = null;
				debugLog("Plugin not available");
			}
			else
			{
				debugLog("Plugin " + plugin.getProperty("Version"));
			}
		}

		return (plugin != null);
	}

	private void debugLog(String text)
	{
		// Logs only when the TraceMode meta-data has the TRACE_APP bit set.
		if (config != null && (config.modeTrace & TRACE_APP) != 0)
			Log.d("App", text);
	}
}
