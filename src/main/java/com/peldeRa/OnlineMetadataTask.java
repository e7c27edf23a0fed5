/*
 * fetches the status page of a SHOUTcast stream from the stream URL's scheme, host and port,
 * parses its seven comma-separated fields into a StreamInfo, and delivers it on the main thread. A
 * failure is recorded in failedSource and failure on the worker thread and read back in deliver,
 * so the listener gets onError first and then onStreamInfo with an empty StreamInfo.
 */
package com.peldeRa;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * reads a SHOUTcast stream's status page, /7.html on the stream's host and port
 */
public class OnlineMetadataTask extends LoaderTask<String, StreamInfo> {
	/**
	 * the page could not be had
	 */
	static final int ERROR_UNREACHABLE = -1;
	/**
	 * the page could not be read
	 */
	static final int ERROR_MALFORMED = -3;

	public interface Listener {
		void onStreamInfo(StreamInfo info);

		void onError(String source, int code);
	}

	private final Listener listener;
	private volatile String failedSource;
	/**
	 * volatile because load writes it on the worker thread and deliver reads it on the main
	 * thread; 0 means no failure.
	 */
	private volatile int failure;

	public OnlineMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo load(String streamUrl) {
		String page;
		try {
			Uri stream = Uri.parse(streamUrl);
			URL statusUrl = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			// SHOUTcast answers browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
				// ISO-8859-1 maps every byte to one character, so decoding cannot fail on any
				// byte.
				page = bytes.toString(StandardCharsets.ISO_8859_1.name());
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return failed(streamUrl, ERROR_UNREACHABLE);
		}
		// <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
		String body = page.replaceAll("(?is)<[^>]*>", "").trim();
		// the limit of 7 keeps commas inside the song title: "1,1,5,100,3,128,A, B" gives "A, B"
		// as the last field.
		String[] fields = body.split(",", 7);
		if (fields.length < 7) return failed(streamUrl, ERROR_MALFORMED);
		try {
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return failed(streamUrl, ERROR_MALFORMED);
		}
	}

	private StreamInfo failed(String source, int code) {
		failedSource = source;
		failure = code;
		return StreamInfo.empty();
	}

	@Override
	protected void deliver(StreamInfo info) {
		if (failure != 0) listener.onError(failedSource, failure);
		listener.onStreamInfo(info);
	}
}
