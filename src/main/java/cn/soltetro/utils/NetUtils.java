/*
 * Sends HTTP requests for the service centre through HttpURLConnection. The POST form retries a
 * set number of times. The server host comes from AppServerUtils, which fetches it when none is
 * cached.
 */
package cn.soltetro.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP requests for the service centre. Each returns the reply body, or null on failure.
 */
public class NetUtils {

	/** The service centre's host: the app server's address, fetched when none is known. */
	public static String GetServerIPSync() {
		AppServerUtils appServer = AppServerUtils.getInstance();
		String ip = appServer.getServerIp();
		if (ip == null) {
			// The fetched address may itself be null, and callers get that null.
			ip = appServer.reGetServerIpFromServer();
		}
		return ip;
	}

	public static byte[] getHttpDataUsePost(String host, String path, String body, int timeoutMs, int tries) {
		// Joins host and path with a single '/'. The host may carry a ":port" of its own.
		return getHttpDataUsePost("http://" + host + "/" + path, body, timeoutMs, tries);
	}

	/**
	 * POSTs a form body, trying up to tries times.
	 */
	public static byte[] getHttpDataUsePost(String url, String body, int timeoutMs, int tries) {
		// Retries start at once with no delay. A tries of 0 or less sends nothing and returns
		// null.
		for (int i = 0; i < tries; i++) {
			byte[] data = request(url, body, timeoutMs, false);
			if (data != null) {
				return data;
			}
		}
		return null;
	}

	public static byte[] GetHttpData(String url, int timeoutMs, boolean useCaches) {
		return request(url, null, timeoutMs, useCaches);
	}

	/** A GET, or a POST of the body when there is one. */
	private static byte[] request(String url, String body, int timeoutMs, boolean useCaches) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setUseCaches(useCaches);
			// Only a null body gives a GET. An empty string is still sent as a POST with no
			// content.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes("utf-8"));
				}
			}
			// Any status other than 200 gives null, without the reply body being read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[4096];
				// The loop copies in 4 KB chunks until read returns −1 (or 0).
				for (int n; (n = in.read(buf)) > 0;) {
					data.write(buf, 0, n);
				}
			}
			return data.toByteArray();
		} catch (Exception e) {
			LogUtils.PST(e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on success, failure and the early null return alike.
				conn.disconnect();
			}
		}
	}
}
