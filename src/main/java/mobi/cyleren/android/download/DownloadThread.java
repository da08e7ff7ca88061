package mobi.cyleren.android.download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Runs the HTTP download off the caller's thread, writing the body to a temporary .apk and sending
 * whole-percent progress to the owning AppDownloader's handler as messages carrying "percent" and
 * "fileName". The streams, the file and the connection live in AppDownloader fields, so they are
 * shared with it.
 */
final class DownloadThread extends Thread {

	private final String url;
	private AppDownloader downloader;

	/**
	 * Parametric constructor Initializes the downloader and the url
	 * 
	 * @param downloader
	 * @param urlString
	 */
	DownloadThread(AppDownloader downloader, String urlString) {
		this.downloader = downloader;
		this.url = urlString;
	}

	@Override
	public final void run() {
		// External storage is used only when it is mounted and WRITE_EXTERNAL_STORAGE is granted;
		// otherwise the app's private files directory is used.
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())
				&& (downloader.context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {
			downloader.storage = "sdcard";
		} else {
			// the storage is not available
			downloader.storage = "internal";
		}
		// Names such as TempFile37.apk, numbered from 0 to 99.
		String fileName = "TempFile" + new Random().nextInt(100) + ".apk";
		try {
			URL downloadUrl = new URL(this.url);
			downloader.connection = (HttpURLConnection) downloadUrl.openConnection();
			downloader.connection.connect();

			// getContentLength gives -1 when the server sends no length.
			int filesize = downloader.connection.getContentLength();
			int bytes_read;
			int prev_progress = 0;
			downloader.inputStream = new BufferedInputStream(downloadUrl.openStream(), 8192);
			if (downloader.storage.trim().equalsIgnoreCase("sdcard")) {
				// Download into a folder on the external storage
				final File dir = new File(Environment
						.getExternalStorageDirectory(), "tempdownload");

				// mkdir creates only the last folder level.
				if (!dir.exists())
					dir.mkdir();
				downloader.tempFile = new File(dir, fileName);

			} else {
				// Same directory and name that openFileOutput uses below, so tempFile points at
				// the file actually written.
				downloader.tempFile = new File(downloader.context.getFilesDir(), fileName);
			}
			// create file if file doesnt exist
			if (!downloader.tempFile.exists()) {
				downloader.tempFile.createNewFile();
			}
			if (downloader.storage.equalsIgnoreCase("sdcard"))
				downloader.outputStream = new FileOutputStream(downloader.tempFile);
			else {
				downloader.outputStream = downloader.context.openFileOutput(fileName,
						Context.MODE_WORLD_READABLE);
			}

			byte[] buffer = new byte[1024];
			while ((bytes_read = downloader.inputStream
					.read(buffer)) != -1) {
				downloader.outputStream.write(buffer, 0, bytes_read);
				// Example: with a 2048-byte body and 1024-byte reads, progress goes 50 then 100;
				// completeSize is a long, so multiplying by 100 does not overflow for large files.
				downloader.completeSize = downloader.completeSize
						+ bytes_read;
				// without a length (-1) the end of the stream is reported below
				int progress = filesize > 0 ? (int) ((downloader.completeSize * 100) / filesize) : 0;
				// Only rising percentages are sent, so each value reaches the handler at most once
				// and reads that leave the percentage unchanged send nothing.
				if (progress > prev_progress) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("percent", progress);
					bundle.putString("fileName",
							downloader.tempFile.getAbsolutePath());
					message.setData(bundle);
					downloader.handler.sendMessage(message);
					prev_progress = progress;

				}
			}
			// When the length was unknown, the loop only ever computed 0, so this message is the
			// only one that reports completion.
			if (filesize <= 0) {
				Message message = new Message();
				message.getData().putInt("percent", 100);
				message.getData().putString("fileName", downloader.tempFile.getAbsolutePath());
				downloader.handler.sendMessage(message);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// runs after the progress already queued; a tap that cancelled the download has deleted the file
			downloader.handler.post(new Runnable() {

				@Override
				public void run() {
					if (downloader.tempFile == null || downloader.tempFile.exists()) {
						downloader.notificationManager.cancel(downloader.notificationId);
						downloader.context.unregisterReceiver(downloader.cancelReceiver);
						Toast.makeText(downloader.context, "Download failed", Toast.LENGTH_SHORT).show();
					}
				}
			});
		} finally {
			// The output is flushed and closed first so the file is complete; this block runs on
			// success and on failure alike.
			try {
				if (downloader.outputStream != null) {
					downloader.outputStream.flush();
					downloader.outputStream.close();
				}
				if (downloader.inputStream != null) {
					downloader.inputStream.close();
				}
				if (downloader.connection != null) {
					downloader.connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
