/*
 * A static holder for the app's activity, set by Init and read by GetActivity. Each Init replaces
 * the previous activity, and before any Init, GetActivity returns null.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;

/**
 * Holds what the SDK's Java side needs from the app: its activity, given at start.
 */
public final class EOSSDK
{
	/**
	 * Token appended to the WebView's default user agent.
	 */
	public static String EOSUserAgent = "EOSSDK-Android";

	private static Activity MainActivity;

	private EOSSDK() {}

	/**
	 * Called by the app's activity when it is created.
	 */
	public static void Init(Activity InActivity)
	{
		MainActivity = InActivity;
	}

	public static Activity GetActivity()
	{
		return MainActivity;
	}
}
