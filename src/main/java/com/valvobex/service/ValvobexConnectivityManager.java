package com.valvobex.service;

/**
 * Keeps the network state that ValvobexService reports. The network counts as up until told
 * otherwise; fetchers waiting to retry are held here while it is down.
 */
public class ValvobexConnectivityManager
{
	public static ValvobexConnectivityManager instance = new ValvobexConnectivityManager();

	private boolean connected = true;

	public synchronized void handleConnectivityChange(boolean isAvailable)
	{
		connected = isAvailable;
		notifyAll();
	}

	/**
	 * Returns at once while the network is up, otherwise when it is reported up again.
	 */
	public synchronized void waitForConnection() throws InterruptedException
	{
		while (!connected)
		{
			wait();
		}
	}
}
