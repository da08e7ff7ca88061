/*
 * Downloads an application package, shows its progress in a status-bar notification, hands the
 * finished file to the system installer and, once the matching package is installed, fills a
 * tracking URL template and reports it. startDownload registers the cancel receiver, builds the
 * notification and the handler, then starts a DownloadThread. That thread writes through this
 * object's stream, file and connection fields and queues progress messages on the handler.
 * onDownloadProgress updates the notification until 100. It then parses the archive and either
 * deletes it, when the package is already installed, or launches the installer and registers a
 * PackageInstallReceiver, which calls fillUrlAndSend and deletes the file at apkPath.
 */
package mobi.cyleren.android.download;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Random;

import mobi.cyleren.android.ads.CylerenConstants;

/**
 * From this class application gets downloaded along with
 * the notification change in status bar.
 * 
 */
public final class AppDownloader implements CylerenConstants {
	NotificationManager notificationManager;
	private ProgressNotification progressNotification;
	Context context;
	/**
	 * Random value from 0 to 99; it keys both the progress notification and the cancel broadcast
	 * action built in startDownload, so the two stay matched for this downloader.
	 */
	int notificationId;
	CancelReceiver cancelReceiver;
	String urlTemplate;
	String packageName;
	/**
	 * Path of the downloaded archive, refreshed on every progress call and read by
	 * PackageInstallReceiver to delete the file after installation.
	 */
	String apkPath;
	/**
	 * Set only while waiting for the install broadcast; PackageInstallReceiver unregisters it and
	 * sets it back to null.
	 */
	PackageInstallReceiver packageReceiver = null;
	/**
	 * Running byte count written by DownloadThread; it is divided by the content length to get the
	 * percentage.
	 */
	long completeSize=0;
	/**
	 * tempFile, the two streams and the connection are filled by DownloadThread and closed in its
	 * finally block; its failure path checks tempFile to see whether the file was already removed.
	 */
	File tempFile = null;
	InputStream inputStream = null;
	HttpURLConnection connection=null;
	/**
	 * Either "sdcard" or "internal", chosen by DownloadThread before the file location is picked.
	 */
	String storage;
	OutputStream outputStream = null;
	/**
	 * Created in startDownload; DownloadThread sends progress messages and posts its failure
	 * handling here.
	 */
	Handler handler;
	/**
	 * Constructor
	 * 
	 * @param context
	 *            of the application
	 */
	public AppDownloader(Context context, String urlTemplate) {
		this.context = context;
		this.urlTemplate = urlTemplate;
		notificationId = new Random().nextInt(100);
	}

