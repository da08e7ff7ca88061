package mobi.cyleren.android.ads;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * An ad that the server sent: its HTML, shown in a banner or over the whole
 * activity.
 */
public class CylerenAd {
	final String html;

	CylerenAd(String html) {
		this.html = html;
	}

	public void show(Activity activity, ViewGroup container)
			throws ViewNotEmptyException {
		requireEmpty(container);
		container.addView(webView(activity));
	}

	static void requireEmpty(ViewGroup container) throws ViewNotEmptyException {
		if (container.getChildCount() > 0) {
			throw new ViewNotEmptyException("The ad container already holds a view");
		}
	}

	/**
	 * Shows the ad over the whole activity, until back closes it; may be called
	 * off the main thread.
	 */
	public void overlay(final Activity activity) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Dialog dialog = new Dialog(activity,
						android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				dialog.setContentView(webView(activity));
				dialog.show();
			}
		});
	}

	private WebView webView(Activity activity) {
		WebView view = new WebView(activity);
		view.loadData(html, "text/html", "UTF-8");
		return view;
	}
}
