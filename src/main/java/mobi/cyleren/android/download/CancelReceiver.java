package mobi.cyleren.android.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast that tapping the progress notification sends, and
 * cancels the download.
 */
final class CancelReceiver extends BroadcastReceiver {
	private final AppDownloader downloader;

	CancelReceiver(AppDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// DownloadThread's next write fails, and the thread ends
			downloader.outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// progress that is still queued is dropped
		downloader.handler.removeCallbacksAndMessages(null);
		if (downloader.tempFile != null) {
			AppDownloader.deleteFile(downloader.tempFile.getAbsolutePath());
		}
		downloader.notificationManager.cancel(downloader.notificationId);
		downloader.context.unregisterReceiver(this);
	}
}
