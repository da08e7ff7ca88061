/*
 * Unpacks each progress message's bundle and hands its percent and file name to
 * AppDownloader.onDownloadProgress.
 */
package mobi.cyleren.android.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * The main thread's side of DownloadThread's progress messages.
 */
final class HandlerCallback implements Handler.Callback {
	private final AppDownloader downloader;

	HandlerCallback(AppDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public boolean handleMessage(Message message) {
		Bundle data = message.getData();
		downloader.onDownloadProgress(data.getInt("percent"), data.getString("fileName"));
		// Returning true marks the message as handled, so the Handler's own handleMessage is not
		// called.
		return true;
	}
}
