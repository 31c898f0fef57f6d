/*
 * A value key pairing the native instance id and browser id. Equality, hashing and the bracketed
 * log form are all built from both ids.
 */
package com.evrivel.mobile.eossdk;

/**
 * Identifies a browser by the instance and browser ids given by native code. Built anew on every
 * call, so it is a value: equal ids make the same map key.
 */
public final class EOSOverlayId
{
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(long InstanceId, long BrowserId)
	{
		this.InstanceId = InstanceId;
		this.BrowserId = BrowserId;
	}

	@Override
	public boolean equals(Object Other)
	{
		return Other instanceof EOSOverlayId
				&& ((EOSOverlayId) Other).InstanceId == InstanceId
				&& ((EOSOverlayId) Other).BrowserId == BrowserId;
	}

	@Override
	public int hashCode()
	{
		// For ids 1 and 2 this gives 1 * 31 + 2 = 33.
		return Long.hashCode(InstanceId) * 31 + Long.hashCode(BrowserId);
	}

	@Override
	public String toString()
	{
		// For the same ids this gives "[1:2]". UnknownBrowserIdString(1) gives "[1:?] ", with a
		// trailing space before the message that follows.
		return "[" + InstanceId + ":" + BrowserId + "]";
	}

	/**
	 * Log prefix for a call that names an instance but no known browser.
	 */
	public static String UnknownBrowserIdString(long InstanceId)
	{
		return "[" + InstanceId + ":?] ";
	}
}
