/*
 * Turns the phone into a remote control for a set-top box reached over HTTP on the local network.
 * Settings are read from the default shared preferences in onStart, which builds REMOTE_URL and
 * the address prefix that every request uses. When the box is not yet marked detected, a
 * background subnet scan and a check of the configured URL run, and each posts its result back to
 * the UI thread through the WebView. Key presses come from the WebView (a page served by the box,
 * or a bundled image map whose links are intercepted) or from native buttons. Each press becomes a
 * GET sent by getPage on a new thread, and the last response body is kept in debugInfo, which can
 * be zipped with the current settings and shared.
 */
package jw.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.util.CharArrayBuffer;

public class RemoteActivity extends Activity {
	/**
	 * Image map laid over the bundled remote picture. Each hotspot links to a relative
	 * remotecontrol path with a command code, resolved against the base URL passed in showE2. The
	 * WebViewClient intercepts these links, so a click sends the command in the background instead
	 * of leaving the picture.
	 */
	private static final String remoteHtml =
		"<html>\n" +
		"<head>\n" +
		"<title>Remote Control</title>\n" +
		"</head>\n" +
		"<body id=\"mainbody\" style=\"background-color: #FFFFFF;\">\n" +
		"<map name=\"remotecontrol\">\n" +
		"<area shape=\"circle\" coords=\"129, 54, 10\" href=\"/web/remotecontrol?command=116\" alt=\"Power\">\n" +
		"<area shape=\"circle\" coords=\"63, 123, 10\" href=\"/web/remotecontrol?command=2\" alt=\"1\">\n" +
		"<area shape=\"circle\" coords=\"109, 123, 10\" href=\"/web/remotecontrol?command=3\" alt=\"2\">\n" +
		"<area shape=\"circle\" coords=\"153, 123, 10\" href=\"/web/remotecontrol?command=4\" alt=\"3\">\n" +
		"<area shape=\"circle\" coords=\"63, 148, 10\" href=\"/web/remotecontrol?command=5\" alt=\"4\">\n" +
		"<area shape=\"circle\" coords=\"109, 148, 10\" href=\"/web/remotecontrol?command=6\" alt=\"5\">\n" +
		"<area shape=\"circle\" coords=\"153, 148, 10\" href=\"/web/remotecontrol?command=7\" alt=\"6\">\n" +
		"<area shape=\"circle\" coords=\"63, 173, 10\" href=\"/web/remotecontrol?command=8\" alt=\"7\">\n" +
		"<area shape=\"circle\" coords=\"109, 173, 10\" href=\"/web/remotecontrol?command=9\" alt=\"8\">\n" +
		"<area shape=\"circle\" coords=\"153, 173, 10\" href=\"/web/remotecontrol?command=10\" alt=\"9\">\n" +
		"<area shape=\"circle\" coords=\"63, 197, 10\" href=\"/web/remotecontrol?command=412\" alt=\"previous\">\n" +
		"<area shape=\"circle\" coords=\"109, 197, 10\" href=\"/web/remotecontrol?command=11\" alt=\"0\">\n" +
		"<area shape=\"circle\" coords=\"153, 197, 10\" href=\"/web/remotecontrol?command=407\" alt=\"next\">\n" +
		"<area shape=\"circle\" coords=\"54, 243, 15\" href=\"/web/remotecontrol?command=115\" alt=\"volume up\">\n" +
		"<area shape=\"circle\" coords=\"107, 233, 10\" href=\"/web/remotecontrol?command=113\" alt=\"mute\">\n" +
		"<area shape=\"circle\" coords=\"159, 243, 15\" href=\"/web/remotecontrol?command=402\" alt=\"bouquet up\">\n" +
		"<area shape=\"circle\" coords=\"66, 274, 15\" href=\"/web/remotecontrol?command=114\" alt=\"volume down\">\n" +
		"<area shape=\"circle\" coords=\"107, 258, 10\" href=\"/web/remotecontrol?command=174\" alt=\"lame\">\n" +
		"<area shape=\"circle\" coords=\"147, 274, 15\" href=\"/web/remotecontrol?command=403\" alt=\"bouquet down\">\n" +
		"<area shape=\"circle\" coords=\"48, 306, 10\" href=\"/web/remotecontrol?command=358\" alt=\"info\">\n" +
		"<area shape=\"circle\" coords=\"106, 310, 15\" href=\"/web/remotecontrol?command=103\" alt=\"up\">\n" +
		"<area shape=\"circle\" coords=\"167, 306, 10\" href=\"/web/remotecontrol?command=139\" alt=\"dream\">\n" +
		"<area shape=\"circle\" coords=\"70, 343, 15\" href=\"/web/remotecontrol?command=105\" alt=\"left\">\n" +
		"<area shape=\"circle\" coords=\"108, 340, 15\" href=\"/web/remotecontrol?command=352\" alt=\"OK\">\n" +
		"<area shape=\"circle\" coords=\"146, 343, 15\" href=\"/web/remotecontrol?command=106\" alt=\"right\">\n" +
		"<area shape=\"circle\" coords=\"53, 381, 10\" href=\"/web/remotecontrol?command=392\" alt=\"audio\">\n" +
		"<area shape=\"circle\" coords=\"106, 374, 15\" href=\"/web/remotecontrol?command=108\" alt=\"down\">\n" +
		"<area shape=\"circle\" coords=\"162, 381, 10\" href=\"/web/remotecontrol?command=393\" alt=\"video\">\n" +
		"<area shape=\"circle\" coords=\"56, 421, 10\" href=\"/web/remotecontrol?command=398\" alt=\"red\">\n" +
		"<area shape=\"circle\" coords=\"90, 422, 10\" href=\"/web/remotecontrol?command=399\" alt=\"green\">\n" +
		"<area shape=\"circle\" coords=\"123, 422, 10\" href=\"/web/remotecontrol?command=400\" alt=\"yellow\">\n" +
		"<area shape=\"circle\" coords=\"158, 421, 10\" href=\"/web/remotecontrol?command=401\" alt=\"blue\">\n" +
		"<area shape=\"circle\" coords=\"61, 460, 10\" href=\"/web/remotecontrol?command=377\" alt=\"tv\">\n" +
		"<area shape=\"circle\" coords=\"90, 461, 10\" href=\"/web/remotecontrol?command=385\" alt=\"radio\">\n" +
		"<area shape=\"circle\" coords=\"123, 461, 10\" href=\"/web/remotecontrol?command=388\" alt=\"text\">\n" +
		"<area shape=\"circle\" coords=\"153, 460, 10\" href=\"/web/remotecontrol?command=138\" alt=\"help\">\n" +
		"</map>\n" +
		"<img src=\"file:///android_asset/rc.jpg\" height=\"607\" width=\"220\" border=\"0\" alt=\"Remote Control\" usemap=\"#remotecontrol\">\n" +
		"</body>\n" +
		"</html>";

