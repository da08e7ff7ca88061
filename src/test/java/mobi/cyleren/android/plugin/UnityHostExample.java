/*
 * Walks UnityBridge through a game's whole use, one call per step, against the ad server named in
 * the manifest. After each step it prints where the banner stands and its HTML, the overlay's HTML
 * and the kept display ads. Each step lets background loads and the main looper run for about half
 * a second, advancing the clock by the step's interval once, so each step given REFRESH_INTERVAL
 * sees one refresh.
 */
package mobi.cyleren.android.plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import mobi.cyleren.android.ads.CylerenConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays Unity: calls UnityBridge as a game's script would, against the ad
 * server of the manifest (the stand-in: python3 -m http.server), and prints
 * what the screen holds after each step.
 * mvn -q test -Dtest=UnityHostExample [-Dzone=101] [-Dposition=8]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	private UnityBridge bridge;

	@Test
	public void play() throws Exception {
		String zone = System.getProperty("zone", "101");
		// Integer.getInteger gives 8 when the position property is unset or not a number.
		int position = Integer.getInteger("position", 8);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		bridge = new UnityBridge();
		step("setCallbackHandlerName(\"CylerenAds\")", () -> bridge.setCallbackHandlerName("CylerenAds"), 0);
		step("createBannerView(" + position + ")", () -> bridge.createBannerView(position), 0);
		step("getAd(\"" + zone + "\")", () -> bridge.getAd(zone), 0);
		step("show()", bridge::show, 0);
		step("overlay()", bridge::overlay, 0);
		// Back on the latest dialog closes the overlay, as the user's press would.
		step("the user presses back", () -> {
			Dialog overlay = ShadowDialog.getLatestDialog();
			if (overlay != null) {
				overlay.onBackPressed();
			}
		}, 0);
		step("renderAd(\"" + zone + "\"), then one refresh interval", () -> bridge.renderAd(zone), CylerenConstants.REFRESH_INTERVAL);
		step("pauseRefresh(), then one refresh interval", bridge::pauseRefresh, CylerenConstants.REFRESH_INTERVAL);
		step("resumeRefresh()", bridge::resumeRefresh, 0);
		step("stopRefresh(), then one refresh interval", bridge::stopRefresh, CylerenConstants.REFRESH_INTERVAL);
		step("setShowAt(\"level_end\")", () -> bridge.setShowAt("level_end"), 0);
		step("setCacheNextAd(true)", () -> bridge.setCacheNextAd(true), 0);
		step("displayAd(\"" + zone + "\")", () -> bridge.displayAd(zone), 0);
		step("displayAd(\"" + zone + "\") again", () -> bridge.displayAd(zone), 0);
		step("destroy()", bridge::destroy, 0);
	}

	/** One call, then the device runs: the main looper and clock, and the background loads. */
	private void step(String call, Runnable run, long millis) throws InterruptedException {
		System.out.println("== " + call);
		run.run();
		// 20 rounds of 25 ms give loads about 500 ms; the clock jumps by millis only in round 10,
		// so a refresh that the call posted runs once and later rounds let its load answer.
		for (int i = 0; i < 20; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(i == 10 ? millis : 0));
			Thread.sleep(25);
		}
		ViewGroup banner = bridge.adView;
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("   banner: " + (banner == null ? "none"
				: "at " + place(((LinearLayout) banner.getParent()).getGravity()) + ", "
						+ html(banner.getChildAt(0))));
		System.out.println("   overlay: " + (dialog != null && dialog.isShowing()
				? html(((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)) : "none"));
		// The same preference file that CylerenManager keeps display ads in.
		System.out.println("   kept ads: " + bridge.activity.getSharedPreferences("cyleren_cached_ad", 0).getAll());
	}

	private static String place(int gravity) {
		// The masks split the gravity into its vertical and horizontal parts; TOP|RIGHT prints top
		// right, and any other value on an axis prints centre.
		int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK, horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		return (vertical == Gravity.TOP ? "top " : vertical == Gravity.BOTTOM ? "bottom " : "centre ")
				+ (horizontal == Gravity.LEFT ? "left" : horizontal == Gravity.RIGHT ? "right" : "centre");
	}

	private static String html(View view) {
		// An empty banner prints empty; trimming keeps whitespace around the body off the printed
		// line.
		return view == null ? "empty" : shadowOf((WebView) view).getLastLoadData().data.trim();
	}
}
