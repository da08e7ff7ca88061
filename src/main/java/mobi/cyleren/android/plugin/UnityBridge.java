package mobi.cyleren.android.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import mobi.cyleren.android.ads.AdLoadCallback;
import mobi.cyleren.android.ads.ViewNotEmptyException;
import mobi.cyleren.android.ads.CylerenAd;
import mobi.cyleren.android.ads.CylerenController;
import mobi.cyleren.android.ads.CylerenManager;
import mobi.cyleren.org.ormma.controller.util.OrmmaPlayer;

/**
 * Exposes ad calls to Unity scripts: most public methods post their work to the activity's UI
 * thread with runOnUiThread, where CylerenManager's shared instance loads, renders or displays
 * ads. State carries between calls: createBannerView builds adView, getAd stores adObject for show
 * and overlay, and renderAd stores controller for pauseRefresh, resumeRefresh and stopRefresh.
 * Because posted runnables run in order, createBannerView should be called before renderAd or
 * show, so adView exists when they run. Load results go back to Unity through UnitySendMessage to
 * the object named by setCallbackHandlerName.
 */
public class UnityBridge {

	/**
	 * Container the ads draw into; null until the runnable queued by createBannerView has run.
	 */
	FrameLayout adView;
	int position;

	String zoneId;
	String callbackHandlerName;

	/**
	 * Set by getAd's success callback and replaced on each later success.
	 */
	CylerenAd adObject;
	/**
	 * Comes from the last successful renderAd; stopRefresh sets it back to null.
	 */
	CylerenController controller;
	// Activity for current activity
	Activity activity;

	/**
	 * Position codes for createBannerView, 1 to 9 reading each row left to right from the top; any
	 * other value falls back to bottom center.
	 */
	final int TOP_LEFT = 1;
	final int TOP_CENTER = 2;
	final int TOP_RIGHT = 3;
	final int CENTER_LEFT = 4;
	final int CENTER = 5;
	final int CENTER_RIGHT = 6;
	final int BOTTOM_LEFT = 7;
	final int BOTTOM_CENTER = 8;
	final int BOTTOM_RIGHT = 9;

	Handler handler;

	public UnityBridge() {
		// Taken once at construction, so the bridge keeps using whichever activity was current
		// then.
		activity = UnityPlayer.currentActivity;
		handler = new Handler(Looper.getMainLooper());
	}

