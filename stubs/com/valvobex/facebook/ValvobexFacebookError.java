/*
 * Stand-in for the Facebook client SDK's error type: an error reply from the Graph service.
 */
package com.valvobex.facebook;

public class ValvobexFacebookError extends Exception
{
	private static final long serialVersionUID = 1L;

	public ValvobexFacebookError(String message)
	{
		super(message);
	}
}
