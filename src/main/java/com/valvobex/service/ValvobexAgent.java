package com.valvobex.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexMessage;

import java.util.List;

/**
 * Defines an agent which binds to the Valvobex service to receive events from the server
 * 
 */
public class ValvobexAgent implements ValvobexMessagesObserver, ValvobexScreenListener, ValvobexFeedMessagesObserver
{
	private Context context;
	private ValvobexService.ValvobexBinder binder;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder aService)
		{
			// asValvobexBinder returns null for any other binder type, so the register calls below
			// rely on the service handing back its own ValvobexBinder.
			binder = ValvobexService.ValvobexBinder.asValvobexBinder(aService);
			binder.registerMessageObserver(ValvobexAgent.this);
			binder.registerFeedMessageObserver(ValvobexAgent.this);
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			bound = false;
			binder = null;
		}

	};

	private ValvobexMessagesObserver messageObserver;
	private ValvobexFeedMessagesObserver feedMessageObserver;
	private ValvobexScreenBroadcastReceiver receiver;
	private boolean bound;
	public static Activity activity = null;

	/**
	 * Registers new observer for messages. When service finds new messages it raises the observer's event
	 * 
	 * @param messageObserver
	 *            - ValvobexMessagesObserver
	 */
	public void registerMessageObserver(ValvobexMessagesObserver messageObserver)
	{
		this.messageObserver = messageObserver;
	}

	/**
	 * Registers new observer for feed messages. When service finds new feed messages it raises the observer's event
	 * 
	 * @param feedMessageObserver
	 *            - ValvobexFeedMessagesObserver
	 */
	public void registerFeedMessageObserver(ValvobexFeedMessagesObserver feedMessageObserver)
	{
		this.feedMessageObserver = feedMessageObserver;
	}



	private void registerReceiver()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		receiver = new ValvobexScreenBroadcastReceiver(this);
		context.registerReceiver(receiver, filter);
	}

	private void unregisterReceiver()
	{
		context.unregisterReceiver(receiver);
	}

	private void bind()
	{
		if (!bound)
		{
			Intent intent = new Intent(context, ValvobexService.class);
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		}
	}

	/**
	 * Clears bound before unbindService because onServiceDisconnected is not called for an
	 * explicit unbind, so this is the only place bound drops after an unbind.
	 */
	public void unbind()
	{
		if (bound)
		{
			bound = false;
			context.unbindService(serviceConnection);

		}
	}

	/**
	 * Activates the agent
	 * 
	 * @param context
	 *            - Context
	 */
	public void start(Context context)
	{
		// start() must run before stop(): both use this context, and unregisterReceiver throws if
		// the receiver was never registered.
		this.context = context;
		registerReceiver();
		bind();

	}
	
	public void updateNow(){
		if (binder != null)
		{
			binder.updateNow();
		}
	}

	/**
	 * Deactivates the agent
	 */
	public void stop()
	{
		// Observers are removed from the service while binder still refers to it, before
		// unbinding; binder is null if the service never connected.
		if (binder != null)
		{
			binder.unregisterMessageObserver(this);
			binder.unregisterFeedMessageObserver(this);
		}
		unbind();
		unregisterReceiver();
	}

	@Override
	public boolean onNewMessages(List<ValvobexMessage> msgs)
	{
		// Returns false when no observer is set, so the service falls back to its own new-message
		// notification.
		return messageObserver!=null?messageObserver.onNewMessages(msgs):false;
	}

	@Override
	public void onNewFeedMessages(List<ValvobexFeedMessage> msgs)
	{
		if (feedMessageObserver!=null)
		{
			feedMessageObserver.onNewFeedMessages(msgs);
		}		
	}

	/**
	 * Screen off releases the binding and screen on restores it; events come from the receiver
	 * registered in start().
	 */
	@Override
	public void onScreenChanged(boolean isOn)
	{
		if (isOn)
		{
			bind();
		}
		else
		{
			unbind();
		}
	}
}
