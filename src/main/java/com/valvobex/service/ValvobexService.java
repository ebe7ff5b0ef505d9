/*
 * Polls the server for new messages and feed messages in a loop driven by one Handler: onCreate
 * queues an immediate update, each response or error queues the next poll, and a missing login or
 * uninitialized controller queues a shorter retry. Clients bind to get a ValvobexBinder, through
 * which they add or remove observers in the two lists and ask for an immediate update. Each result
 * batch goes to every registered observer, and their answers decide whether the new-message
 * notification is shown. Connectivity broadcasts are forwarded while the service lives, and
 * onDestroy stops both the receiver and the loop.
 */
package com.valvobex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.List;

/** Valvobex service runs in background and is responsible for periodically contacting the server for new messages. */
public class ValvobexService extends Service
{
	private IntentFilter networkStateChangedFilter;
	private BroadcastReceiver networkStateIntentReceiver;

	/**
	 * Created while the service is constructed on the main thread, so updateTask and every
	 * reschedule run through that thread's message queue.
	 */
	private Handler handler = new Handler();

	/**
	 * Each list is guarded by its own monitor: the binder methods and the delivery loops in
	 * doUpdate synchronize on the same list, so a registration from another thread cannot change
	 * it mid-iteration.
	 */
	private List<ValvobexMessagesObserver> messagesObservers = new ArrayList<ValvobexMessagesObserver>();
	private List<ValvobexFeedMessagesObserver> feedMessagesObservers = new ArrayList<ValvobexFeedMessagesObserver>();

	private Runnable updateTask = new Runnable() {
		public void run()
		{
			doUpdate();
		}
	};

	/**
	 * Milliseconds: 10 seconds between polls after a response or error, 3 seconds between retries
	 * while no user is known.
	 */
	private static final int UPDATE_TIMEOUT = 10 * 1000;
	private static final int UPDATE_ERROR_TIMEOUT = 3 * 1000;

	/**
	 * Set while a server request is outstanding so that a stray run of updateTask does nothing;
	 * updateLater clears it whenever a run is queued. destroyed keeps late callbacks from queueing
	 * work after onDestroy.
	 */
	private boolean updatePending = false;
	private boolean destroyed = false;


	@Override
	public void onCreate()
	{
		startTasks();
		initConnectivity();
	}

