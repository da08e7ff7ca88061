package mobi.cyleren.android.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that listens for the PACKAGE_ADDED intent.
 * 
 * 
 */
public final class PackageInstallReceiver extends BroadcastReceiver {
	private AppDownloader downloader;

	/**
	 * Constructor
	 * 
	 * @param downloader
	 */
	public PackageInstallReceiver(AppDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			// strip the "package:" prefix of the data uri
			String receivedPackageName = intent.getData().toString()
					.substring(8, intent.getData().toString().length());
			if (downloader.packageName != null && receivedPackageName != null
					&& downloader.packageName.length() > 0
					&& receivedPackageName.length() > 0
					&& downloader.packageName.trim().equalsIgnoreCase(
							receivedPackageName.trim())) {
				downloader.fillUrlAndSend();
				/*
				 * unregister the receiver
				 */
				context.unregisterReceiver(downloader.packageReceiver);
				downloader.packageReceiver = null;
				// finally delete the downloaded apk file
				AppDownloader.deleteFile(downloader.apkPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
