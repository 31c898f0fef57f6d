/*
 * An immutable record of one script request: the caller's request id, whether a result is wanted,
 * and the script text.
 */
package com.evrivel.mobile.eossdk;

/**
 * A JavaScript evaluation request held until the page's domain is validated.
 */
public final class EOSOverlayQueuedEvaluateJavascript
{
	public final long RequestId;
	public final boolean bWantsResult;
	public final String Source;

	public EOSOverlayQueuedEvaluateJavascript(long RequestId, boolean bWantsResult, String Source)
	{
		this.RequestId = RequestId;
		this.bWantsResult = bWantsResult;
		this.Source = Source;
	}
}
