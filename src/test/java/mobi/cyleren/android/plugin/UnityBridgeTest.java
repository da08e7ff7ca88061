/*
 * Tests UnityBridge the way a Unity script calls it, against a TestServer whose address is put in
 * the package's meta-data as the ad server. Answers to Unity are read from System.out, captured
 * for each test, by looking for UnitySendMessage lines that name the Ads handler. Background loads
 * are waited for with waitFor, and a banner's refresh is driven by moving the main looper's clock
 * one REFRESH_INTERVAL at a time.
 */
package mobi.cyleren.android.plugin;

import static android.os.Looper.getMainLooper;
import static mobi.cyleren.android.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;

import mobi.cyleren.android.TestServer;
import mobi.cyleren.android.ads.CylerenConstants;
import mobi.cyleren.android.ads.CylerenManager;
import mobi.cyleren.android.ads.ViewNotEmptyException;
import mobi.cyleren.org.ormma.controller.util.OrmmaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** UnityBridge as Unity's scripts call it, against the tests' ad server. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
	/**
	 * Collects everything printed during a test; answers to Unity are looked for here as text.
	 */
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private TestServer server;
	private Activity activity;
	private UnityBridge bridge;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		// Zone 1 has an ad, zone 2 an empty body that counts as no fill, and any other zone gets a
		// 404 and so fails.
		server.bodies.put("/1", "<p>one</p>".getBytes());
		server.bodies.put("/2", new byte[0]);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// CylerenManager.fetch appends the zone id to this value, so requests arrive as /1, /2 and
		// so on.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putString(CylerenConstants.AD_SERVER_KEY, server.url("/"));
		UnityPlayer.currentActivity = activity;
		bridge = new UnityBridge();
		bridge.setCallbackHandlerName("Ads");
		// one manager serves all the tests
		bridge.setCacheNextAd(false);
		// A null showAt keeps the showat query off the requests, so each one equals a bare path.
		bridge.setShowAt(null);
		// Output is captured only after set-up, so only a test's own calls are collected.
		System.setOut(new PrintStream(unity, true));
	}

	@After
	public void tearDown() {
		System.setOut(out);
		server.stop();
	}

	/**
	 * Output only grows, so an answer printed earlier in the same test also ends the wait.
	 */
	private void load(String zone, String answer) throws Exception {
		bridge.getAd(zone);
		waitFor(() -> unity.toString().contains("UnitySendMessage Ads " + answer));
	}

	private static String html(View view) {
		return shadowOf((WebView) view).getLastLoadData().data;
	}

	/**
	 * The banner's first child is the WebView that CylerenAd.show added.
	 */
	private String banner() {
		return html(bridge.adView.getChildAt(0));
	}

	/**
	 * Null when no dialog was shown or the latest one is closed; otherwise the HTML of the WebView
	 * in its content.
	 */
	private static String overlay() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null
				: html(((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
	}

	/**
	 * Moving the clock one interval runs the controller's next load, which was posted
	 * REFRESH_INTERVAL ahead.
	 */
	private void passAnInterval() {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(CylerenConstants.REFRESH_INTERVAL));
	}

	/**
	 * A request that is not expected cannot be waited for, so it sleeps briefly, runs the looper
	 * and then checks the exact count.
	 */
	private void assertRequestsAfterAWhile(int count) throws InterruptedException {
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		assertEquals(count, server.requests.size());
	}

	@Test
	public void getAdAnswersSuccessNoFillOrFailure() throws Exception {
		load("1", "OnLoadSuccess");
		load("2", "OnNoFill");
		load("3", "OnLoadFailure");
		// Each load waits for its answer before the next starts, so the order is fixed.
		assertEquals(Arrays.asList("/1", "/2", "/3"), server.requests);
	}

	@Test
	public void callsFromTheGameThreadLoadTheirOwnZones() throws Exception {
		Thread game = new Thread(() -> {
			bridge.getAd("1");
			bridge.getAd("2");
		});
		game.start();
		game.join();
		waitFor(() -> server.requests.size() == 2);
		// The two loads run on separate threads, so only their arrival is checked, not their
		// order.
		assertTrue(server.requests.containsAll(Arrays.asList("/1", "/2")));
	}

	@Test
	public void showPutsTheLoadedAdInTheBanner() throws Exception {
		bridge.createBannerView(8);
		load("1", "OnLoadSuccess");
		bridge.show();
		assertEquals("<p>one</p>", banner());
	}

	@Test
	public void overlayShowsTheLoadedAdOverTheGame() throws Exception {
		load("1", "OnLoadSuccess");
		bridge.overlay();
		assertEquals("<p>one</p>", overlay());
	}

	@Test
	public void bannerViewStandsAtTheGivenPosition() {
		bridge.createBannerView(3);
		// Position 3 is expected to give top right and 42 bottom centre.
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((LinearLayout) bridge.adView.getParent()).getGravity());
		bridge.createBannerView(42);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((LinearLayout) bridge.adView.getParent()).getGravity());
	}

	@Test
	public void adsGoOnlyIntoEmptyContainers() throws Exception {
		load("1", "OnLoadSuccess");
		FrameLayout full = new FrameLayout(activity);
		full.addView(new View(activity));
		// Neither showing an ad nor renderAd may add to a container that has a child, and the
		// child stays the only one.
		assertThrows(ViewNotEmptyException.class, () -> bridge.adObject.show(activity, full));
		assertThrows(ViewNotEmptyException.class, () -> CylerenManager.getInstance(activity).renderAd("1", full));
		assertEquals(1, full.getChildCount());
	}

	@Test
	public void renderedBannerRefreshesUntilPausedOrStopped() throws Exception {
		bridge.createBannerView(8);
		bridge.renderAd("1");
		waitFor(() -> bridge.adView.getChildCount() == 1);
		server.bodies.put("/1", "<p>two</p>".getBytes());
		// Requests so far: 1 for the first load, 2 for this refresh, which brings two.
		passAnInterval();
		waitFor(() -> banner().equals("<p>two</p>"));
		server.bodies.put("/1", new byte[0]);
		passAnInterval();
		// The third load gets no fill, so the banner keeps two.
		assertRequestsAfterAWhile(3);
		assertEquals("<p>two</p>", banner());
		bridge.pauseRefresh();
		passAnInterval();
		assertRequestsAfterAWhile(3);
		// resumeRefresh loads at once, the fourth request, without waiting an interval.
		bridge.resumeRefresh();
		waitFor(() -> server.requests.size() == 4);
		passAnInterval();
		waitFor(() -> server.requests.size() == 5);
		bridge.stopRefresh();
		passAnInterval();
		assertRequestsAfterAWhile(5);
	}

	@Test
	public void displayAdShowsTheZonesAdOverTheGame() throws Exception {
		bridge.displayAd("1");
		waitFor(() -> "<p>one</p>".equals(overlay()));
		// With cacheNextAd false no next ad is fetched after the display, so one request is made.
		assertRequestsAfterAWhile(1);
	}

	@Test
	public void cachedNextAdIsShownByTheNextDisplayAd() throws Exception {
		// The same file as CACHED_AD_PREFERENCES; mode 0 is MODE_PRIVATE.
		SharedPreferences kept = activity.getSharedPreferences("cyleren_cached_ad", 0);
		bridge.setCacheNextAd(true);
		bridge.displayAd("1");
		// With cacheNextAd true, displaying zone 1 fetches another ad and keeps it under the zone
		// id.
		waitFor(() -> kept.contains("1"));
		server.bodies.put("/1", "<p>two</p>".getBytes());
		bridge.displayAd("1");
		// The kept ad is shown without a request, and at once, since runOnUiThread runs
		// immediately on the main thread; the newer server ad is then kept.
		assertEquals("<p>one</p>", overlay());
		waitFor(() -> "<p>two</p>".equals(kept.getString("1", null)));
	}

	@Test
	public void showAtReachesTheAdRequest() throws Exception {
		bridge.setShowAt("level end");
		load("1", "OnLoadSuccess");
		// showAt is URL-encoded, so its space becomes +.
		assertEquals("/1?showat=level+end", server.requests.get(0));
	}

	@Test
	public void destroyForgetsKeptAdsAndPlayedDurations() throws Exception {
		// destroy() is expected to empty each of these preference files, the played durations and
		// getAdFile.txt.
		String[] preferences = { "cyleren_unique_add_app_session", "cyleren_cached_ad", "cyleren_gp_preference" };
		for (String name : preferences) {
			activity.getSharedPreferences(name, 0).edit().putString("1", "x").commit();
		}
		OrmmaPlayer.duration_played.put("video", 5);
		File adFile = new File(activity.getFilesDir(), "getAdFile.txt");
		assertTrue(adFile.createNewFile());
		bridge.destroy();
		for (String name : preferences) {
			assertTrue(activity.getSharedPreferences(name, 0).getAll().isEmpty());
		}
		assertTrue(OrmmaPlayer.duration_played.isEmpty());
		assertFalse(adFile.exists());
	}
}
