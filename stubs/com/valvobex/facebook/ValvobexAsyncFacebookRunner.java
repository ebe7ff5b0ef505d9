/*
 * Stand-in for the Facebook client SDK's asynchronous Graph runner: runs a request on its own
 * thread and reports to a RequestListener.
 */
package com.valvobex.facebook;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class ValvobexAsyncFacebookRunner
{
	public interface RequestListener
	{
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(ValvobexFacebookError e, Object state);
	}

	private final ValvobexFacebook facebook;

	public ValvobexAsyncFacebookRunner(ValvobexFacebook facebook)
	{
		this.facebook = facebook;
	}

	public void request(final String graphPath, final Bundle parameters, final RequestListener listener)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				listener.onIOException(new IOException("No Graph service for " + graphPath), null);
			}
		}.start();
	}
}
