/*
 * Shared constants: the server API request prefix, which ends in a command parameter, and the log
 * tag.
 */
package com.valvobex.general;

public class ValvobexConstants {
	public final static String API_PREFIX = "https://srv1.valvobex.com/ValvobexServer2/api?command=";
	public static final String LOG_TAG = "Valvobex";
}
