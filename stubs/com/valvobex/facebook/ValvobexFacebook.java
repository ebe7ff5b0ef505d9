/*
 * Stand-in for the Facebook client SDK's session object. Facebook is a sign-in service that can't
 * be had here: this keeps the session (token and expiry) and talks to the stand-in Graph service
 * at valvobex.properties' facebook.graph. authorize signs in at once, with no login screen;
 * dialog posts straight to the Graph service, with no dialog. Listeners hear back on the main
 * thread.
 */
package com.valvobex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valvobex.general.ValvobexProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexFacebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(ValvobexFacebookError e);

		void onError(ValvobexDialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public ValvobexFacebook(String appId)
	{
		this.appId = appId;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public void setAccessToken(String token)
	{
		accessToken = token;
	}

	public long getAccessExpires()
	{
		return accessExpires;
	}

	public void setAccessExpires(long time)
	{
		accessExpires = time;
	}

	/**
	 * Valid with a token that has no expiry (0) or has not yet expired.
	 */
	public boolean isSessionValid()
	{
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * GETs a Graph path with the parameters and, when there is one, the session's token.
	 */
	String get(String graphPath, Bundle parameters) throws IOException
	{
		StringBuilder url = new StringBuilder(ValvobexProperties.instance.properties.getProperty("facebook.graph")).append(graphPath).append('?');
		if (accessToken != null)
			parameters.putString("access_token", accessToken);
		for (String key : parameters.keySet())
			url.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8")).append('&');
		InputStream is = new URL(url.toString()).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		is.close();
		return out.toString("UTF-8");
	}

	/**
	 * Runs the Graph call on its own thread and hands its reply, or its failure, to the listener
	 * on the main thread.
	 */
	private void call(final String graphPath, final Bundle parameters, final DialogListener listener, final boolean signIn)
	{
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				Runnable outcome;
				try
				{
					final JSONObject reply = ValvobexUtil.parseJson(get(graphPath, parameters));
					final Bundle values = new Bundle();
					for (java.util.Iterator<String> keys = reply.keys(); keys.hasNext();)
					{
						String key = keys.next();
						values.putString(key, reply.getString(key));
					}
					if (signIn)
					{
						accessToken = reply.getString("access_token");
						accessExpires = System.currentTimeMillis() + reply.getLong("expires_in") * 1000;
					}
					outcome = () -> listener.onComplete(values);
				}
				catch (final ValvobexFacebookError e)
				{
					outcome = () -> listener.onFacebookError(e);
				}
				catch (IOException | JSONException e)
				{
					outcome = () -> listener.onError(new ValvobexDialogError(e.toString()));
				}
				main.post(outcome);
			}
		}.start();
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		accessToken = null;
		Bundle parameters = new Bundle();
		parameters.putString("client_id", appId);
		call("oauth/authorize", parameters, listener, true);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
	{
		call("me/" + action, parameters, listener, false);
	}
}
