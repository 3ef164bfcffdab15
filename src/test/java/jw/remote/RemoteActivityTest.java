package jw.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import box.BoxStandIn;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Runs in the test JVM's network namespace (src/test/netns): 10.77.0.1 is this machine, as is 10.77.0.2. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
	private final List<BoxStandIn> boxes = new ArrayList<>();

	@After
	public void stopBoxes() {
		for (BoxStandIn box : boxes) {
			box.stop();
		}
	}

	private BoxStandIn box(int port, boolean https) throws Exception {
		BoxStandIn box = new BoxStandIn(port, https);
		boxes.add(box);
		return box;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Points the settings at the box on loopback and starts the activity as Android does. */
	private static RemoteActivity start(String enigmaVersion, String portNo) {
		prefs().edit().putString("address", "127.0.0.1").putString("enigmaVersion", enigmaVersion)
			.putString("portNo", portNo).putBoolean("detected", false).commit();
		return Robolectric.buildActivity(RemoteActivity.class).setup().get();
	}

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
			NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private static String page(RemoteActivity activity) {
		return shadowOf(activity.mWebView).getLastLoadDataWithBaseURL().data;
	}

	private static String baseUrl(RemoteActivity activity) {
		return shadowOf(activity.mWebView).getLastLoadDataWithBaseURL().baseUrl;
	}

	private static WebViewClient client(RemoteActivity activity) {
		return shadowOf(activity.mWebView).getWebViewClient();
	}

	private static void error(RemoteActivity activity) {
		client(activity).onReceivedError(activity.mWebView, -2, "net::ERR_CONNECTION_REFUSED", "http://127.0.0.1/");
	}

	private static void press(RemoteActivity activity, String word) {
		ArrayList<View> found = new ArrayList<>();
		activity.mScrollView.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void startVerifiesTheBoxAndShowsItsRemote() throws Exception {
		BoxStandIn box = box(80, false);
		RemoteActivity type2 = start("Enigma2", "80");
		waitFor(() -> prefs().getBoolean("detected", false));
		assertTrue(box.requests.contains("/web/about"));
		assertEquals(View.GONE, type2.findViewById(R.id.progressBar).getVisibility());
		assertEquals("http://127.0.0.1", baseUrl(type2));
		assertTrue(page(type2).contains("href=\"/web/remotecontrol?command=116\""));

		BoxStandIn other = box(8080, false);
		RemoteActivity type3 = start("OpenWebif", "8080");
		waitFor(() -> other.requests.contains("/api/about"));
		assertEquals("http://127.0.0.1:8080", baseUrl(type3));
		assertTrue(page(type3).contains("href=\"/api/remotecontrol?command=116\""));

		RemoteActivity type1 = start("Enigma1", "80");
		waitFor(() -> prefs().getBoolean("detected", false));
		assertTrue(box.requests.contains("/showRemoteControl"));
		assertEquals("http://127.0.0.1/showRemoteControl", shadowOf(type1.mWebView).getLastLoadedUrl());
	}

	@Test
	public void startAddsTheAdAndOpensSettings() throws Exception {
		BoxStandIn box = box(80, false);
		prefs().edit().putString("address", "127.0.0.1").commit();
		ActivityController<RemoteActivity> controller = Robolectric.buildActivity(RemoteActivity.class).setup();
		RemoteActivity activity = controller.get();
		assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
		LinearLayout layout = activity.findViewById(R.id.mainlayout);
		assertTrue(layout.getChildAt(3) instanceof AdView);

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		RemotePreferenceActivity settings = Robolectric.buildActivity(RemotePreferenceActivity.class, intent).setup().get();
		for (String key : "address portNo useHTTPS useAuth username password autodetectionEnabled overrideUrl customUrl dreamboxModel".split(" ")) {
			assertNotNull(key, settings.findPreference(key));
		}
		// the third box type and the native remote, picked on the settings screen, take effect at the next start
		ListPreference type = (ListPreference) settings.findPreference("enigmaVersion");
		type.setValue(type.getEntryValues()[2].toString());
		ListPreference style = (ListPreference) settings.findPreference("defaultRemoteStyle");
		style.setValue(style.getEntryValues()[1].toString());
		controller.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, activity.mScrollView.getVisibility());
		press(activity, "Power");
		waitFor(() -> box.requests.contains("/api/remotecontrol?command=116"));

		controller.pause().stop().destroy();
		assertNull(activity.adView);
	}

	@Test
	public void webRemoteSendsTheTappedKey() throws Exception {
		BoxStandIn box = box(80, false);
		RemoteActivity activity = start("Enigma2", "80");
		client(activity).shouldOverrideUrlLoading(activity.mWebView, "http://127.0.0.1/web/remotecontrol?command=116");
		waitFor(() -> box.requests.contains("/web/remotecontrol?command=116"));

		error(activity);
		assertTrue(page(activity).contains("Retry"));
		client(activity).shouldOverrideUrlLoading(activity.mWebView, "http://127.0.0.1/web/about/__re_try");
		assertTrue(page(activity).contains("<map name=\"remotecontrol\">"));

		// a link of a type 1 box's own page is the WebView's to load
		RemoteActivity type1 = start("Enigma1", "80");
		client(type1).shouldOverrideUrlLoading(type1.mWebView, "http://127.0.0.1/cgi-bin/rc?116");
		assertEquals("http://127.0.0.1/cgi-bin/rc?116", shadowOf(type1.mWebView).getLastLoadedUrl());
	}

	@Test
	public void nativeRemoteSendsKeysInTheBoxesForm() throws Exception {
		BoxStandIn box = box(80, false);
		String[][] types = { { "Enigma1", "/cgi-bin/rc?141" }, { "Enigma2", "/web/remotecontrol?command=139" },
			{ "OpenWebif", "/api/remotecontrol?command=139" } };
		for (String[] type : types) {
			RemoteActivity activity = start(type[0], "80");
			shadowOf(activity).clickMenuItem(R.id.action_change_remote);
			assertEquals(View.VISIBLE, activity.mScrollView.getVisibility());
			assertEquals(View.GONE, activity.mWebView.getVisibility());
			press(activity, "Menu");
			waitFor(() -> box.requests.contains(type[1]));
			press(activity, "Web remote");
			assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
			assertEquals(View.GONE, activity.mScrollView.getVisibility());
		}
	}

	@Test
	public void refreshShowsTheRemoteAgain() throws Exception {
		RemoteActivity activity = start("Enigma2", "80");
		error(activity);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		assertTrue(page(activity).contains("<map name=\"remotecontrol\">"));
	}

	@Test
	public void settingsShapeTheBoxUrl() throws Exception {
		BoxStandIn locked = box(80, false);
		locked.login = "root:dreambox";
		prefs().edit().putBoolean("useAuth", true).commit();
		assertEquals("http://root:dreambox@127.0.0.1", baseUrl(start("Enigma2", "80")));
		waitFor(() -> prefs().getBoolean("detected", false));

		prefs().edit().putBoolean("useAuth", false).putBoolean("overrideUrl", true).putString("customUrl", "http://127.0.0.1/custom").commit();
		assertEquals("http://127.0.0.1/custom", shadowOf(start("Enigma2", "80").mWebView).getLastLoadedUrl());

		BoxStandIn box = box(8443, true);
		prefs().edit().putBoolean("overrideUrl", false).putBoolean("useHTTPS", true).commit();
		RemoteActivity activity = start("Enigma2", "8443");
		client(activity).shouldOverrideUrlLoading(activity.mWebView, baseUrl(activity) + "/web/remotecontrol?command=116");
		waitFor(() -> box.requests.contains("/web/remotecontrol?command=116"));
		// the box's self-signed certificate is accepted for the remote's own requests, not for the whole app
		HttpsURLConnection other = (HttpsURLConnection) new URL(baseUrl(activity) + "/web/about").openConnection();
		other.setHostnameVerifier((host, session) -> true);
		assertThrows(SSLHandshakeException.class, other::getInputStream);
	}

	@Test
	public void connectionErrorMessagesFitTheNetwork() throws Exception {
		prefs().edit().putBoolean("autodetectionEnabled", false).commit();
		RemoteActivity activity = start("Enigma2", "80");
		network(-1);
		error(activity);
		assertTrue(page(activity).contains("No network is currently available"));
		assertTrue(page(activity).contains("<a href=\"http://127.0.0.1/web/about/__re_try\">Retry</a>"));
		network(ConnectivityManager.TYPE_MOBILE);
		error(activity);
		assertTrue(page(activity).contains("Current network type: "));
		network(ConnectivityManager.TYPE_WIFI);
		error(activity);
		assertTrue(page(activity).contains("Autodetection is disabled"));

		prefs().edit().putBoolean("overrideUrl", true).commit();
		RemoteActivity custom = start("Enigma2", "80");
		error(custom);
		assertTrue(page(custom).contains("Unable to reach custom URL"));
	}

	@Test
	public void sendDebugInfoMailsConfigAndLastAnswer() throws Exception {
		box(80, false);
		RemoteActivity activity = start("Enigma2", "80");
		waitFor(() -> prefs().getBoolean("detected", false));
		shadowOf(activity).clickMenuItem(R.id.action_send_debug_info);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", send.getType());
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				entries.put(entry.getName(), new String(in.readAllBytes()));
			}
		}
		assertTrue(entries.get("config.txt").contains("\naddress: 127.0.0.1\n"));
		assertTrue(entries.get("debuginfo.xml").contains("<e2lanip>127.0.0.1</e2lanip>"));

		// a file that can't be written is said, not dropped
		new File(zip.getPath()).delete();
		new File(zip.getPath()).mkdir();
		shadowOf(activity).clickMenuItem(R.id.action_send_debug_info);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to send debug info"));
	}

	@Test
	public void backKeyGoesBackInTheWebView() {
		RemoteActivity activity = start("Enigma2", "80");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowOf(activity.mWebView).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		shadowOf(activity.mWebView).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());
	}

	@Test
	public void autodetectFindsTheBoxOnTheSubnet() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		BoxStandIn type1 = box(80, false);
		RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
		waitFor(() -> "Detected dreambox on IP address 10.77.0.2".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("10.77.0.2", prefs().getString("address", null));
		assertEquals("Enigma1", prefs().getString("enigmaVersion", null));
		assertTrue(prefs().getBoolean("detected", false));
		assertEquals("http://10.77.0.2/showRemoteControl", shadowOf(activity.mWebView).getLastLoadedUrl());

		type1.stop();
		box(8080, false);
		prefs().edit().clear().putString("portNo", "8080").commit();
		// port 80 takes each connection and never answers: each probe of it ends at the timeout
		try (ServerSocket silent = new ServerSocket(80)) {
			RemoteActivity type2 = Robolectric.buildActivity(RemoteActivity.class).setup().get();
			waitFor(() -> "Detected Enigma 2 based dreambox on IP address 10.77.0.2".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("Enigma2", prefs().getString("enigmaVersion", null));
			assertEquals("http://10.77.0.2:8080", baseUrl(type2));
		}
	}

	@Test
	public void autodetectSaysWhenNoBoxAnswers() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
		waitFor(() -> shadowOf(activity.mWebView).getLastLoadDataWithBaseURL() != null);
		assertTrue(page(activity).contains("Failed to autodetect"));
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		assertFalse(prefs().getBoolean("detected", false));
	}

	@Test
	public void connectionErrorOnWifiStartsAutodetect() throws Exception {
		box(80, false);
		prefs().edit().putBoolean("detected", true).commit();
		network(ConnectivityManager.TYPE_WIFI);
		RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
		error(activity);
		assertTrue(page(activity).contains("Attempting to autodetect"));
		waitFor(() -> "Detected dreambox on IP address 10.77.0.2".equals(ShadowToast.getTextOfLatestToast()));
	}
}