	public void getAd(final String adZoneId) {
		Log.i("CylerenUnityBridge", "GetAd Called inside Plugin");
		zoneId = adZoneId;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				CylerenManager cylerenManager = CylerenManager.getInstance(activity);
				// Each callback forwards to Unity only when a handler name was set, and its
				// message argument is always empty.
				cylerenManager.getAd(adZoneId, new AdLoadCallback() {

					@Override
					public void onNoFill() {
						Log.i("CylerenUnityBridge",
								"onNoFill Called UnityBridge from Plugin");
						if (callbackHandlerName != null)
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"OnNoFill", "");

					}

					@Override
					public void onLoadSuccess(CylerenAd adObject) {
						Log.i("CylerenUnityBridge",
								"onLoadSuccess Called UnityBridge from Plugin");
						// UnityBridge.this is needed because the parameter hides the field.
						UnityBridge.this.adObject = adObject;
						if (callbackHandlerName != null)
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"OnLoadSuccess", "");

					}

					@Override
					public void onLoadFailure() {
						Log.i("CylerenUnityBridge",
								"onLoadFailure Called UnityBridge from Plugin");
						if (callbackHandlerName != null)
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"OnLoadFailure", "");

					}
				});
			}
		});
	}

	public void show() {
		Log.i("CylerenUnityBridge", "showBanner Called inside Plugin");
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Clears any earlier ad so the view is empty before showing; a
				// ViewNotEmptyException is only logged.
				if (null != adView) {
					adView.removeAllViews();
				}
				if (adObject != null) {
					try {
						adObject.show(activity, adView);
					} catch (ViewNotEmptyException e) {
						Log.i("CylerenUnityBridge",
								"called showGetAdBanner from Plugin");
					}
				} else {
					Log.i("CylerenUnityBridge", "adObject is null");
				}

			}
		});
	}

	public void overlay() {
		Log.i("CylerenUnityBridge", "overlay Called inside Plugin");
		// Unlike show, this runs on the calling thread rather than being posted to the UI thread.
		if (adObject != null) {
			adObject.overlay(activity);
		} else {
			Log.i("CylerenUnityBridge", "adObject is null");
		}
	}

	/**
	 * Without a name, load callbacks are not forwarded to Unity.
	 */
	public void setCallbackHandlerName(String callbackHandlerName) {
		Log.i("CylerenUnityBridge", "setCallback");
		this.callbackHandlerName = callbackHandlerName;
	}

	public void pauseRefresh() {
		Log.i("CylerenUnityBridge", "onPauseStopRefresh");
			// Stops refreshing but keeps controller, so resumeRefresh can restart it; stopRefresh
			// instead drops it.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (controller != null) {
						controller.stopRefresh();
					}
				}
			});
	}

	public void resumeRefresh() {

		Log.i("CylerenUnityBridge", "onResumeStartRefresh");
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (controller != null) {
						controller.resumeRefresh();
					}
				}
			});
	}

	public void displayAd(final String adZoneId) {
		Log.i("CylerenUnityBridge", "displayAd Called start" + zoneId);
		zoneId = adZoneId;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				CylerenManager cylerenManager = CylerenManager.getInstance(activity);
				cylerenManager.displayAd(adZoneId);
			}
		});
	}

	/**
	 * This method to cache next ad for display ad
	 * 
	 * @param cacheNextAd
	 *            : true (for caching)
	 */

	public void setCacheNextAd(boolean cacheNextAd) {
		Log.i("CylerenUnityBridge", "setCacheNextAd " + cacheNextAd);
		// This method and setShowAt run on the calling thread and pass the value straight to the
		// shared manager.
		CylerenManager cylerenManager = CylerenManager.getInstance(activity);
		cylerenManager.setCacheNextAd(cacheNextAd);
	}

	/**
	 * This method sets when the ads are shown
	 * 
	 * @param showAt
	 *            the moment at which ads are shown
	 */

	public void setShowAt(String showAt) {
		Log.i("CylerenUnityBridge", "setStartAt ");
		CylerenManager cylerenManager = CylerenManager.getInstance(activity);
		cylerenManager.setShowAt(showAt);
	}

	public void destroy() {
		Log.i("CylerenUnityBridge", "Calling onDestroy()");

		// on the UI thread, after a renderAd that is still queued there
		stopRefresh();
		SharedPreferences sharedPreference_firstAdSession;
		SharedPreferences sharedPreference_CachedAd;
		SharedPreferences sharedPreferenceGooglePlay;
		// From API 11 MODE_MULTI_PROCESS is requested, so the files are checked for changes made
		// by other processes; earlier versions open the same three files privately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			sharedPreference_firstAdSession = activity
					.getSharedPreferences(
							"cyleren_unique_add_app_session",
							Context.MODE_MULTI_PROCESS);
			sharedPreference_CachedAd = activity
					.getSharedPreferences("cyleren_cached_ad",
							Context.MODE_MULTI_PROCESS);
			sharedPreferenceGooglePlay = activity
					.getSharedPreferences("cyleren_gp_preference", Context.MODE_MULTI_PROCESS);
		} else {

			sharedPreference_firstAdSession = activity
					.getSharedPreferences(
							"cyleren_unique_add_app_session", Context.MODE_PRIVATE);
			sharedPreference_CachedAd = activity
					.getSharedPreferences("cyleren_cached_ad", Context.MODE_PRIVATE);
			sharedPreferenceGooglePlay = activity
					.getSharedPreferences("cyleren_gp_preference", Context.MODE_PRIVATE);
		}

		// commit writes synchronously, so the three files are empty before destroy returns.
		sharedPreference_firstAdSession.edit().clear().commit();
		sharedPreference_CachedAd.edit().clear().commit();
		sharedPreferenceGooglePlay.edit().clear().commit();
		// OrmmaPlayer's static duration_played collection is emptied as well.
		OrmmaPlayer.duration_played.clear();

		// getAdFile.txt in the files directory is deleted if present.
		File file = new File(activity.getFilesDir(), "getAdFile.txt");
		if (file.exists()) {
			file.delete();
		}
	}

	public void renderAd(final String adZoneId) {
		zoneId = adZoneId;
		Log.i("CylerenUnityBridge", "bannerAd Called start " + zoneId);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The view is emptied first; if renderAd still throws ViewNotEmptyException,
				// controller keeps its previous value.
				if (null != adView) {
					adView.removeAllViews();
				}

				CylerenManager cylerenManager = CylerenManager.getInstance(activity);
				try {
					controller = cylerenManager.renderAd(adZoneId, adView);
				} catch (ViewNotEmptyException e) {
					Log.i("CylerenUnityBridge", "render Ad Exception" + e.getMessage());
				}

			}
		});

	}

	public void createBannerView(final int pos) {
		position = pos;
		Log.i("CylerenUnityBridge", "createBannerView Called start " + position);

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				LinearLayout linearLayout = new LinearLayout(
						activity);
				// Example: pos 3 sets TOP | RIGHT, so the banner sits in the top right corner of
				// the full-screen layout.
				switch (pos) {
				case TOP_LEFT:
					linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);
					break;
				case TOP_CENTER:
					linearLayout.setGravity(Gravity.TOP | Gravity.CENTER);
					break;
				case TOP_RIGHT:
					linearLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
					break;
				case CENTER_LEFT:
					linearLayout.setGravity(Gravity.CENTER | Gravity.LEFT);
					break;
				case CENTER:
					linearLayout.setGravity(Gravity.CENTER);
					break;
				case CENTER_RIGHT:
					linearLayout.setGravity(Gravity.CENTER | Gravity.RIGHT);
					break;
				case BOTTOM_LEFT:
					linearLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
					break;
				case BOTTOM_CENTER:
					linearLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER);
					break;
				case BOTTOM_RIGHT:
					linearLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
					break;
				default:
					linearLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER);
					break;
				}
				// The layout covers the whole screen on top of the existing content, and its
				// gravity places adView inside it.
				activity.addContentView(linearLayout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				adView = new FrameLayout(activity);

				// Full width, with the height set by the ad content.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				adView.setLayoutParams(layoutParams);
				linearLayout.addView(adView);
			}
		});
		// Logged before the posted runnable runs, so adView may still be null at this point.
		Log.i("CylerenUnityBridge", "createBannerView Called end ");

	}
	
	public void stopRefresh() {
		Log.i("CylerenUnityBridge", "StopRefresh called");
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Setting controller to null makes later pause and resume calls do nothing until
				// renderAd sets a new one.
				if (controller != null) {
					controller.stopRefresh();
					controller = null;
				}
			}
		});
	}
	
}
