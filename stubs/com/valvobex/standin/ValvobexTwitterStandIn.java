/*
 * Stand-in for Twitter's OAuth and REST service, which can't be had here: it serves the Twitter
 * accounts of the stand-in server's data file to the served twitter4j, pointed here by
 * twitter4j.properties. The authentication page signs in the account that the data file names for
 * this device and redirects to the callback with oauth_verifier; the exchange uses the request
 * token up; the access token carries user id and screen name; users/show and friends/ids
 * (cursored, two ids a page) answer from the accounts. OAuth signatures are not checked.
 */
package com.valvobex.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ValvobexTwitterStandIn
{
	private static final int IDS_PAGE = 2;
	/** Cursors are opaque numbers past the int range, as Twitter's are: this plus the page start. */
	private static final long CURSOR_BASE = 1400000000000000000L;
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final JSONObject twitter;
	/** Request token to callback URL, verifier to account, access token to account. */
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, JSONObject> verifiers = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> accessTokens = new HashMap<String, JSONObject>();
	private int next = 1;

	ValvobexTwitterStandIn(JSONObject twitter)
	{
		this.twitter = twitter;
	}

	void handle(HttpExchange exchange) throws IOException
	{
		URI uri = exchange.getRequestURI();
		String path = uri.getPath().substring("/twitter/".length());
		Map<String, String> p = ValvobexStandInServer.query(uri);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!body.isEmpty())
			p.putAll(ValvobexStandInServer.query(URI.create("?" + body)));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null)
		{
			Matcher m = OAUTH_PARAM.matcher(authorization);
			while (m.find())
				p.put(m.group(1), java.net.URLDecoder.decode(m.group(2), "UTF-8"));
		}
		try
		{
			synchronized (this)
			{
				if (path.equals("oauth/authenticate"))
				{
					String verifier = "verifier" + next++;
					String callback = callbacks.get(p.get("oauth_token"));
					if (callback == null)
						throw new IllegalArgumentException("unknown request token");
					verifiers.put(verifier, account("screen_name", twitter.getString("signedIn")));
					exchange.getResponseHeaders().set("Location", callback + "?oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + verifier);
					ValvobexStandInServer.respond(exchange, 302, "text/html", "<a href=\"" + callback + "\">Signed in</a>");
				}
				else
				{
					ValvobexStandInServer.respond(exchange, 200, path.startsWith("oauth/") ? "text/plain" : "application/json", answer(path, p));
				}
			}
		}
		catch (Exception e)
		{
			ValvobexStandInServer.respond(exchange, 401, "application/json",
					"{\"errors\":[{\"code\":89,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}]}");
		}
	}

	private String answer(String path, Map<String, String> p) throws JSONException
	{
		if (path.equals("oauth/request_token"))
		{
			String token = "request" + next++;
			callbacks.put(token, p.get("oauth_callback"));
			return "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&oauth_callback_confirmed=true";
		}
		if (path.equals("oauth/access_token"))
		{
			if (callbacks.remove(p.get("oauth_token")) == null)
				throw new IllegalArgumentException("Invalid or expired request token");
			JSONObject account = verifiers.remove(p.get("oauth_verifier"));
			if (account == null)
				throw new IllegalArgumentException("Invalid or expired verifier");
			String token = "access" + next++;
			accessTokens.put(token, account);
			return "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&user_id=" + account.getLong("id")
					+ "&screen_name=" + account.getString("screen_name");
		}
		JSONObject me = accessTokens.get(p.get("oauth_token"));
		if (me == null)
			throw new IllegalArgumentException("Invalid or expired token");
		if (path.equals("1.1/users/show.json"))
		{
			JSONObject user = p.containsKey("screen_name") ? account("screen_name", p.get("screen_name")) : account("id", p.get("user_id"));
			JSONObject json = new JSONObject(user.toString());
			json.remove("friends");
			return json.put("id_str", String.valueOf(user.getLong("id"))).put("created_at", "Mon Jan 02 10:00:00 +0000 2012").toString();
		}
		if (path.equals("1.1/friends/ids.json"))
		{
			// Cursor -1 is the first page; each next cursor tells where the next page starts, 0
			// after the last.
			JSONArray friends = me.getJSONArray("friends");
			long cursor = Long.parseLong(p.containsKey("cursor") ? p.get("cursor") : "-1");
			int start = cursor == -1 ? 0 : Math.toIntExact(cursor - CURSOR_BASE);
			JSONArray ids = new JSONArray();
			for (int i = start; i < friends.length() && i < start + IDS_PAGE; i++)
				ids.put(friends.getLong(i));
			long nextCursor = start + IDS_PAGE < friends.length() ? CURSOR_BASE + start + IDS_PAGE : 0;
			return new JSONObject().put("ids", ids).put("next_cursor", nextCursor).put("previous_cursor", 0).toString();
		}
		throw new IllegalArgumentException("Unknown path: " + path);
	}

	private JSONObject account(String key, String value) throws JSONException
	{
		JSONArray accounts = twitter.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++)
			if (accounts.getJSONObject(i).getString(key).equals(value))
				return accounts.getJSONObject(i);
		throw new IllegalArgumentException("Unknown account: " + value);
	}
}
