package mobi.cyleren.android.ads;

/**
 * Names and values that the SDK's classes share.
 */
public interface CylerenConstants {
	/** Manifest meta-data holding the ad server's address, to which a request adds the zone id */
	String AD_SERVER_KEY = "mobi.cyleren.android.ads.SERVER";
	/** SharedPreferences file keeping the next display ad of each zone */
	String CACHED_AD_PREFERENCES = "cyleren_cached_ad";
	/** Milliseconds between two loads of a rendered banner */
	long REFRESH_INTERVAL = 30000;
}
