/*
 * Stand-in for the Facebook client SDK's utilities: parses a Graph reply.
 */
package com.valvobex.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class ValvobexUtil
{
	/**
	 * A reply carrying an "error" object or string becomes a ValvobexFacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, ValvobexFacebookError
	{
		JSONObject json = new JSONObject(response);
		if (json.has("error"))
		{
			JSONObject error = json.optJSONObject("error");
			throw new ValvobexFacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}
