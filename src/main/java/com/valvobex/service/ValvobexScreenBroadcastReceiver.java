/*
 * Passes the screen on and off broadcasts to the listener given at construction, as true or false;
 * any other action is ignored.
 */
package com.valvobex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands screen on and off broadcasts to its listener. */
public class ValvobexScreenBroadcastReceiver extends BroadcastReceiver
{
	private ValvobexScreenListener listener;

	public ValvobexScreenBroadcastReceiver(ValvobexScreenListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only these two actions call the listener, so registering for other actions has no
		// effect.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
		{
			listener.onScreenChanged(true);
		}
		else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{
			listener.onScreenChanged(false);
		}
	}
}
