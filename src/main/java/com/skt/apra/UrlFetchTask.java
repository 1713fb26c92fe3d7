/*
 * Fetches a URL's body as a string over the connection that the owning HttpsHelper opens. As a
 * Callable, it lets that fetch run on an executor.
 */
package com.skt.apra;

import com.skt.apra.log.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

class UrlFetchTask implements Callable<String> {
	final HttpsHelper owner;
	URL url;

	public UrlFetchTask(HttpsHelper owner, URL url) {
		this.owner = owner;
		this.url = url;
	}

	public String fetch() throws IOException {
		StringBuilder result = new StringBuilder();
		HttpURLConnection urlConnection = owner.openConnection(owner.context, url);
		// Only status 200 is read; any other code is logged and yields an empty string, the same
		// as an empty body.
		int responseCode = urlConnection.getResponseCode();
		if (responseCode == 200) {
			// Bytes decode as ISO-8859-1, and readLine drops line breaks, so a multi-line body
			// comes back joined without separators.
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "iso-8859-1"), 8);
			String line = null;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			reader.close();
		} else {
			AppLog.logError(null, "url = " + this.url + ", responseCode = " + responseCode);
		}
		urlConnection.disconnect();
		return result.toString();
	}

	@Override
	public String call() throws IOException {
		return fetch();
	}
}
