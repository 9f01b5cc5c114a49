/*
 * Gates Android logging on System properties that are read again at every call, so changing a
 * property takes effect on the next log call. The plain methods d and e check the debug mode
 * first, the other public methods skip that check, and all of them go through log, which applies
 * the level floor and adds any throwable's stack trace.
 */
package com.arellomobile.android.anlibsupport.logger;

import android.util.Log;

/**
 * Logs through android.util.Log as the System properties say: "sysLog.Mode" (or "sysLog.ModeGlobal")
 * set to "sysLog.Debug" turns on the plain calls (d, e); the forced calls (the ones ending in f)
 * log in every mode. "sysLog.Level" (sysLog.Verbose, .Debug, .Info, .Warn, .Error) is the lowest
 * level that is logged; Verbose when it isn't set.
 */
public final class SysLog {

	public static final String DEBUG = "sysLog.Debug";
	/**
	 * Ordered from lowest to highest so that an entry's index equals its Log priority minus
	 * Log.VERBOSE; allows relies on this order.
	 */
	private static final String[] LEVELS = {"sysLog.Verbose", DEBUG, "sysLog.Info", "sysLog.Warn", "sysLog.Error"};

	private SysLog() {
	}

	private static boolean isDebug() {
		return DEBUG.equals(System.getProperty("sysLog.Mode")) || DEBUG.equals(System.getProperty("sysLog.ModeGlobal"));
	}

	private static boolean allows(int priority) {
		String level = System.getProperty("sysLog.Level");
		for (int i = 0; i < LEVELS.length; i++) {
			// Example: with sysLog.Level set to sysLog.Warn the match is at index 3, so Log.WARN
			// (5) passes as 5 - 2 = 3 and Log.INFO (4) is dropped because 2 < 3.
			if (LEVELS[i].equals(level))
				return priority - Log.VERBOSE >= i;
		}
		// An unset level, or any value not in LEVELS, lets every priority through.
		return true;
	}

	private static void log(int priority, String tag, String msg, Throwable tr) {
		if (!allows(priority))
			return;
		// A null msg is printed as "null" instead of being passed on; with a throwable, the stack
		// trace follows the message on a new line.
		Log.println(priority, tag, tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr));
	}

	public static void d(String tag, String msg) {
		if (isDebug())
			log(Log.DEBUG, tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (isDebug())
			log(Log.DEBUG, tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		if (isDebug())
			log(Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (isDebug())
			log(Log.ERROR, tag, msg, tr);
	}

	public static void df(String tag, String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	public static void df(String tag, String msg, Throwable tr) {
		log(Log.DEBUG, tag, msg, tr);
	}

	public static void ef(String tag, String msg) {
		log(Log.ERROR, tag, msg, null);
	}

	public static void ef(String tag, String msg, Throwable tr) {
		log(Log.ERROR, tag, msg, tr);
	}

	public static void vf(String tag, String msg) {
		log(Log.VERBOSE, tag, msg, null);
	}

	public static void vf(String tag, String msg, Throwable tr) {
		log(Log.VERBOSE, tag, msg, tr);
	}

	public static void wf(String tag, String msg) {
		log(Log.WARN, tag, msg, null);
	}

	public static void ifi(String tag, String msg) {
		log(Log.INFO, tag, msg, null);
	}
}
