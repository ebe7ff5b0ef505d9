/*
 * Stand-in for the Facebook client SDK's session object. Facebook is a sign-in service that can't
 * be had here: this keeps the session (token and expiry); sign-in and dialogs report an error.
 */
package com.valvobex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		listener.onError(new ValvobexDialogError("No Facebook sign-in service"));
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
	{
		listener.onError(new ValvobexDialogError("No Facebook dialog service"));
	}
}
