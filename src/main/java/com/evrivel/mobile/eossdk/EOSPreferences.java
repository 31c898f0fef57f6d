/*
 * Reads and writes one boolean, enabled_for_next_launch, in the private eos_overlay preferences of
 * the activity that EOSSDK holds. It reads false until it is first set.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Overlay preferences kept across restarts in the SDK activity's SharedPreferences.
 */
public final class EOSPreferences
{
	private static final String Name = "eos_overlay";
	private static final String EnabledForNextLaunch = "enabled_for_next_launch";

	private EOSPreferences() {}

	/**
	 * Needs EOSSDK.Init to have run first; with no activity held, GetActivity returns null and
	 * this call throws.
	 */
	private static SharedPreferences Get()
	{
		return EOSSDK.GetActivity().getSharedPreferences(Name, Context.MODE_PRIVATE);
	}

	public static boolean GetEnabledForNextLaunch()
	{
		return Get().getBoolean(EnabledForNextLaunch, false);
	}

	public static void SetEnabledForNextLaunch(boolean bIsEnabled)
	{
		// apply updates the in-memory value at once and writes to disk later, so a read right
		// after the call sees the new value.
		Get().edit().putBoolean(EnabledForNextLaunch, bIsEnabled).apply();
	}
}
