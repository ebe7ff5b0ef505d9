/*
 * Writes log messages under one shared tag, filtering debug and info output by a global minimum
 * level.
 */
package com.valvobex.utils;

import android.util.Log;

import com.valvobex.general.ValvobexConstants;

public class ValvobexLogger {
	/**
	 * Order matters: a message is written when the current level's ordinal is at most the
	 * message's.
	 */
	public enum ValvobexLogLevel {
		VALVOBEX_LOG_LEVEL_TRACE,
		VALVOBEX_LOG_LEVEL_DEBUG,
		VALVOBEX_LOG_LEVEL_INFO,
		VALVOBEX_LOG_LEVEL_WARN,
		VALVOBEX_LOG_LEVEL_ERROR,
	}
	
	/**
	 * At this default, d and i print nothing, while e always prints whatever the level; INFO
	 * enables i only.
	 */
	public static ValvobexLogLevel logLevel = ValvobexLogLevel.VALVOBEX_LOG_LEVEL_ERROR;
	
	public static void setLogLevel(ValvobexLogLevel aLogLevel) {
		logLevel = aLogLevel;
	}
	
	public static void e(String aText) {
		Log.e(ValvobexConstants.LOG_TAG, aText);
	}
	
	public static void e(String aText, Throwable t) {
		Log.e(ValvobexConstants.LOG_TAG, aText, t);
	}
	
	public static void d(String aText) {
		if (logLevel.ordinal() <= ValvobexLogLevel.VALVOBEX_LOG_LEVEL_DEBUG.ordinal()) {
			Log.d(ValvobexConstants.LOG_TAG, aText);
		}
	}
	
	public static void d(String aText, Throwable t) {
		if (logLevel.ordinal() <= ValvobexLogLevel.VALVOBEX_LOG_LEVEL_DEBUG.ordinal()) {
			Log.d(ValvobexConstants.LOG_TAG, aText, t);
		}
	}
	
	public static void i(String aText) {
		if (logLevel.ordinal() <= ValvobexLogLevel.VALVOBEX_LOG_LEVEL_INFO.ordinal()) {
			Log.i(ValvobexConstants.LOG_TAG, aText);
		}
	}
}
