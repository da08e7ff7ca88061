/*
 * Makes one GET request to the downloader's urlTemplate, read when the thread runs, and ignores
 * the answer.
 */
package mobi.cyleren.android.download;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the tracking URL that AppDownloader.fillUrlAndSend filled, in the
 * background.
 */
final class ReportThread extends Thread {
	private final AppDownloader downloader;

	ReportThread(AppDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					downloader.urlTemplate).openConnection();
			// getResponseCode sends the request and waits for the status; the body is never read,
			// and any failure is only printed.
			connection.getResponseCode();
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
