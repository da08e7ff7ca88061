package mobi.cyleren.android.download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

final class DownloadThread extends Thread {

	private final String url;
	private AppDownloader downloader;

	/**
	 * Parametric constructor Initializes the downloader and the url
	 * 
	 * @param downloader
	 * @param urlstr
	 */
	DownloadThread(AppDownloader downloader, String urlstr) {
		super();
		this.downloader = downloader;
		this.url = urlstr;
	}

	@Override
	public final void run() {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())
				&& (downloader.context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {
			downloader.storage = "sdcard";
		} else {
			// the storage is not available
			downloader.storage = "internal";
		}
		String fileName = "TempFile" + new Random().nextInt(100) + ".apk";
		try {
			URL Url = new URL(this.url);
			downloader.connection = (HttpURLConnection) Url.openConnection();
			downloader.connection.connect();

			int filesize = downloader.connection.getContentLength();
			int bytes_read;
			int prev_progress = 0;
			downloader.inputStream = new BufferedInputStream(Url.openStream(), 8192);
			if (downloader.storage.trim().equalsIgnoreCase("sdcard")) {
				// Download into a folder on the external storage
				final File dir = new File(Environment
						.getExternalStorageDirectory(), "tempdownload");

				if (!dir.exists())
					dir.mkdir();
				downloader.tempFile = new File(dir, fileName);

			} else {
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
				downloader.completeSize = downloader.completeSize
						+ bytes_read;
				int progress = (int) ((downloader.completeSize * 100) / filesize);
				if (progress > prev_progress) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("percent",
							(int) ((downloader.completeSize * 100) / filesize));
					bundle.putString("fileName",
							downloader.tempFile.getAbsolutePath());
					message.setData(bundle);
					downloader.handler.sendMessage(message);
					prev_progress = progress;

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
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
