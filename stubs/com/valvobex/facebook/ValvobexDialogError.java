/*
 * Stand-in for the Facebook client SDK's dialog error: a dialog that could not be shown.
 */
package com.valvobex.facebook;

public class ValvobexDialogError extends Exception
{
	private static final long serialVersionUID = 1L;

	public ValvobexDialogError(String message)
	{
		super(message);
	}
}
