/*
 * Stand-in for the Valvobex JSON-over-HTTP server, which can't be had here. Plain Java on the
 * JDK's HttpServer, holding everything in memory: it answers every command that
 * ValvobexProtocolWrapper sends with the fields its parsers read, and {"error": ...} for an
 * unknown command, user or post. Its data file gives the appData and may seed users, and the
 * Facebook and Twitter accounts that the Graph and Twitter stand-ins on the same port serve.
 *
 * Run: mvn -q compile exec:java -Dexec.args="PORT DATA_FILE"
 */
package com.valvobex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexStandInServer
{
	private static final String[] STRING_FIELDS = {"firstName", "lastName", "gender", "city", "state", "country", "zipcode", "email", "photoUrl", "data", "customString1", "customString2", "customString3"};
	private static final String[] LONG_FIELDS = {"facebookId", "twitterId", "age"};
	private static final String[] DOUBLE_FIELDS = {"customFloat1", "customFloat2", "customFloat3", "longitude", "latitude"};
	private static final double EARTH_RADIUS_METRES = 6371000;

	/** A user: its stored fields, plus location when known. */
	private static class User
	{
		final JSONObject fields = new JSONObject();
		final Set<User> following = new HashSet<User>();
		Double longitude, latitude;

		String key()
		{
			return fields.optString("appId") + "/" + fields.optString("userId");
		}
	}

	private static class Post
	{
		int id;
		User sender;
		String message, url, contentType;
		int replyTo;
		Date time;
		boolean deleted;
		final List<User> resenders = new ArrayList<User>();
	}

	/** One appearance of a post in the feeds: its first posting, or a resend. */
	private static class Entry
	{
		int id;
		Post post;
		User resender;
		Date time;
	}

	private static class Message
	{
		int changeNumber;
		User sender, recipient;
		String message, contentType;
		Date time;
	}

	private final JSONObject data;
	private final HttpServer server;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	private final List<Entry> entries = new ArrayList<Entry>();
	private final List<Message> messages = new ArrayList<Message>();
	private int nextUser = 1, nextFeed = 1, nextMessage = 1;

	public ValvobexStandInServer(int port, String dataFile) throws IOException, JSONException
	{
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		JSONArray seed = data.optJSONArray("users");
		for (int i = 0; seed != null && i < seed.length(); i++)
		{
			User user = new User();
			store(user, seed.getJSONObject(i));
			users.put(user.key(), user);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.createContext("/graph/", new ValvobexGraphStandIn(data.getJSONObject("facebook"))::handle);
		server.createContext("/twitter/", new ValvobexTwitterStandIn(data.getJSONObject("twitter"))::handle);
	}

	public static void main(String[] args) throws Exception
	{
		ValvobexStandInServer server = new ValvobexStandInServer(Integer.parseInt(args[0]), args[1]);
		server.start();
		System.out.println("Valvobex stand-in server on 127.0.0.1:" + server.getPort());
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		JSONObject reply;
		try
		{
			reply = answer(query(exchange.getRequestURI()));
		}
		catch (Exception e)
		{
			reply = new JSONObject();
			try
			{
				reply.put("error", String.valueOf(e.getMessage()));
			}
			catch (JSONException impossible)
			{
				throw new IOException(impossible);
			}
		}
		respond(exchange, 200, "application/json", reply.toString());
	}

	static void respond(HttpExchange exchange, int status, String contentType, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/** The query's parameters, decoded; a '+' in a value stands for a space, as URLEncoder writes it. */
	static Map<String, String> query(URI uri) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		String raw = uri.getRawQuery();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return params;
	}

	private synchronized JSONObject answer(Map<String, String> p) throws JSONException
	{
		String command = String.valueOf(p.get("command"));
		JSONObject reply = new JSONObject();
		if (command.equals("createUser"))
		{
			User user = new User();
			user.fields.put("appId", required(p, "appId"));
			user.fields.put("userId", "user" + nextUser++);
			users.put(user.key(), user);
			return reply.put("userId", user.fields.getString("userId"));
		}
		if (command.equals("getAppData"))
		{
			JSONObject appData = data.getJSONObject("appData");
			boolean current = String.valueOf(appData.getInt("changeNumber")).equals(p.get("changeNumber"));
			return reply.put("appData", current ? JSONObject.NULL : appData);
		}
		if (command.equals("sendMessage"))
		{
			Message message = new Message();
			message.changeNumber = nextMessage++;
			message.sender = user(p.get("senderAppId"), p.get("senderUserId"));
			message.recipient = user(p.get("appId"), p.get("userId"));
			message.message = required(p, "message");
			message.contentType = p.containsKey("contentType") ? p.get("contentType") : "text/plain";
			message.time = new Date();
			messages.add(message);
			return reply.put("result", "ok");
		}

		User me = user(p.get("appId"), p.get("userId"));
		if (command.equals("getUserData"))
		{
			return reply.put("user", toJson(me, me)).put("serverTime", dateFormat.format(new Date()));
		}
		if (command.equals("setUserData"))
		{
			JSONObject given = new JSONObject();
			for (Map.Entry<String, String> param : p.entrySet())
				given.put(param.getKey(), param.getValue());
			given.remove("appId");
			given.remove("userId");
			store(me, given);
			return reply.put("result", "ok");
		}
		if (command.equals("sendFeed2"))
		{
			Post post = new Post();
			post.id = nextFeed++;
			post.sender = me;
			post.message = required(p, "message");
			post.url = p.containsKey("url") ? p.get("url") : "";
			post.contentType = p.containsKey("contentType") ? p.get("contentType") : "text/plain";
			post.replyTo = p.containsKey("replyTo") ? Integer.parseInt(p.get("replyTo")) : 0;
			if (post.replyTo != 0)
				post(post.replyTo);
			post.time = new Date();
			posts.put(post.id, post);
			addEntry(post.id, post, null, post.time);
			return reply.put("result", "ok");
		}
		if (command.equals("getPopularFeeds2") || command.equals("getFeed2") || command.equals("getOtherFeed2"))
		{
			User other = command.equals("getOtherFeed2") ? user(p.get("otherAppId"), p.get("otherUserId")) : null;
			JSONArray feed = new JSONArray();
			List<Post> all = new ArrayList<Post>(posts.values());
			for (int i = all.size() - 1; i >= 0; i--)
			{
				Post post = all.get(i);
				if (post.deleted)
					continue;
				if (command.equals("getFeed2") && post.sender != me && !me.following.contains(post.sender))
					continue;
				if (other != null && post.sender != other)
					continue;
				feed.put(toJson(post, null, me));
			}
			return reply.put("messages", feed);
		}
		if (command.equals("getOneFeed2"))
		{
			return reply.put("feed", toJson(post(feedId(p)), null, me));
		}
		if (command.equals("resendFeed2"))
		{
			Post post = post(feedId(p));
			if (!post.resenders.contains(me))
				post.resenders.add(me);
			addEntry(nextFeed++, post, me, new Date());
			return reply.put("result", "ok");
		}
		if (command.equals("deleteResend"))
		{
			Post post = post(feedId(p));
			post.resenders.remove(me);
			entries.removeIf(e -> e.post == post && e.resender == me);
			return reply.put("result", "ok");
		}
		if (command.equals("getResenders2"))
		{
			return reply.put("users", toJson(post(feedId(p)).resenders, me));
		}
		if (command.equals("deleteFeed2"))
		{
			Post post = post(feedId(p));
			if (post.sender != me)
				throw new IllegalArgumentException("not your post: " + post.id);
			post.deleted = true;
			return reply.put("result", "ok");
		}
		if (command.equals("favoriteAdd") || command.equals("favoriteRemove"))
		{
			User other = user(p.get("otherAppId"), p.get("otherUserId"));
			if (command.equals("favoriteAdd"))
				me.following.add(other);
			else
				me.following.remove(other);
			return reply.put("result", "ok");
		}
		if (command.equals("getOtherFavorites"))
		{
			User other = user(p.get("otherAppId"), p.get("otherUserId"));
			List<User> list = new ArrayList<User>();
			if ("1".equals(p.get("direction")))
				list.addAll(other.following);
			else
				for (User user : users.values())
					if (user.following.contains(other))
						list.add(user);
			return reply.put("users", toJson(list, me));
		}
		if (command.equals("getChats") || command.equals("getChat"))
		{
			// Each other user's chat, messages newest first; chats by their newest message.
			Map<User, JSONArray> chats = new LinkedHashMap<User, JSONArray>();
			for (int i = messages.size() - 1; i >= 0; i--)
			{
				Message message = messages.get(i);
				if (message.sender != me && message.recipient != me)
					continue;
				User other = message.sender == me ? message.recipient : message.sender;
				if (!chats.containsKey(other))
					chats.put(other, new JSONArray());
				chats.get(other).put(toJson(message, me));
			}
			if (command.equals("getChat"))
			{
				User other = user(p.get("otherAppId"), p.get("otherUserId"));
				JSONArray chatMessages = chats.containsKey(other) ? chats.get(other) : new JSONArray();
				return reply.put("chat", new JSONObject().put("user", toJson(other, me)).put("messages", chatMessages));
			}
			JSONArray list = new JSONArray();
			for (Map.Entry<User, JSONArray> chat : chats.entrySet())
				list.put(new JSONObject().put("user", toJson(chat.getKey(), me)).put("messages", chat.getValue()));
			return reply.put("chats", list);
		}
		if (command.equals("update"))
		{
			if (p.containsKey("longitude") && p.containsKey("latitude"))
			{
				me.longitude = Double.parseDouble(p.get("longitude"));
				me.latitude = Double.parseDouble(p.get("latitude"));
			}
			int changeNumber = Integer.parseInt(p.get("changeNumber"));
			// Newest first, as in a chat: the inbox takes a sender's first message as its latest.
			JSONArray newMessages = new JSONArray();
			for (int i = messages.size() - 1; i >= 0; i--)
				if (messages.get(i).recipient == me && messages.get(i).changeNumber > changeNumber)
					newMessages.put(toJson(messages.get(i), me));
			reply.put("messages", newMessages);
			if ("1".equals(p.get("wantFeed2")))
			{
				int feedChangeNumber = Integer.parseInt(p.get("feedChangeNumber"));
				JSONArray feed = new JSONArray();
				for (Entry entry : entries)
				{
					User poster = entry.resender != null ? entry.resender : entry.post.sender;
					if (entry.id > feedChangeNumber && !entry.post.deleted && (poster == me || me.following.contains(poster)))
						feed.put(toJson(entry.post, entry, me));
				}
				reply.put("feed2", feed);
			}
			return reply;
		}
		if (command.equals("getNearbyUsers"))
		{
			double longitude = Double.parseDouble(p.get("longitude"));
			double latitude = Double.parseDouble(p.get("latitude"));
			long meters = Long.parseLong(p.get("meters"));
			JSONArray list = new JSONArray();
			for (User user : users.values())
			{
				if (user.longitude == null || user.latitude == null)
					continue;
				double distance = distance(latitude, longitude, user.latitude, user.longitude);
				if (distance <= meters)
				{
					JSONObject location = new JSONObject().put("longitude", user.longitude).put("latitude", user.latitude).put("distance", distance);
					list.put(toJson(user, me).put("location", location));
				}
			}
			return reply.put("users", list);
		}
		if (command.equals("getSocialNetworkFriends"))
		{
			String idField = "twitter".equals(p.get("network")) ? "twitterId" : "facebookId";
			Set<String> friendIds = new HashSet<String>();
			for (String id : String.valueOf(p.get("friendIds")).split(","))
				friendIds.add(id.trim());
			List<User> list = new ArrayList<User>();
			for (User user : users.values())
				if (user.fields.has(idField) && friendIds.contains(String.valueOf(user.fields.getLong(idField))))
					list.add(user);
			return reply.put("users", toJson(list, me));
		}
		throw new IllegalArgumentException("unknown command: " + command);
	}

	private void addEntry(int id, Post post, User resender, Date time)
	{
		Entry entry = new Entry();
		entry.id = id;
		entry.post = post;
		entry.resender = resender;
		entry.time = time;
		entries.add(entry);
	}

	private static String required(Map<String, String> p, String name)
	{
		String value = p.get(name);
		if (value == null)
			throw new IllegalArgumentException("missing " + name);
		return value;
	}

	private static int feedId(Map<String, String> p)
	{
		return Integer.parseInt(required(p, "feedId"));
	}

	private User user(String appId, String userId)
	{
		User user = users.get(appId + "/" + userId);
		if (user == null)
			throw new IllegalArgumentException("unknown user: " + appId + "/" + userId);
		return user;
	}

	private Post post(int id)
	{
		Post post = posts.get(id);
		if (post == null || post.deleted)
			throw new IllegalArgumentException("unknown post: " + id);
		return post;
	}

	/** Keeps the known user fields of given, numbers as numbers; longitude and latitude as the location. */
	private static void store(User user, JSONObject given) throws JSONException
	{
		for (String name : new String[] {"appId", "userId"})
			if (given.has(name))
				user.fields.put(name, given.getString(name));
		for (String name : STRING_FIELDS)
			if (given.has(name))
				user.fields.put(name, given.getString(name));
		for (String name : LONG_FIELDS)
			if (given.has(name))
				user.fields.put(name, Long.parseLong(given.getString(name)));
		for (String name : DOUBLE_FIELDS)
			if (given.has(name))
				user.fields.put(name, Double.parseDouble(given.getString(name)));
		if (user.fields.has("longitude") && user.fields.has("latitude"))
		{
			user.longitude = (Double) user.fields.remove("longitude");
			user.latitude = (Double) user.fields.remove("latitude");
		}
	}

	private int countPosts(User user)
	{
		int count = 0;
		for (Post post : posts.values())
			if (post.sender == user && !post.deleted)
				count++;
		return count;
	}

	/** The user as the asker sees it: counts, and whether the asker follows it. */
	private JSONObject toJson(User user, User asker) throws JSONException
	{
		JSONObject json = new JSONObject(user.fields.toString());
		int followers = 0;
		for (User other : users.values())
			if (other.following.contains(user))
				followers++;
		json.put("followers", followers);
		json.put("following", user.following.size());
		json.put("feeds", countPosts(user));
		json.put("isFavorite", asker.following.contains(user));
		return json;
	}

	private JSONArray toJson(List<User> list, User asker) throws JSONException
	{
		JSONArray array = new JSONArray();
		for (User user : list)
			array.put(toJson(user, asker));
		return array;
	}

	/** A post; through entry, that appearance of it, with entry's id and resend time. */
	private JSONObject toJson(Post post, Entry entry, User asker) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", entry != null ? entry.id : post.id);
		json.put("originalId", post.id);
		json.put("sender", toJson(post.sender, asker));
		json.put("message", post.message);
		json.put("url", post.url);
		json.put("contentType", post.contentType);
		json.put("replyTo", post.replyTo);
		if (post.replyTo != 0 && posts.containsKey(post.replyTo))
			json.put("replyToUser", toJson(posts.get(post.replyTo).sender, asker));
		json.put("resends", post.resenders.size());
		json.put("resenders", toJson(post.resenders, asker));
		json.put("time", dateFormat.format(post.time));
		if (entry != null && entry.resender != null)
			json.put("resendTime", dateFormat.format(entry.time));
		return json;
	}

	private JSONObject toJson(Message message, User asker) throws JSONException
	{
		return new JSONObject().put("sender", toJson(message.sender, asker)).put("message", message.message)
				.put("contentType", message.contentType).put("changeNumber", message.changeNumber)
				.put("time", dateFormat.format(message.time));
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return EARTH_RADIUS_METRES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