	WebView mWebView = null;
	ScrollView mScrollView = null;

	/**
	 * The web-style remote loads this page and verifyUrl checks it. It is rebuilt from preferences
	 * in each onStart and set by autodetect when a version-1 box answers. It is also the base URL
	 * of the message pages, whose Retry link ends in /__re_try under it.
	 */
	String REMOTE_URL = "http://192.168.0.7/showRemoteControl";
	/**
	 * Host that getUrlAddressPrefix combines with the scheme, optional credentials and port.
	 */
	String ADDRESS = "192.168.0.7";
	int widthDpi = 1;

	/**
	 * True shows the WebView remote and false the native buttons in the ScrollView. It is set from
	 * the defaultRemoteStyle preference and toggled from the menu or the switch button.
	 */
	boolean webRemoteStyle = true;
	/**
	 * These two flags mirror the current visibility, so the show and hide helpers only touch the
	 * views when the state changes.
	 */
	boolean webViewVisible = true;
	boolean progressVisible = false;
	boolean haveDebugInfo = false;
	/**
	 * Keeps a second subnet scan from starting while one runs. While it is true, error pages leave
	 * the progress bar visible.
	 */
	boolean autodetecting = false;

	private boolean useHTTPS = false;
	private boolean useAuth = false;
	private boolean overrideUrl = false;
	private boolean autodetectionEnabled = true;
	private boolean detected = false;
	/**
	 * Holds 1, 2 or 3, parsed from the stored version string in restorePreferences. It picks the
	 * URL layout in getCommandUrl, getDefaultUrlFromAddress and showE2.
	 */
	private int enigmaVersion = 1;
	private String portNo = "";
	private String username = "";
	private String password = "";
	private String dreamboxModel = "";
	private String defaultRemoteStyle = "";

	/**
	 * Body of the most recent getPage call, whether from a command, a probe or the URL check, or
	 * null when that call failed. It is written from background threads and packed into the debug
	 * zip.
	 */
	String debugInfo = null;

