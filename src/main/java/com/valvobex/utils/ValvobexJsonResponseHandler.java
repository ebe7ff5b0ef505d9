package com.valvobex.utils;

import org.json.JSONObject;

/**
 * Receives what a ValvobexJsonFetcher gets, on the fetcher's own thread.
 */
public interface ValvobexJsonResponseHandler {
	void handleResponse(ValvobexJsonFetcher fetcher, JSONObject json);

	void handleError(ValvobexJsonFetcher fetcher, Exception e);

	void handleNetworkWarning(ValvobexJsonFetcher fetcher);
}
