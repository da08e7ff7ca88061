package mobi.cyleren.android.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Keeps a rendered banner fresh: loads the zone's ad again every
 * REFRESH_INTERVAL, and a new ad replaces the banner.
 */
public class CylerenController implements CylerenConstants {
	private final CylerenManager manager;
	private final String zoneId;
	private final ViewGroup container;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final AdLoadCallback replaceBanner = new AdLoadCallback() {

		@Override
		public void onLoadSuccess(CylerenAd ad) {
			container.removeAllViews();
			try {
				ad.show(manager.activity, container);
			} catch (ViewNotEmptyException e) {
				// the container was just emptied
			}
		}

		@Override
		public void onNoFill() {
			// the banner stays
		}

		@Override
		public void onLoadFailure() {
			// the banner stays
		}
	};

	private final Runnable load = new Runnable() {

		@Override
		public void run() {
			manager.getAd(zoneId, replaceBanner);
			handler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	CylerenController(CylerenManager manager, String zoneId, ViewGroup container) {
		this.manager = manager;
		this.zoneId = zoneId;
		this.container = container;
	}

	public void stopRefresh() {
		handler.removeCallbacks(load);
	}

	/** Loads the ad at once and refreshes it again from then on. */
	public void resumeRefresh() {
		stopRefresh();
		load.run();
	}
}
