package com.cyremex.songs.lasthits;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the song now playing from a Shoutcast v1 server's status page, 7.html at the stream's host
 * and port, whose body holds "listeners,status,peak,max,unique,bitrate,song".
 */
final class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {
	/** The page is not in the status page's form. */
	static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The server cannot be reached. */
	static final int ERROR_UNREACHABLE = -2;
	/** The answer is not an HTML page. */
	static final int ERROR_NOT_HTML = -3;

	private static final Pattern STATUS = Pattern.compile("<body>\\d+,\\d+,\\d+,\\d+,\\d+,\\d+,(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	interface Callback {
		void onTrackInfoLoaded(TrackInfo trackInfo);

		void onError(String url, int errorType);
	}

	private final Callback callback;
	private final Runnable onFailure;
	private String url;
	private int errorType;

	/**
	 * onFailure runs on the main thread after the callback is told of an error.
	 */
	TrackInfoLoader(Callback callback, Runnable onFailure) {
		this.callback = callback;
		this.onFailure = onFailure;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		this.url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(this.url), "/7.html").openConnection();
			// Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Throws where the server cannot be reached; getContentType alone would answer null.
			connection.getResponseCode();
			String type = connection.getContentType();
			if (type == null || !type.startsWith("text/html")) {
				this.errorType = ERROR_NOT_HTML;
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
			}
			Matcher matcher = STATUS.matcher(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
			if (!matcher.find()) {
				this.errorType = ERROR_NOT_STATUS_PAGE;
				return null;
			}
			return new TrackInfo(matcher.group(1).trim());
		} catch (IOException e) {
			this.errorType = ERROR_UNREACHABLE;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (trackInfo != null) {
			this.callback.onTrackInfoLoaded(trackInfo);
		} else {
			this.callback.onError(this.url, this.errorType);
			this.onFailure.run();
		}
	}
}
