package com.zenmenix.bbsframework.core.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Checks for a newer version of the app and downloads it.
 * <p>
 * The version file is plain UTF-8 text, one field a line:
 * <pre>
 * versionCode        the newest version's code, an integer compared with the installed versionCode
 * download url       where the newest version's file is fetched from
 * message            optional; this line and any after it are the text shown to the user
 * </pre>
 * A newer code gives onUpdateFound(download url, message or null); an equal or lower one gives
 * onCheckFinished(1); a file that cannot be fetched or read gives onCheckFinished(-1).
 */
public class UpdateChecker {

	public interface UpdateListener {
		/**
		 * The check ended without an update: 1 when the installed version is the newest, another
		 * code when the check failed.
		 */
		void onCheckFinished(int code);

		void onUpdateFound(String url, String msg);

		/**
		 * The download manager could not take url; the listener opens it itself.
		 */
		void onLinkClicked(String url);
	}

	private static final int NO_UPDATE = 1;
	private static final int CHECK_FAILED = -1;

	private static final int TIMEOUT = 15000;

	private Context context;
	private UpdateListener listener;

	/**
	 * Reads and parses the version file in the background, and reports on the UI thread.
	 */
	private class CheckTask extends AsyncTask<String, Void, String[]> {

		@Override
		protected String[] doInBackground(String... params) {
			try {
				return parse(fetch(params[0]));
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (result == null) {
				listener.onCheckFinished(CHECK_FAILED);
				return;
			}
			long latest = Long.parseLong(result[0]);
			if (latest > getInstalledVersionCode())
				listener.onUpdateFound(result[1], result[2]);
			else
				listener.onCheckFinished(NO_UPDATE);
		}
	}

	public UpdateChecker(Context context) {
		this.context = context;
	}

	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts reading the version file at url; the listener hears the result.
	 */
	public void check(String url) {
		new CheckTask().execute(url);
	}

	/**
	 * Hands url to the system download manager, saving into the public Downloads folder. Where
	 * the download manager cannot take it, url goes to the listener's onLinkClicked.
	 */
	public void download(String url) {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (manager == null) {
			listener.onLinkClicked(url);
			return;
		}
		try {
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			String name = uri.getLastPathSegment();
			if (name != null)
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
			manager.enqueue(request);
		} catch (RuntimeException e) {
			// Not an http(s) url, no external storage, or the download manager is disabled.
			listener.onLinkClicked(url);
		}
	}

	private long getInstalledVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private static ArrayList<String> fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			ArrayList<String> lines = new ArrayList<String>();
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			reader.close();
			return lines;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Gives { versionCode, download url, message or null }; throws when the first two are missing
	 * or the code is not a number.
	 */
	private static String[] parse(ArrayList<String> lines) {
		if (lines.size() < 2)
			throw new IllegalArgumentException("version file needs a code and a url");
		long code = Long.parseLong(lines.get(0).trim());
		String url = lines.get(1).trim();
		if (url.length() == 0)
			throw new IllegalArgumentException("empty download url");
		StringBuilder message = new StringBuilder();
		for (int i = 2; i < lines.size(); i++) {
			if (message.length() > 0)
				message.append('\n');
			message.append(lines.get(i));
		}
		String msg = message.toString().trim();
		return new String[] { String.valueOf(code), url, msg.length() == 0 ? null : msg };
	}
}
