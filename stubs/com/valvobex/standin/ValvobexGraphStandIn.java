/*
 * Stand-in for the Facebook Graph service, which can't be had here: it serves the Facebook
 * accounts of the stand-in server's data file. oauth/authorize signs in the account that the data
 * file names for this device; me, me/friends (limit, offset) and me/feed answer for the account
 * that the access token belongs to. Errors come back as {"error": {"message", "type"}}.
 */
package com.valvobex.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ValvobexGraphStandIn
{
	private static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 3600;

	private final JSONObject facebook;
	private final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
	private final Map<String, JSONArray> feeds = new HashMap<String, JSONArray>();
	private int nextToken = 1;

	ValvobexGraphStandIn(JSONObject facebook)
	{
		this.facebook = facebook;
	}

	void handle(HttpExchange exchange) throws IOException
	{
		String reply;
		try
		{
			String path = exchange.getRequestURI().getPath().substring("/graph/".length());
			reply = answer(path, ValvobexStandInServer.query(exchange.getRequestURI())).toString();
		}
		catch (Exception e)
		{
			reply = "{\"error\":{\"type\":\"OAuthException\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}";
		}
		// Errors go out with status 200 here, whereas Facebook's Graph API sends them with an HTTP
		// 4xx status.
		ValvobexStandInServer.respond(exchange, 200, "application/json", reply);
	}

	private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException
	{
		if (path.equals("oauth/authorize"))
		{
			if (!facebook.getString("appId").equals(p.get("client_id")))
				throw new IllegalArgumentException("unknown app: " + p.get("client_id"));
			String token = "fbtoken" + nextToken++;
			tokens.put(token, account(facebook.getString("signedIn")));
			// The token stays valid until the server stops and expires_in is never enforced,
			// unlike Facebook, where tokens lapse.
			return new JSONObject().put("access_token", token).put("expires_in", TOKEN_LIFETIME_SECONDS);
		}
		JSONObject me = tokens.get(p.get("access_token"));
		if (me == null)
			throw new IllegalArgumentException("Invalid OAuth access token.");
		if (path.equals("me"))
		{
			JSONObject reply = new JSONObject();
			String fields = p.containsKey("fields") ? p.get("fields") : "id,first_name,last_name";
			for (String field : fields.split(","))
			{
				if (field.equals("hometown") && me.has("hometown"))
					reply.put("hometown", new JSONObject().put("name", me.getString("hometown")));
				else if (me.has(field))
					reply.put(field, me.get(field));
			}
			return reply;
		}
		if (path.equals("me/friends"))
		{
			JSONArray friends = me.getJSONArray("friends");
			int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
			int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : friends.length();
			JSONArray data = new JSONArray();
			for (int i = offset; i < friends.length() && i < offset + limit; i++)
			{
				JSONObject friend = account(friends.getString(i));
				data.put(new JSONObject().put("id", friend.getString("id")).put("name", friend.getString("first_name") + " " + friend.getString("last_name")));
			}
			return new JSONObject().put("data", data);
		}
		if (path.equals("me/feed"))
		{
			String id = me.getString("id");
			if (!feeds.containsKey(id))
				feeds.put(id, new JSONArray());
			// Reading or posting is chosen by whether description is present, not by the HTTP
			// method; Facebook needs POST to publish.
			if (!p.containsKey("description"))
				return new JSONObject().put("data", feeds.get(id));
			JSONObject post = new JSONObject().put("id", id + "_" + (feeds.get(id).length() + 1))
					.put("description", p.get("description")).put("picture", p.get("picture"));
			feeds.get(id).put(post);
			return new JSONObject().put("id", post.getString("id"));
		}
		throw new IllegalArgumentException("Unknown path: " + path);
	}

	private JSONObject account(String id) throws JSONException
	{
		JSONArray accounts = facebook.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++)
			if (accounts.getJSONObject(i).getString("id").equals(id))
				return accounts.getJSONObject(i);
		throw new IllegalArgumentException("Unknown account: " + id);
	}
}
