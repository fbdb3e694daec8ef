package com.ralvatra.driver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Blocking HTTP calls to the admin panel; run it off the main thread.
 */
public class ServiceHandler {

	/**
	 * Posts the pairs form-encoded (UTF-8); every caller passes method 2, ConnectDb.MODE_POST. Returns the response body,
	 * or null when the call fails or the status is not 2xx.
	 */
	public static String makeServiceCall(String url, int method, List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			byte[] body = encode(params).getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			return readBody(connection);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * With the system property adminpanel.url set (e.g. http://127.0.0.1:8090), sends the call to
	 * that base, keeping the path from /adminpanel/ on; otherwise returns the URL unchanged.
	 */
	public static String resolve(String url) {
		String base = System.getProperty("adminpanel.url");
		int index = url.indexOf("/adminpanel/");
		if (base == null || base.isEmpty() || index < 0) {
			return url;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + url.substring(index);
	}

	/**
	 * Body of a 2xx response as UTF-8 text, or null for any other status.
	 */
	public static String readBody(HttpURLConnection connection) throws Exception {
		int status = connection.getResponseCode();
		if (status < 200 || status > 299) {
			return null;
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	// A null value is sent as an empty string.
	private static String encode(List<NameValuePair> params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (NameValuePair pair : params) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		return query.toString();
	}
}
