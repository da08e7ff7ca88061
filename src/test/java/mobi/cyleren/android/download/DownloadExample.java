package mobi.cyleren.android.download;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays an app that downloads another app with AppDownloader, and the device
 * around it (the user's tap with -Dtap=true, and the installer), printing what
 * the device shows.
 * mvn -q test -Dtest=DownloadExample [-Dapk=URL] [-Dtrack=URL] [-Dtap=true]
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

	@Test
	public void play() throws Exception {
		String server = "http://127.0.0.1:8000/";
		String apk = System.getProperty("apk", server + "app.apk");
		// Boolean.getBoolean reads the tap system property, and gives false unless it is set to
		// true.
		boolean tap = Boolean.getBoolean("tap");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device-42");
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		ShadowLooper looper = shadowOf(getMainLooper());
		System.out.println("startDownload(" + apk + ")");
		new AppDownloader(activity, System.getProperty("track", server
				+ "track?action=<actiontype>&app=<mn>&model=<model>&platform=<platform>&aid=<aid>&ua=<useragent>"))
				.startDownload(apk);
		String shown = "";
		// Running until the thread is gone and the looper is idle means progress posted just
		// before the thread ended is still printed.
		while (downloading() || !looper.isIdle()) {
			if (looper.isIdle()) {
				// Sleeping while idle gives the download thread time instead of spinning.
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
			String now = "notifications: " + notifications.size();
			for (Notification notification : notifications.getAllNotifications()) {
				now += " [" + notification.extras.get(Notification.EXTRA_TITLE) + ": "
						+ notification.extras.get(Notification.EXTRA_TEXT) + "]";
				// Clearing tap makes the notification be tapped once, on the first pass that sees
				// it.
				if (tap) {
					tap = false;
					System.out.println("the user taps the notification");
					notification.contentIntent.send();
				}
			}
			now += ", toast: " + ShadowToast.getTextOfLatestToast() + ", started: "
					+ shadowOf(activity).peekNextStartedActivity();
			// Only changed states are printed, so each distinct progress line appears once.
			if (!now.equals(shown)) {
				System.out.println(shown = now);
			}
		}
		Intent install = shadowOf(activity).getNextStartedActivity();
		if (install != null) {
			File file = new File(install.getData().getPath());
			// The package name comes from the downloaded file itself, so the broadcast names what
			// the file holds.
			String packageName = activity.getPackageManager().getPackageArchiveInfo(file.getPath(), 0).packageName;
			System.out.println("the installer installs " + packageName + " from " + file);
			activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
			looper.idle();
			// Joining each ReportThread lets the install report finish before the file list is
			// printed.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof ReportThread) {
					thread.join();
				}
			}
		}
		System.out.println("files left in the app's storage: " + Arrays.toString(activity.fileList()));
	}

	private static boolean downloading() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof DownloadThread) {
				return true;
			}
		}
		return false;
	}
}
