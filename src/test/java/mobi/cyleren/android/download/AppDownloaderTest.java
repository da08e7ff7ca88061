/*
 * Drives AppDownloader against a local TestServer under Robolectric and checks each path a
 * download can take. A finished APK goes to the installer and its install is reported to the
 * tracking URL; tapping the notification cancels it; a body without a length still installs; a
 * missing file fails. An already installed app and a body that is not a package are both refused.
 * The download runs on a DownloadThread that posts back to the main looper, so each test waits
 * with waitFor, which runs that looper while it polls.
 */
package mobi.cyleren.android.download;

import static android.os.Looper.getMainLooper;
import static mobi.cyleren.android.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import mobi.cyleren.android.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** AppDownloader as an app uses it, against the tests' server. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloaderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		// A fixed ANDROID_ID lets the report's aid field be matched as device7.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device7");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Serves the file at /file and starts its download; tests that do not check reporting pass
	 * null as track.
	 */
	private AppDownloader download(byte[] file, String track) throws Exception {
		server.bodies.put("/file", file);
		AppDownloader downloader = new AppDownloader(app, track);
		downloader.startDownload(server.url("/file"));
		return downloader;
	}

	private String last() {
		return server.requests.get(server.requests.size() - 1);
	}

	private static byte[] stub(String name) throws Exception {
		// Reads a prepared file from stubs/adserver, relative to the directory the tests run in.
		return Files.readAllBytes(Paths.get("stubs/adserver", name));
	}

	@Test
	public void downloadedAppGoesToTheInstallerAndItsInstallIsReported() throws Exception {
		server.bodies.put("/track", new byte[0]);
		// Each angle-bracket placeholder is expected to be filled in by the downloader before the
		// report is sent.
		download(stub("app.apk"), server.url("/track?t=<actiontype>&mn=<mn>&m=<model>&p=<platform>&aid=<aid>&ua=<useragent>"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.exists());
		// Plays the installer's broadcast for the installed package; the report and the APK's
		// deletion are expected to follow it.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		waitFor(() -> last().startsWith("/track"));
		// Only t, mn, m, p and aid have fixed expected values; the user agent only has to have no
		// placeholder left.
		assertTrue(last(), last().matches("/track\\?t=d&mn=Cyleren\\+Demo&m=robolectric&p=AN&aid=device7&ua=[^<>]+"));
		assertFalse(apk.exists());
	}

	@Test
	public void tappingTheProgressNotificationCancelsTheDownload() throws Exception {
		// 50 ms between 1 KB chunks makes the 40 KB body take about 40 × 50 = 2000 ms, time enough
		// to tap the notification.
		server.chunkDelay = 50;
		AppDownloader downloader = download(new byte[40 * 1024], null);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor(() -> notifications.size() == 1);
		notifications.getAllNotifications().get(0).contentIntent.send();
		// The download is over once no DownloadThread is alive; the idle that follows runs
		// whatever is still queued on the main looper.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DownloadThread));
		shadowOf(getMainLooper()).idle();
		assertEquals(0, notifications.size());
		assertFalse(downloader.tempFile.exists());
		// Fewer bytes than the file prove the download stopped early instead of finishing.
		assertTrue(downloader.completeSize < 40 * 1024);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void downloadWithoutLengthIsInstalledAndAFailedOneIsTold() throws Exception {
		// A zero length makes the server send the body chunked, so the downloader cannot know its
		// size in advance.
		server.noLength = true;
		download(stub("app.apk"), null);
		waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
		// /missing has no body, so the server answers 404.
		new AppDownloader(app, null).startDownload(server.url("/missing"));
		waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void installedAppOrNoPackageIsToldNotInstalled() throws Exception {
		// This file is expected to be told as already installed, and its temporary file removed.
		AppDownloader downloader = download(stub("own.apk"), null);
		waitFor(() -> "Application already installed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(downloader.tempFile.exists());
		// A body that is not an APK is expected to give the parse-failure toast and start no
		// installer.
		download("<p>no package</p>".getBytes(), null);
		waitFor(() -> "Could not parse package contents.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