	/**
	 * Deletes the file at the given path if it exists.
	 * 
	 * @param completeFilePath
	 */
	static void deleteFile(String completeFilePath) {
		File file = new File(completeFilePath);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Utility method checks if the application is already installed on user
	 * phone
	 * 
	 * @param packageName
	 * @return true if package is installed
	 */
	private boolean isInstalled(String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean installed = true;
		// getPackageInfo throws NameNotFoundException for an unknown package, which is the only
		// way installed becomes false.
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Fills the placeholders of the tracking URL and sends it in the
	 * background.
	 */
	@SuppressLint("InlinedApi")
	public final void fillUrlAndSend() {
		// Nothing is filled or sent when the template is null or only whitespace. Each placeholder
		// is replaced everywhere it occurs and the result is written back to urlTemplate, so a
		// later call finds no placeholders left; for example "...?a=<actiontype>&p=<platform>"
		// becomes "...?a=d&p=AN".
		if (urlTemplate != null && urlTemplate.trim().length()>0) {
			try {
				if (this.urlTemplate.indexOf("<actiontype>") != -1) {
					this.urlTemplate = this.urlTemplate.replace(
							"<actiontype>", URLEncoder.encode("d", "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				// <csecs> here and <tdur> below are replaced with empty strings.
				if (this.urlTemplate.indexOf("<csecs>") != -1) {
					this.urlTemplate = this.urlTemplate.replace(
							"<csecs>", URLEncoder.encode("", "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				if (this.urlTemplate.indexOf("<tdur>") != -1) {
					this.urlTemplate = this.urlTemplate.replace("<tdur>",
							URLEncoder.encode("", "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Label of the host application, not of the downloaded one; if the lookup fails
			// appName stays null and <mn> is left in the URL.
			String appName = null;
			try {
				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo applicationInfo = packageManager
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				appName = (String) applicationInfo
						.loadLabel(packageManager);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			try {
				if (appName != null) {
					if (this.urlTemplate.indexOf("<mn>") != -1) {
						this.urlTemplate = this.urlTemplate.replace("<mn>",
								URLEncoder.encode(appName, "UTF-8"));
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// A WebView is built only to read the default user agent string.
			WebView view = new WebView(context);
			String useragent = view.getSettings().getUserAgentString();
			try {
				if (this.urlTemplate.indexOf("<useragent>") != -1) {
					this.urlTemplate = this.urlTemplate.replace("<useragent>",
							URLEncoder.encode(useragent, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String modelinfo = Build.MODEL;
			try {
				if (this.urlTemplate.indexOf("<model>") != -1) {
					this.urlTemplate = this.urlTemplate.replace("<model>",
							URLEncoder.encode(modelinfo, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String platform = "AN";
			try {
				if (this.urlTemplate.indexOf("<platform>") != -1) {
					this.urlTemplate = this.urlTemplate.replace("<platform>",
							URLEncoder.encode(platform, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The same ANDROID_ID value fills both <platformuniquekey> and <aid>.
			String androidId = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);

			try {
				if (this.urlTemplate.indexOf("<platformuniquekey>") != -1) {
					this.urlTemplate = this.urlTemplate.replace(
							"<platformuniquekey>",
							URLEncoder.encode(androidId, "UTF-8"));
				}
				if (this.urlTemplate.indexOf("<aid>") != -1) {
					this.urlTemplate = this.urlTemplate.replace("<aid>",
							URLEncoder.encode(androidId, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Started only after every replacement, and given this object, whose urlTemplate now
			// holds the filled URL.
			new ReportThread(this).start();
		}
	}

	/**
	 * Called with the download progress; at 100 the downloaded package is
	 * handed to the installer.
	 * 
	 * @param progress
	 * @param absoluteDestPath
	 */
	public final void onDownloadProgress(int progress, String absoluteDestPath) {
		apkPath = absoluteDestPath;
		// DownloadThread reports 100 either from its loop when the length is known or after the
		// loop when it is not. This branch unregisters cancelReceiver, so it must run only once
		// per startDownload.
		if (progress == 100) {
			// Cancel the progress bar
			notificationManager.cancel(notificationId);
			context.unregisterReceiver(cancelReceiver);
			PackageManager packageManager = context.getPackageManager();
			// Blocks the calling thread for 300 ms before the archive is read.
			SystemClock.sleep(300);
			// Returns null when the file is not a readable package; that case only shows a message
			// and leaves the file in place.
			PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
					absoluteDestPath, PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				packageName = packageInfo.packageName;
				if (packageName != null && !TextUtils.isEmpty(packageName)) {
					// An already installed package is not reinstalled; its archive is deleted
					// straight away.
					if (isInstalled(packageName)) {
						Toast.makeText(context, "Application already installed",
								Toast.LENGTH_SHORT).show();
						deleteFile(absoluteDestPath);
					} else {
						Intent installIntent = new Intent(
								Intent.ACTION_VIEW);
						// NEW_TASK is required when starting an activity from a context that is
						// not an Activity.
						installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						installIntent.setDataAndType(
								Uri.fromFile(new File(absoluteDestPath)),
								"application/vnd.android.package-archive");
						context.startActivity(installIntent);
						IntentFilter filter = new IntentFilter();
						filter.addAction(Intent.ACTION_PACKAGE_ADDED);
						// Package broadcasts carry a "package:" data URI, so the filter must
						// declare that scheme or it matches nothing.
						filter.addDataScheme("package");
						packageReceiver = new PackageInstallReceiver(this);
						context.registerReceiver(packageReceiver,
								filter);
					}
				}

			} else {
				Toast.makeText(context,
						"Could not parse package contents.", Toast.LENGTH_SHORT)
						.show();
			}

		} else {
			// update the progress of the notification
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
				progressNotification.contentText = "Download Progress: " + progress
						+ " %";
			} else {
				// Before API 12 only the text shows progress; later versions also fill the bar
				// fields, e.g. progress 42 gives a bar at 42 of 100 and the text "Download
				// Progress:  42 %".
				progressNotification.progressMax = 100;
				progressNotification.progress = progress;
				progressNotification.progressIndeterminate = false;
				progressNotification.contentText = "Download Progress:  "
						+ progress + " %";
			}
			// Reusing notificationId replaces the previous notification instead of adding a new
			// one.
			notificationManager.notify(notificationId,
					progressNotification.build());

		}
	}

	/**
	 * Method to start the download process
	 * 
	 * @param urlString
	 * @throws Exception
	 */
	@SuppressLint({ "WorldWriteableFiles", "WorldReadableFiles", "HandlerLeak" })
	public final void startDownload(String urlString) throws Exception {
		// The notification manager, notification, cancel receiver and handler are all set up
		// before the thread starts, since the thread may report progress or failure at once.
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		progressNotification = new ProgressNotification(context);
		progressNotification.contentTitle = "Downloading Application";
		progressNotification.contentText = "Download in progress";
		// The icon is looked up by resource name in the host package; getIdentifier returns 0 if
		// no such drawable exists.
		progressNotification.setSmallIcon(context.getResources().getIdentifier("cyleren_progress",
				"drawable", context.getPackageName()));
		cancelReceiver = new CancelReceiver(this);
		// The action carries notificationId and matches the PendingIntent below, so a broadcast
		// sent through the notification's content intent reaches this downloader's CancelReceiver.
		context.registerReceiver(cancelReceiver, new IntentFilter(
				"mobi.cyleren.cancel.download" + notificationId));
		progressNotification.contentIntent = PendingIntent
				.getBroadcast(context, 0, new Intent(
						"mobi.cyleren.cancel.download" + notificationId), PendingIntent.FLAG_IMMUTABLE);

		HandlerCallback handlerCallback = new HandlerCallback(this);
		// Handler(Callback) binds to the Looper of the current thread, so startDownload must be
		// called from a thread that has one.
		handler = new Handler(handlerCallback);
		DownloadThread downloadThread = new DownloadThread(
				this, urlString);
		downloadThread.start();
	}

}
