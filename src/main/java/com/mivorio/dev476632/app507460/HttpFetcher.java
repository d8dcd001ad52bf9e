package com.mivorio.dev476632.app507460;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** Plain HttpURLConnection helpers for FileDownloader. */
public final class HttpFetcher {

	/** Told of a transfer's size and progress; onProgress returning true stops the transfer. */
	public interface TransferListener {
		int bufferSize();

		boolean onProgress(long bytesRead);

		void setTotalBytes(long total);
	}

	private HttpFetcher() {
	}

	/**
	 * Connects and checks the answer. Redirects are followed, also between http and https, which
	 * HttpURLConnection does not do itself. A non-2xx answer throws.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeoutMs);
			conn.setReadTimeout(readTimeoutMs);
			if (acceptHeader != null) {
				conn.setRequestProperty("Accept", acceptHeader);
			}
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			int code = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			if (code >= 300 && code < 400 && location != null && redirects < 5) {
				url = new URL(new URL(url), location).toString();
				conn.disconnect();
				continue;
			}
			if (code < 200 || code >= 300) {
				conn.disconnect();
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
			}
			return conn;
		}
	}

	/** True when the answer's Content-Type, without parameters, is one of mimeTypes. */
	public static boolean isContentTypeIn(HttpURLConnection conn, Collection<String> mimeTypes) {
		String type = conn.getContentType();
		if (type == null) {
			return false;
		}
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		return mimeTypes.contains(type.trim().toLowerCase(Locale.US));
	}

	/**
	 * Writes the body to file, calling onProgress each time another bufferSize() bytes have
	 * arrived and at the end. A stopped or failed transfer leaves no file behind.
	 */
	public static void downloadToFile(HttpURLConnection conn, File file, TransferListener listener) throws IOException {
		listener.setTotalBytes(conn.getContentLength());
		long step = listener.bufferSize();
		long done = 0;
		long next = step;
		boolean stopped = false;
		byte[] buffer = new byte[64 * 1024];
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			int read;
			while (!stopped && (read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				if (done >= next) {
					next = done + step;
					stopped = listener.onProgress(done);
				}
			}
			if (!stopped) {
				stopped = listener.onProgress(done);
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			conn.disconnect();
		}
		if (stopped) {
			file.delete();
		}
	}
}
