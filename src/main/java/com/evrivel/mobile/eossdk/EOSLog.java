/*
 * Wraps android.util.Log in five levels, Error through VeryVerbose, which map to e, w, i, d and v.
 * There is one fixed logger per tag, and static helpers replace sensitive values by their length
 * or by a fixed mark.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

/**
 * Loggers of the SDK, each writing to android.util.Log under its own tag.
 */
public final class EOSLog
{
	public static final EOSLog Eos = new EOSLog("EOSSDK");
	public static final EOSLog Overlay = new EOSLog("EOSOverlay");
	public static final EOSLog OverlayInternal = new EOSLog("EOSOverlayInternal");

	private final String Tag;

	private EOSLog(String Tag)
	{
		this.Tag = Tag;
	}

	public void Error(String Message) { Log.e(Tag, Message); }
	public void Warning(String Message) { Log.w(Tag, Message); }
	public void Log(String Message) { Log.i(Tag, Message); }
	public void Verbose(String Message) { Log.d(Tag, Message); }
	public void VeryVerbose(String Message) { Log.v(Tag, Message); }

	/**
	 * URLs, cookies, scripts and page data never reach the log; only their length does.
	 */
	public static String Redact(String Value)
	{
		// Redact("abc") gives "<redacted, 3 chars>", and a null value gives "null".
		return Value == null ? "null" : "<redacted, " + Value.length() + " chars>";
	}

	public static String RedactInt(int Value)
	{
		// The mark is the same whatever the value, so not even the size of a number reaches the
		// log.
		return "<redacted>";
	}
}
