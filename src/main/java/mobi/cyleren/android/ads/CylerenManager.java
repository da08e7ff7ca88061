package mobi.cyleren.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Loads ads from the ad server and shows them for the activity that it was
 * last given.
 */
public class CylerenManager implements CylerenConstants {
	private static CylerenManager instance;

	Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean cacheNextAd;
	private String showAt;

	private CylerenManager() {
	}

	public static synchronized CylerenManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new CylerenManager();
		}
		instance.activity = activity;
		return instance;
	}

	/**
	 * Asks the ad server for the zone's ad off the main thread, and answers on
	 * the main thread.
	 */
	public void getAd(final String zoneId, final AdLoadCallback callback) {
		new Thread() {

			@Override
			public void run() {
				String html = null;
				try {
					html = fetch(zoneId);
				} catch (Exception e) {
					Log.i("CylerenManager", "ad request failed: " + e);
				}
				final String body = html;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (body == null) {
							callback.onLoadFailure();
						} else if (body.trim().length() == 0) {
							callback.onNoFill();
						} else {
							callback.onLoadSuccess(new CylerenAd(body));
						}
					}
				});
			}
		}.start();
	}

	private String fetch(String zoneId) throws Exception {
		String url = activity.getPackageManager().getApplicationInfo(
				activity.getPackageName(), PackageManager.GET_META_DATA).metaData
				.getString(AD_SERVER_KEY) + URLEncoder.encode(zoneId, "UTF-8");
		if (showAt != null) {
			url += "?showat=" + URLEncoder.encode(showAt, "UTF-8");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// an HTTP error throws here
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Loads the zone's ad into the empty container, and keeps it fresh through
	 * the controller that it returns.
	 */
	public CylerenController renderAd(String zoneId, ViewGroup container)
			throws ViewNotEmptyException {
		CylerenAd.requireEmpty(container);
		CylerenController controller = new CylerenController(this, zoneId, container);
		controller.resumeRefresh();
		return controller;
	}

	/**
	 * Shows the zone's ad over the activity: the one kept for it if there is
	 * one, else one loaded now.
	 */
	public void displayAd(final String zoneId) {
		SharedPreferences cache = activity.getSharedPreferences(CACHED_AD_PREFERENCES, Context.MODE_PRIVATE);
		String kept = cache.getString(zoneId, null);
		if (kept != null) {
			cache.edit().remove(zoneId).commit();
			display(zoneId, new CylerenAd(kept));
			return;
		}
		getAd(zoneId, new AdLoadCallback() {

			@Override
			public void onLoadSuccess(CylerenAd ad) {
				display(zoneId, ad);
			}

			@Override
			public void onNoFill() {
				Log.i("CylerenManager", "no display ad for zone " + zoneId);
			}

			@Override
			public void onLoadFailure() {
				Log.i("CylerenManager", "display ad failed for zone " + zoneId);
			}
		});
	}

	private void display(final String zoneId, CylerenAd ad) {
		ad.overlay(activity);
		if (!cacheNextAd) {
			return;
		}
		getAd(zoneId, new AdLoadCallback() {

			@Override
			public void onLoadSuccess(CylerenAd next) {
				activity.getSharedPreferences(CACHED_AD_PREFERENCES, Context.MODE_PRIVATE).edit()
						.putString(zoneId, next.html).commit();
			}

			@Override
			public void onNoFill() {
			}

			@Override
			public void onLoadFailure() {
			}
		});
	}

	public void setCacheNextAd(boolean cacheNextAd) {
		this.cacheNextAd = cacheNextAd;
	}

	/** The moment at which ads are shown; the server picks the ad for it. */
	public void setShowAt(String showAt) {
		this.showAt = showAt;
	}
}
