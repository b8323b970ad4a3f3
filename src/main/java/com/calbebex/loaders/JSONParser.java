/*
 * Turns the name/value pairs into one URL-encoded query, sends it as the body for "POST" or
 * appends it to the URL for any other method, then reads the whole reply as text and parses it as
 * one JSON object. Failures are logged with the request URL.
 */
package com.calbebex.loaders;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/** Sends a GET or POST request with form parameters and parses the JSON reply */
public class JSONParser {
	private static final String TAG = "JSONParser";

	/**
	 * Never returns null: on any failure (I/O, HTTP error, bad JSON) the result is an empty object,
	 * so a caller's getInt("success") throws JSONException.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder query = new StringBuilder();
			for (NameValuePair pair : params) {
				// Pairs are joined with '&', and each name and value is encoded, so a=1 and b="x
				// y" give "a=1&b=x+y".
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}

			boolean post = method.equals("POST");
			if (!post && query.length() > 0) {
				// Adds "&" when the URL already has a query string, so "list.php?res=2" with "a=1"
				// becomes "list.php?res=2&a=1".
				url += (url.contains("?") ? "&" : "?") + query;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line ends, so '\n' is put back; the JSON parser skips it between
				// tokens.
				sb.append(line).append('\n');
			}
			reader.close();
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			Log.e(TAG, "Request to " + url + " failed", e);
			return new JSONObject();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
