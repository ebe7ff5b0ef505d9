package com.valvobex.utils;

import com.valvobex.service.ValvobexConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot thread that GETs its URL and hands the body, parsed as a JSONObject, to its handler on
 * this background thread. What a network failure does is set by retryType.
 */
public class ValvobexJsonFetcher extends Thread {
	/**
	 * ERROR: a failure goes to handleError at once. RETRY: retried after a pause until it gets
	 * through. RETRY_AND_WARN: as RETRY, with handleNetworkWarning on the first failure.
	 */
	public enum ValvobexRetryType {
		VALVOBEX_RETRY_TYPE_ERROR,
		VALVOBEX_RETRY_TYPE_RETRY,
		VALVOBEX_RETRY_TYPE_RETRY_AND_WARN,
	}

	private static final long RETRY_DELAY = 2000;

	protected String url;
	private ValvobexJsonResponseHandler handler;
	public ValvobexRetryType retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY;

	public ValvobexJsonFetcher(String url, ValvobexJsonResponseHandler handler) {
		super();
		this.url = url;
		this.handler = handler;
	}

	@Override
	public void run() {
		boolean warned = false;
		for (;;) {
			String body;
			try {
				body = getBodyFromWeb();
			} catch (IOException e) {
				ValvobexLogger.d("JsonFetcher failed: " + url, e);
				if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR) {
					handler.handleError(this, e);
					return;
				}
				if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN && !warned) {
					warned = true;
					handler.handleNetworkWarning(this);
				}
				try {
					Thread.sleep(RETRY_DELAY);
					ValvobexConnectivityManager.instance.waitForConnection();
				} catch (InterruptedException ie) {
					return;
				}
				continue;
			}
			// A body that is not a JSON object is the server's answer, not a network failure, so
			// it is never retried.
			JSONObject json;
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				handler.handleError(this, e);
				return;
			}
			handler.handleResponse(this, json);
			return;
		}
	}

	private String getBodyFromWeb() throws IOException {
		ValvobexLogger.d("JsonFetcher: " + url);
		URLConnection conn = new URL(url).openConnection();
		conn.setUseCaches(false);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		is.close();
		return out.toString("UTF-8");
	}
}
