/*
 * Stand-in for the Facebook client SDK's asynchronous Graph runner: GETs a path of the stand-in
 * Graph service on its own thread and reports to a RequestListener on that thread.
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
				try
				{
					listener.onComplete(facebook.get(graphPath, parameters), null);
				}
				catch (FileNotFoundException e)
				{
					listener.onFileNotFoundException(e, null);
				}
				catch (MalformedURLException e)
				{
					listener.onMalformedURLException(e, null);
				}
				catch (IOException e)
				{
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
}