	AdView adView = null;
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Fallback version code used when the package lookup fails; restorePreferences never stores
	 * it.
	 */
	private static final int DEFAULT_VERSION_CODE = 10000;
	private static final String PREF_KEY_VERSION = "version";
	private static final String PREF_KEY_DETECTED = "detected";
	private static final String PREF_KEY_ENIGMA_VERSION = "enigmaVersion";
	private static final String PREF_KEY_ADDRESS = "address";
	/**
	 * Applied to both the connect and the read in getPage, so one unresponsive host can take up to
	 * about ten seconds.
	 */
	private static final int TIMEOUT_MILLIS = 5000;

	/** Called when the activity is first created. */
	@SuppressLint({ "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		progressVisible = false;
		webViewVisible = true;

		WebView webview = (WebView)findViewById(R.id.webView);
		mWebView = webview;

		mScrollView = (ScrollView)findViewById(R.id.scrollView);

		WebSettings webSettings = webview.getSettings();
		// JavaScript and zoom are enabled for the pages the box serves itself.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Command links from either remote page are fetched with getPage on a new thread,
				// because network access is not allowed on the main thread. The WebView stays on
				// the current page.
				if (url.contains("remotecontrol?command=")) {
					new Thread(new Runnable() {
						public void run() {
							debugInfo = getPage(url);
						}
					}).start();
				}
				else if (url.contains("__re_try")) {
					// The Retry link of the message pages arrives here. The whole showRemote
					// choice is made again instead of reloading the failed URL.
					showRemote();
				}
				else {
					view.loadUrl(url);
				}
				// Returning true for every URL stops the WebView from handling the load itself;
				// other links are loaded explicitly above.
				return true;
			}

			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				// A null description becomes empty so the messages below can always append it.
				if (description == null) {
					description = "";
				}

				ConnectivityManager cm = (ConnectivityManager)getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = null;

				if (cm != null) {
					ni = cm.getActiveNetworkInfo();
				}

				if (ni != null) {
					int nwType = ni.getType();

					// Only the derived URL can trigger a scan, and only on Wi-Fi with
					// autodetection on. A custom URL never starts a scan; it only gets a message,
					// with the network type added when not on Wi-Fi.
					if (overrideUrl == false) {
						if (nwType == ConnectivityManager.TYPE_WIFI) {
							if (autodetectionEnabled) {
								showErrorMessage("Unable to connect to dreambox.<br>Attempting to autodetect.<br>Please wait or configure dreambox address manually.<br>Description: " + description);
								// The message is shown first. autodetect keeps the progress bar up
								// and replaces the page when it finishes.
								autodetect();
							}
							else {
								showErrorMessage("ERROR: " + description + "<br>Unable to connect to dreambox.<br>Autodetection is disabled.<br>Please check dreambox address in the settings.");
							}
						}
						else {
							showErrorMessage("ERROR: " + description + "<br>Please check dreambox address in the settings and the android network settings (WIFI).<br>Current network type: " + ni.getTypeName());
						}
					}
					else {
						if (nwType == ConnectivityManager.TYPE_WIFI) {
							showErrorMessage("ERROR: " + description + "<br>Unable to reach custom URL to dreambox configured in the settings.");
						}
						else {
							showErrorMessage("ERROR: " + description + "<br>Unable to reach custom URL to dreambox configured in the settings.<br>Please also check the android network settings (WIFI).<br>Current network type: " + ni.getTypeName());
						}
					}
				}
				else {

					// No active network: only the message is shown and no scan starts.
					showErrorMessage("ERROR: " + description + "<br>Unable to reach to dreambox.<br>Please check the android network settings (WIFI).<br>No network is currently available.");
				}
			}
		});

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		widthDpi = (int)(outMetrics.widthPixels / outMetrics.density);
		// setInitialScale takes a percentage, so half the pixel width is used; for example, a
		// 720-pixel-wide screen starts at 360 percent.
		int scale = width / 2;

		webview.setInitialScale(scale);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Preferences are read again on every start, so changes made in the settings activity take
		// effect on return.
		restorePreferences();
		// trustAllHosts fills the static socket factory that getPage applies to HTTPS connections;
		// it runs only when HTTPS is enabled.
		if (useHTTPS) {
			trustAllHosts();
		}

		// Until a box has answered once, startup probes it. With an active network, Wi-Fi and
		// autodetection on, the subnet scan starts. The configured URL is checked in parallel
		// whenever a network is active. Both report back later, and a success hides the progress
		// bar and marks the box detected.
		if (detected == false) {
			showProgress();

			ConnectivityManager cm = (ConnectivityManager)getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = null;

			if (cm != null) {
				ni = cm.getActiveNetworkInfo();
			}

			if (ni != null) {
				int nwType = ni.getType();
				if ((autodetectionEnabled == true) && (nwType == ConnectivityManager.TYPE_WIFI))
				{
					autodetect();
				}
				verifyUrl();
			}
		}

		// The remote is shown at once with the current URL. A later autodetect success calls
		// showRemote again with the address it found.
		showRemote();

		// The banner is created only once, because only onDestroy clears adView.
		if (adView == null) {
			startAdView();
		}
	}

	/**
	 * Web style with version 2 or 3 and no custom URL renders the bundled image map against the
	 * box address. Otherwise the WebView loads REMOTE_URL, which is the version-1 remote page or
	 * the custom URL. Native style only swaps in the button layout, whose handlers call sendCmd.
	 */
	private void showRemote()
	{
		if (webRemoteStyle) {
			showWebView();
			if ((enigmaVersion >= 2) && (overrideUrl == false)) {
				showE2();
			} else {
				mWebView.loadUrl(REMOTE_URL);
			}
		} else {
			showScrollView();
		}
	}

	private void showErrorMessage(String message) {
		// The message becomes an inline page with REMOTE_URL as its base and a Retry link ending
		// in /__re_try, which shouldOverrideUrlLoading turns into showRemote.
		String htmlMessage = "<html><body>" + message + "<br><a href=\"" + REMOTE_URL + "/__re_try\">Retry</a></body></html>";
		if (!autodetecting) {
			hideProgress();
		}
		showWebView();
		mWebView.loadDataWithBaseURL(REMOTE_URL, htmlMessage, "text/html", "UTF-8", null);
	}

	/**
	 * Builds the same page as showErrorMessage but leaves the progress bar as it is.
	 */
	private void showInfoMessage(String message) {
		String htmlMessage = "<html><body>" + message + "<br><a href=\"" + REMOTE_URL + "/__re_try\">Retry</a></body></html>";
		showWebView();
		mWebView.loadDataWithBaseURL(REMOTE_URL, htmlMessage, "text/html", "UTF-8", null);
	}

	private void showE2() {
		// The box prefix is the base URL, so the relative command links in the map resolve to the
		// configured host and port.
		String e2url = getUrlAddressPrefix(ADDRESS);

		String html = remoteHtml;

		// For version 3 every "web" substring becomes "api"; in this markup it occurs only in the
		// link paths, so /web/remotecontrol?command=116 becomes /api/remotecontrol?command=116.
		if (enigmaVersion == 3) html = html.replaceAll("web", "api");

		mWebView.loadDataWithBaseURL(e2url, html, "text/html", "UTF-8", null);
	}

	@Override
	public void onPause() {
		// The banner follows the activity lifecycle: paused here, resumed in onResume, and
		// destroyed and cleared in onDestroy.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if  (adView != null) {
		  adView.destroy();
		  adView = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_settings:
				// New settings are read when onStart runs again after the settings activity
				// closes.
				Intent intent = new Intent(this, RemotePreferenceActivity.class);
				startActivity(intent);
				break;
			case R.id.action_send_debug_info:
				sendDebugInfo();
				break;
			case R.id.action_refresh:
				showRemote();
				break;
			case R.id.action_change_remote:
				// The style toggle lasts only until the next onStart, where restorePreferences
				// resets it from the stored default.
				webRemoteStyle = !webRemoteStyle;
				showRemote();
				break;
			default:
				res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	/**
	 * Writes a zip named debuginfo.zip to the app's files. It holds config.txt, with the network
	 * state, connection settings and device data, and, when present, debuginfo.xml with the last
	 * response body. The zip is then offered through a share chooser.
	 */
	private void sendDebugInfo() {

		try {
			String filename = "debuginfo.zip";
			FileOutputStream fout = openFileOutput(filename, Context.MODE_WORLD_READABLE);
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fout));
			try {
				String ip = getIPv4Address();
				if (ip == null) {
					ip = "null";
				}
				String text = "IP address: ";
				text += ip;

				String nwTypeName = "n/a";

				ConnectivityManager cm = (ConnectivityManager)getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if (ni != null) {
						nwTypeName = ni.getTypeName();
					}
				}

				text += "\nNetwork type: " + nwTypeName;

				text += "\nurl: ";
				text += REMOTE_URL;

				text += "\naddress: ";
				text += ADDRESS;

				text += "\nportNo: ";
				text += portNo;

				text += "\nuseHTTPS: ";
				text += String.valueOf(useHTTPS);
				text += "\nuseAuth: ";
				text += String.valueOf(useAuth);

				text += "\noverrideUrl: ";
				text += String.valueOf(overrideUrl);
				text += "\nautodetectionEnabled: ";
				text += String.valueOf(autodetectionEnabled);
				text += "\ndetected: ";
				text += String.valueOf(detected);

				text += "\nenigmaVersion: ";
				text += String.valueOf(enigmaVersion);

				text += "\ndreamboxModel: ";
				text += dreamboxModel;
				text += "\ndefaultRemoteStyle: ";
				text += defaultRemoteStyle;
				text += "\ncurrentRemoteStyle: ";
				text += ((webRemoteStyle)?"web":"native");

				text += "\ndevice: ";
				text += android.os.Build.MANUFACTURER + ", " + android.os.Build.BRAND + ", " + android.os.Build.DEVICE + ", " + android.os.Build.MODEL;

				text += "\nandroid version: ";
				text += android.os.Build.VERSION.SDK_INT + ", " + android.os.Build.VERSION.RELEASE;

				ZipEntry entry = new ZipEntry("config.txt");
				zos.putNextEntry(entry);
				zos.write(text.getBytes());
				zos.closeEntry();

				// debugInfo is null when the last request failed; in that case only config.txt is
				// packed.
				if (debugInfo != null) {
					ZipEntry debugEntry = new ZipEntry("debuginfo.xml");
					zos.putNextEntry(debugEntry);
					zos.write(debugInfo.getBytes());
					zos.closeEntry();
				}
			} finally {
				// Closing the zip stream in finally also closes the file stream below it, so the
				// file is complete before it is shared.
				zos.close();
			}

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			File f = getFileStreamPath(filename);
			Uri zipUri = Uri.fromFile(f);
			PackageInfo pInfo;

			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			sharingIntent.setType("message/rfc822");
			sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"debug.reports@mail.example"});

			sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, zipUri);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Debug info Remote " + pInfo.versionName);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Additional info: ");
			startActivity(Intent.createChooser(sharingIntent,"Send debug info using"));
		}
		catch (Exception e) {
			// Any failure, including I/O and the package lookup, ends in this toast, and nothing
			// is shared.
			Toast.makeText(this, "Unable to send debug info: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void restorePreferences() {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		ADDRESS = prefs.getString(PREF_KEY_ADDRESS, "192.168.0.7");
		portNo = prefs.getString("portNo", "80");
		useHTTPS = prefs.getBoolean("useHTTPS", false);
		useAuth = prefs.getBoolean("useAuth", false);
		username = prefs.getString("username", "root");
		password = prefs.getString("password", "dreambox");
		autodetectionEnabled = prefs.getBoolean("autodetectionEnabled", true);

		overrideUrl = prefs.getBoolean("overrideUrl", false);
		String customUrl = prefs.getString("customUrl", "http://192.168.0.7/showRemoteControl");

		int version = prefs.getInt(PREF_KEY_VERSION, 0);
		detected = prefs.getBoolean(PREF_KEY_DETECTED, false);
		dreamboxModel = prefs.getString("dreamboxModel", "Default");
		String enigmaVersionString = prefs.getString(PREF_KEY_ENIGMA_VERSION, "Enigma1");
		// Version strings are matched by content. Anything containing "1" is version 1, otherwise
		// anything containing "Open" is 3, and the rest is 2, so "Enigma2" gives 2. Because of
		// this order, a string with both "1" and "Open" counts as 1.
		if (enigmaVersionString.contains("1")) {
			enigmaVersion = 1;
		} else if (enigmaVersionString.contains("Open")) {
			enigmaVersion = 3;
		} else {
			enigmaVersion = 2;
		}
		defaultRemoteStyle = prefs.getString("defaultRemoteStyle", "Dreambox web remote default");
		// Only the first letter decides. The default "Dreambox web remote default" starts with D
		// and selects the web remote; any other choice selects the native buttons.
		if (defaultRemoteStyle.startsWith("D")) {
			webRemoteStyle = true;
		} else {
			webRemoteStyle = false;
		}

		if (overrideUrl) {
			REMOTE_URL = customUrl;
		}
		else {
			REMOTE_URL = getDefaultUrlFromAddress(ADDRESS, enigmaVersion);
		}

		int currentVersionNumber = DEFAULT_VERSION_CODE;
		try {
			PackageInfo pInfo;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersionNumber = pInfo.versionCode;
		}
		catch (Exception e) {
		}

		// The stored version code is only raised, and never when the lookup fell back to
		// DEFAULT_VERSION_CODE. For example, stored 0 and installed 12 writes 12, and a later run
		// with 12 writes nothing.
		if ((version < currentVersionNumber) && (currentVersionNumber != DEFAULT_VERSION_CODE)) {
			version = currentVersionNumber;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PREF_KEY_VERSION, version);
			editor.commit();
		}

	}

	/**
	 * Records a box found by the scan in both preferences and fields, so the next onStart skips
	 * detection. Any version other than 2 is stored as "Enigma1", so the scan's two outcomes read
	 * back as 1 and 2.
	 */
	private void saveAddressPreference(String address, int enigmaVer) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_ADDRESS, address);
		editor.putBoolean(PREF_KEY_DETECTED, true);
		if (enigmaVer == 2) {
			editor.putString(PREF_KEY_ENIGMA_VERSION, "Enigma2");
		} else {
			editor.putString(PREF_KEY_ENIGMA_VERSION, "Enigma1");
		}
		editor.commit();

		detected = true;
		enigmaVersion = enigmaVer;
		ADDRESS = address;
	}

	/**
	 * Marks the configured URL as working, so the next onStart skips the startup probes.
	 */
	private void saveDetectedPreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_KEY_DETECTED, true);
		editor.commit();

		detected = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;

		// Back steps through the WebView's history first; only when there is nothing to go back to
		// does the default handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	protected void autodetect() {
		if (autodetecting == false) {
			autodetecting = true;
			final String ip = getIPv4Address();

			if (ip != null) {
				showProgress();
				// The prefix keeps everything up to and including the last dot, so the loop
				// appends only the last part.
				final String baseIp = ip.substring(0, ip.lastIndexOf('.') + 1);
				haveDebugInfo = true;
				final Activity activity = this;
				new Thread(new Runnable() {
					public void run() {
						// Probe every host of the local subnet
						for (int i = 2; i < 255; i++) {
							final String tmpIp = baseIp + i;
							final String url1 = getDefaultUrlFromAddress(tmpIp, 1);
							debugInfo = getPage(url1);
							if (debugInfo != null) {
								// UI work is posted to the WebView so that it runs on the main
								// thread. This branch sets REMOTE_URL because showRemote loads
								// that URL for version 1.
								mWebView.post(new Runnable() {
									public void run() {
										REMOTE_URL = url1;
										hideProgress();
										saveAddressPreference(tmpIp, 1);
										showRemote();

										autodetecting = false;

										Toast.makeText(activity, "Detected dreambox on IP address " + tmpIp, Toast.LENGTH_LONG).show();
									}
								});
								return;
							}

							// Try if E2
							final String url2 = getDefaultUrlFromAddress(tmpIp, 2);
							debugInfo = getPage(url2);
							if (debugInfo != null) {
								// The version-2 branch leaves REMOTE_URL alone, because showE2
								// builds its page from the ADDRESS that saveAddressPreference has
								// just set.
								mWebView.post(new Runnable() {
									public void run() {
										hideProgress();
										saveAddressPreference(tmpIp, 2);
										showRemote();

										autodetecting = false;

										Toast.makeText(activity, "Detected Enigma 2 based dreambox on IP address " + tmpIp, Toast.LENGTH_LONG).show();
									}
								});
								return;
							}
						}

						// Reached only when no host answered either probe. The guard is cleared so
						// that Retry or a later load error can start a new scan.
						mWebView.post(new Runnable() {
							public void run() {
								autodetecting = false;
								hideProgress();
								showErrorMessage("Failed to autodetect dreambox.<br>Please manually configure dreambox address in the settings.");
							}
						});
					}
				}).start();
			}
			else {
				// Without a usable local address no scan runs, and the guard is released at once.
				autodetecting = false;
			}
		}
	}

	protected void verifyUrl() {
		// Checks REMOTE_URL on a background thread. On success the progress bar is hidden and the
		// box is marked detected. On failure nothing happens, and the bar is left to the scan or
		// to an error page.
		haveDebugInfo = true;

		new Thread(new Runnable() {
			public void run() {
				debugInfo = getPage(REMOTE_URL);
				if (debugInfo != null) {
					mWebView.post(new Runnable() {
						public void run() {
							hideProgress();
							saveDetectedPreference();
						}
					});
				}
			}
		}).start();
	}

	private void showProgress()
	{
		// showProgress and hideProgress only act when the flag differs, so repeated calls from the
		// scan, the URL check and the error pages are harmless.
		if (progressVisible == false) {
			progressVisible = true;
			ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar);
			bar.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress()
	{
		if (progressVisible == true) {
			progressVisible = false;
			ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar);
			bar.setVisibility(View.GONE);
		}
	}

	private void showScrollView()
	{
		// showScrollView and showWebView swap the two views only when the flag says the other one
		// is current.
		if (webViewVisible) {
			webViewVisible = false;
			mWebView.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);
		}
	}

	private void showWebView()
	{
		if (webViewVisible == false) {
			webViewVisible = true;
			mScrollView.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	/* === Following methods ignores bad/no SSL certs === */

	private static void trustAllHosts() {
		// Create a trust manager that does not validate certificate chains
		final TrustManager[] trustAllCerts = new TrustManager[] { 
				new X509TrustManager() {
					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return new java.security.cert.X509Certificate[] {};
					}

					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

				}
		};

		// Keep the all-trusting trust manager for getPage's connections to the box
		try {
			// The context is set up with a trust manager whose checks accept every chain, and its
			// socket factory is stored for getPage. If setup throws, the factory stays null and
			// getPage uses the platform default.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			trustAllFactory = sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by all instances. Once set, it stays for the life of the process and is applied to
	 * every HTTPS connection getPage opens.
	 */
	private static SSLSocketFactory trustAllFactory = null;

	/**
	 * Accepts every host name; getPage sets it on each HTTPS connection.
	 */
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/* === HTTP-requests === */

	private String getPage(String urlString) {
		// Returns the response body as text, or null on any exception. HttpURLConnection throws
		// from getInputStream for error statuses, so those responses also give null. Callers treat
		// a non-null result as "the box answered".
		String res = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(TIMEOUT_MILLIS);
			urlConnection.setReadTimeout(TIMEOUT_MILLIS);
			// HttpURLConnection does not send the URL's user info on its own. The user:password
			// part added by getUrlAddressPrefix is therefore sent as a Basic Authorization header;
			// user info u:p is sent as the Base64 of "u:p".
			if (url.getUserInfo() != null) {
				urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP));
			}

			if (urlConnection instanceof HttpsURLConnection) {
				HttpsURLConnection https = (HttpsURLConnection)urlConnection;
				https.setHostnameVerifier(DO_NOT_VERIFY);
				if (trustAllFactory != null) {
					https.setSSLSocketFactory(trustAllFactory);
				}
			}

			InputStream instream = urlConnection.getInputStream();
			try {
				Reader reader = new InputStreamReader(instream, "utf-8");
				// The content length only sizes the first buffer. When the length is unknown (-1),
				// the buffer starts at 4096 chars and grows as 1024-char chunks are appended.
				int capacity = urlConnection.getContentLength();
				if (capacity < 0)
				{
					capacity = 4096;
				}
				CharArrayBuffer buffer = new CharArrayBuffer(capacity);
				char[] tmp = new char[1024];
				int l = 0;

				while((l = reader.read(tmp)) != -1) {
					buffer.append(tmp, 0, l);
				}

				res = buffer.toString();
			} finally {
				// Closing and disconnecting in finally releases the connection even when the read
				// fails, before the outer catch returns null.
				instream.close();
				urlConnection.disconnect();
			}

		} catch (Exception e) {
		}

		return res;
	}

	/* === Command URLs for the different enigma versions === */

	private String getCommandUrl(int cmdOld, int cmdNew) {
		// Version 1 gets the old-style code in a cgi query, and the others get the new-style code.
		// For example, onClickPrev passes 158 and 412: version 1 gets prefix/cgi-bin/rc?158,
		// version 2 prefix/web/remotecontrol?command=412, and version 3 the same path under /api.
		return (enigmaVersion == 1) ?
				getUrlAddressPrefix(ADDRESS) + "/cgi-bin/rc?" + cmdOld :
					(enigmaVersion == 2) ?
							getUrlAddressPrefix(ADDRESS) + "/web/remotecontrol?command=" + cmdNew :
								getUrlAddressPrefix(ADDRESS) + "/api/remotecontrol?command=" + cmdNew;
	}

	private String getDefaultUrlFromAddress(String address, int version) {
		// Version 1 gets the remote page itself, over plain http and with neither credentials nor
		// port. Versions 2 and 3 get an about page built through getUrlAddressPrefix, which serves
		// as both probe target and REMOTE_URL.
		return (version == 1) ?
				"http://" + address + "/showRemoteControl" :
					(version == 2) ?
							getUrlAddressPrefix(address) + "/web/about" :
								getUrlAddressPrefix(address) + "/api/about";
	}

	private String getUrlAddressPrefix(String address)
	{
		String res = (useHTTPS) ? "https://" : "http://";
		if (useAuth) {
			res += username + ":" + password + "@";
		}
		res += address;

		if (!portNo.contentEquals("80")) {
			res += ":" + portNo;
		}

		return res;
	}

	/* === Network =============== */

	public String getIPv4Address() {
		// Walks the interfaces in enumeration order and returns the first non-loopback, site-local
		// address whose text parses as IPv4. It returns null when there is none or the enumeration
		// throws.
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress() && addr.isSiteLocalAddress()) {

						String sAddr = addr.getHostAddress().toUpperCase();

						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (isIPv4) {
							return sAddr;
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		return null;
	}

	/* === OnClick / Button press: send remote control commands =============== */

	private void sendCmd(int cmdOld, int cmdNew) {
		// Each press starts its own thread, so rapid presses may reach the box in any order. The
		// last one to finish sets debugInfo.
		new Thread(new Runnable() {
			public void run() {
				debugInfo = getPage(getCommandUrl(cmdOld, cmdNew));
			}
		}).start();
	}

	/**
	 * Same toggle as the menu item; it lasts until the next onStart reads the default style again.
	 */
	public void onClickSwitchRemote(View v) {
		webRemoteStyle = !webRemoteStyle;
		showRemote();
	}

	public void onClickPower(View v) {
		sendCmd(116, 116);
	}

	public void onClickZero(View v) {
		sendCmd(11, 11);
	}

	public void onClickOne(View v) {
		sendCmd(2, 2);
	}

	public void onClickTwo(View v) {
		sendCmd(3, 3);
	}

	public void onClickThree(View v) {
		sendCmd(4, 4);
	}

	public void onClickFour(View v) {
		sendCmd(5, 5);
	}

	public void onClickFive(View v) {
		sendCmd(6, 6);
	}

	public void onClickSix(View v) {
		sendCmd(7, 7);
	}

	public void onClickSeven(View v) {
		sendCmd(8, 8);
	}

	public void onClickEight(View v) {
		sendCmd(9, 9);
	}

	public void onClickNine(View v) {
		sendCmd(10, 10);
	}

	/**
	 * The two codes differ here, so version 1 receives 158 while versions 2 and 3 receive 412, the
	 * code of the image map's "previous" hotspot.
	 */
	public void onClickPrev(View v) {
		sendCmd(158, 412);
	}

	public void onClickNext(View v) {
		sendCmd(159, 407);
	}

	public void onClickVolUp(View v) {
		sendCmd(115, 115);
	}

	public void onClickVolDown(View v) {
		sendCmd(114, 114);
	}

	public void onClickMute(View v) {
		sendCmd(113, 113);
	}

	/**
	 * Sends 1 to version 1 and 174 otherwise; 174 is the code of the image map's "lame" hotspot.
	 */
	public void onClickExit(View v) {
		sendCmd(1, 174);
	}

	public void onClickBouqUp(View v) {
		sendCmd(402, 402);
	}

	public void onClickBouqDown(View v) {
		sendCmd(403, 403);
	}

	public void onClickOk(View v) {
		sendCmd(352, 352);
	}

	public void onClickLeft(View v) {
		sendCmd(105, 105);
	}

	public void onClickRight(View v) {
		sendCmd(106, 106);
	}

	public void onClickUp(View v) {
		sendCmd(103, 103);
	}

	public void onClickDown(View v) {
		sendCmd(108, 108);
	}

	public void onClickInfo(View v) {
		sendCmd(358, 358);
	}

	public void onClickMenu(View v) {
		// Sends 141 to version 1 and 139 otherwise; 139 matches the image map's "dream" hotspot.
		sendCmd(141, 139);
	}

	public void onClickAudio(View v) {
		sendCmd(392, 392);
	}

	public void onClickVideo(View v) {
		sendCmd(393, 393);
	}

	public void onClickRed(View v) {
		sendCmd(398, 398);
	}

	public void onClickGreen(View v) {
		sendCmd(399, 399);
	}

	public void onClickYellow(View v) {
		sendCmd(400, 400);
	}

	public void onClickBlue(View v) {
		sendCmd(401, 401);
	}

	public void onClickTv(View v) {
		// The TV and radio handlers swap their code pairs: TV sends 385 to version 1 and 377
		// otherwise, and radio sends 377 and 385.
		sendCmd(385, 377);
	}

	public void onClickRadio(View v) {
		sendCmd(377, 385);
	}

	public void onClickText(View v) {
		// Text sends 66 to version 1 and 388, the image map's "text" code, to the others.
		sendCmd(66, 388);
	}

	public void onClickHelp(View v) {
		sendCmd(138, 138);
	}

	private void startAdView() {
		// Adds a smart banner as the fourth child of mainlayout and starts loading an ad. onStart
		// calls this only while adView is null.
		LinearLayout layout = (LinearLayout)findViewById(R.id.mainlayout);
		adView = new AdView(this);
		adView.setAdUnitId(AD_UNIT_ID);
		adView.setAdSize(AdSize.SMART_BANNER);
		layout.addView(adView, 3);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}
}
