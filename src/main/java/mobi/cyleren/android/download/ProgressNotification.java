/*
 * Holds the fields of a download's notification, which AppDownloader sets directly, and turns them
 * into a Notification through Notification.Builder each time build() is called.
 */
package mobi.cyleren.android.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * The status bar notification of a download: AppDownloader fills it, build()
 * makes it.
 */
final class ProgressNotification {
	private final Context context;
	private int smallIcon;
	String contentTitle;
	String contentText;
	PendingIntent contentIntent;
	int progressMax;
	int progress;
	boolean progressIndeterminate;

	ProgressNotification(Context context) {
		this.context = context;
	}

	ProgressNotification setSmallIcon(int smallIcon) {
		this.smallIcon = smallIcon;
		return this;
	}

	/**
	 * A new Notification is made on each call, so a change to a field appears only in one built
	 * after it; progressIndeterminate makes the bar ignore progressMax and progress.
	 */
	Notification build() {
		return new Notification.Builder(context).setSmallIcon(smallIcon)
				.setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(contentIntent)
				.setProgress(progressMax, progress, progressIndeterminate).build();
	}
}