	private void initConnectivity()
	{
		// Handle Connectivity change
		networkStateChangedFilter = new IntentFilter();
		networkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkStateIntentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
				{
					ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo info = manager.getActiveNetworkInfo();
					// A null NetworkInfo means there is no active network, which is reported as
					// unavailable.
					boolean isAvailable = info == null ? false : info.isAvailable();
					ValvobexLogger.d("Network " + (isAvailable));
					ValvobexConnectivityManager.instance.handleConnectivityChange(isAvailable);
				}

			}

		};
		registerReceiver(networkStateIntentReceiver, networkStateChangedFilter);

	}

	/**
	 * Starts the update process immediately
	 * 
	 */
	public void updateNow()
	{
		// A zero delay still goes through the handler, so the update runs on a later turn of the
		// queue, not inside this call.
		updateLater(0);
	}



	private void startTasks()
	{
		updateNow();
	}

	@Override
	public void onDestroy()
	{
		// Removing the queued task and setting destroyed together stop the loop: a response still
		// in flight sees destroyed and does not reschedule.
		unregisterReceiver(networkStateIntentReceiver);
		handler.removeCallbacks(updateTask);
		destroyed = true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder wrapping this instance is returned per bind; clients use it as a direct
		// Java reference, which asValvobexBinder's instanceof check requires.
		return new ValvobexBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning false tells the system not to call onRebind when clients bind again.
		return false;
	}

	/**
	 * Binder class for the Valvobex service. Objects of this type are returned by the service onBind method and can be
	 * used to get a reference to the service or to registers and unregisters observers.
	 */
	public final static class ValvobexBinder extends Binder
	{
		ValvobexService instance;

		ValvobexBinder(ValvobexService instance)
		{
			this.instance = instance;
		}

		/**
		 * Casts the specified base to an instance of ValvobexBinder or returns null if not possible
		 * 
		 * @param base
		 *            - Binder
		 * @return ValvobexBinder
		 */
		public static ValvobexBinder asValvobexBinder(IBinder base)
		{
			if (base instanceof ValvobexBinder)
				return (ValvobexBinder) base;
			return null;
		}

		public void updateNow()
		{
			instance.updateNow();
		}

		/**
		 * Registers new observer for messages.
		 * 
		 * @param listener
		 *            - ValvobexMessagesObserver
		 */
		public void registerMessageObserver(ValvobexMessagesObserver listener)
		{
			synchronized (instance.messagesObservers)
			{
				// ArrayList keeps duplicates, so an observer registered twice is called twice per
				// batch; each remove drops one occurrence.
				instance.messagesObservers.add(listener);
			}
		}

		/**
		 * Unregisters observer.
		 * 
		 * @param listener
		 *            - ValvobexMessagesObserver
		 */
		public void unregisterMessageObserver(ValvobexMessagesObserver listener)
		{
			synchronized (instance.messagesObservers)
			{
				instance.messagesObservers.remove(listener);
			}

		}
		/**
		 * Registers new observer for feed messages.
		 * 
		 * @param listener
		 *            - ValvobexFeedMessagesObserver
		 */
		public void registerFeedMessageObserver(ValvobexFeedMessagesObserver listener)
		{
			synchronized (instance.feedMessagesObservers)
			{
				instance.feedMessagesObservers.add(listener);
			}
		}

		/**
		 * Unregisters observer.
		 * 
		 * @param listener
		 *            - ValvobexFeedMessagesObserver
		 */
		public void unregisterFeedMessageObserver(ValvobexFeedMessagesObserver listener)
		{
			synchronized (instance.feedMessagesObservers)
			{
				instance.feedMessagesObservers.remove(listener);
			}
		}
	}

	private void doUpdate()
	{
		if (!updatePending)
		{
			// No request is sent until the controller is initialized and a non-empty user id
			// exists; with the loop started at t=0 it retries at 3s, 6s, and so on, so a user id
			// set at t=5s is picked up at t=6s.
			if (!ValvobexController.instance.initialized || ValvobexPreferences.instance.userInfo.userId == null
					|| ValvobexPreferences.instance.userInfo.userId.equals(""))
			{
				if (!destroyed)
				{
					updateLater(UPDATE_ERROR_TIMEOUT);
				}
				return;
			}
			ValvobexLocation location = ValvobexLocationUtils.getCurrentLocation(this);
			// Both stay null when no location is available and are sent as null.
			Double longitude = null, latitude = null;
			if (location != null)
			{
				longitude = location.longitude;
				latitude = location.latitude;
			}
			// Set before the request starts so runs of updateTask before the response arrives
			// return at once.
			updatePending = true;
			ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(new ValvobexEventListener() {

				@Override
				public void gotUpdate(List<ValvobexMessage> messages, int messageChangeNumber, List<ValvobexFeedMessage> feedMessages, int feedChangeNumber)
				{
					// -1 means no new change number came back, so the stored value is kept and
					// sent again on the next poll.
					if (messageChangeNumber != -1)
					{
						ValvobexPreferences.instance.userInfo.messagesChangeNumber = messageChangeNumber;
						ValvobexPreferences.instance.write();
					}
					if (feedChangeNumber != -1)
					{
						ValvobexPreferences.instance.userInfo.feedChangeNumber = feedChangeNumber;
					}
					if (messages != null)
					{
						boolean dontRaise = false;

						// any observer that handles the messages suppresses the notification
						synchronized (messagesObservers)
						{
							for (ValvobexMessagesObserver observer : messagesObservers)
							{
								// The |= still calls every remaining observer after one has
								// returned true, so each observer sees every batch.
								dontRaise |= observer.onNewMessages(messages);
							}
						}

						if (!dontRaise)
						{
							// Reached only when no observer handled the batch and isNewMessage
							// reports something new; the flag is persisted before the controller
							// is asked to display.
							if (ValvobexPreferences.instance.userInfo.isNewMessage(messages))
							{
								ValvobexPreferences.instance.userInfo.displayNewMessage = true;
								ValvobexPreferences.instance.write();
								ValvobexController.instance.displayNewMessageNotificationIfNecessary();
							}
						}
						else if (ValvobexPreferences.instance.applicationData.actionOnIncomingMessage == 1)
						{
							ValvobexPreferences.instance.userInfo.isNewMessage(messages);
						}
					}
					if (feedMessages != null)
					{
						synchronized (feedMessagesObservers)
						{
							for (ValvobexFeedMessagesObserver observer : feedMessagesObservers)
							{
								observer.onNewFeedMessages(feedMessages);
							}
						}
					}

					// Each response schedules exactly one next poll 10 seconds out, and because
					// updateLater clears updatePending that run is allowed to proceed.
					if (!destroyed)
					{
						updateLater(UPDATE_TIMEOUT);
					}

				}

				@Override
				public void onError(Exception e)
				{
					// Errors use the same 10-second interval as successes, not the 3-second retry.
					if (!destroyed)
					{
						updateLater(UPDATE_TIMEOUT);
					}
				}

			});
			// Passes the stored change numbers, which gotUpdate replaces with the values returned,
			// plus the optional coordinates.
			protocol.update(ValvobexPreferences.instance.userInfo.messagesChangeNumber, ValvobexPreferences.instance.userInfo.wantFeed,ValvobexPreferences.instance.userInfo.feedChangeNumber, longitude, latitude);
		}
	}

	private void updateLater(int delay)
	{
		updatePending = false;
		// Dropping any queued run first keeps a single pending updateTask, so updateNow during a
		// scheduled wait moves the poll forward instead of starting a second loop.
		handler.removeCallbacks(updateTask, null);
		handler.postDelayed(updateTask, delay);

	}
}
