/*
 * doInBackground fetches and parses the status page for the URL given to execute. It keeps that
 * URL and a failure code in fields that onPostExecute reads on the main thread to call the
 * Listener. Each failure code is set at the step that fails, and a network failure is the only one
 * that sends no empty TrackInfo.
 */
package com.cydalio.songs.pilal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a stream server's statistics from its SHOUTcast status page "/7.html" on the stream's
 * scheme, host and port. The page's body holds one line of seven comma-separated fields:
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title"
 * (the song title may itself hold commas).
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

	public interface Listener {
		void onTrackInfo(TrackInfo result);

		// code -1: the page gave no data, -2: network error, -3: the page could not be parsed
		void onError(String url, int code);
	}

	private final Listener listener;
	private String url;
	private int errorCode;

	public StreamTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		// Only the first URL is used.
		this.url = urls[0];
		String body;
		try {
			body = readStatusPage(this.url);
		} catch (IOException e) {
			// Covers a malformed URL, connection failure and the timeouts.
			this.errorCode = -2;
			return null;
		}

		// A non-200 reply also arrives here as null, so it counts as no data (-1).
		if (body == null || body.length() == 0) {
			this.errorCode = -1;
			return null;
		}

		// The limit of 7 keeps later commas in the last field: "5,1,10,100,4,128,A, B" gives
		// description "A, B".
		String[] fields = body.split(",", 7);
		// Text with fewer than six commas, such as an HTML error page, can't be parsed.
		if (fields.length < 7) {
			this.errorCode = -3;
			return null;
		}

		try {
			TrackInfo info = new TrackInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.description = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			this.errorCode = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		if (result != null) {
			listener.onTrackInfo(result);
		} else {
			listener.onError(this.url, this.errorCode);
			// A page that was reached but gave no info still ends in the (empty) info dialog.
			if (this.errorCode != -2) {
				listener.onTrackInfo(TrackInfo.empty());
			}
		}
	}

	// the text inside <body> of the status page, or null when the server has no such page
	private static String readStatusPage(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) status.openConnection();
		try {
			// 15 s each for connecting and for each read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// SHOUTcast serves the status page only to browsers; others get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();

			// The page is decoded as UTF-8.
			String page = out.toString("UTF-8");
			String lower = page.toLowerCase(Locale.US);
			int start = lower.indexOf("<body>");
			int end = lower.indexOf("</body>");
			// "<html><body>5,1,...</body></html>" yields "5,1,..."; without both tags in order,
			// the whole page is kept.
			if (start >= 0 && end > start) {
				page = page.substring(start + "<body>".length(), end);
			}
			return page.trim();
		} finally {
			connection.disconnect();
		}
	}
}
