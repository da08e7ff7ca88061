package mobi.cyleren.android.ads;

/**
 * Answer to CylerenManager.getAd, given on the main thread.
 */
public interface AdLoadCallback {
	void onLoadSuccess(CylerenAd ad);

	void onNoFill();

	void onLoadFailure();
}
