/*
 * Clears all of the WebView's cookies or sets a list of them for one URL, and each operation
 * reports through a single Boolean callback. Setting counts down the per-cookie answers and
 * flushes the store once the last one is in, so Callback fires only after every set has answered.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;

/**
 * Clears and sets the WebView's cookies through android.webkit.CookieManager.
 */
public final class EOSCookies
{
	private EOSCookies() {}

	public static void RemoveAllCookies(ValueCallback<Boolean> Callback)
	{
		// The result tells only whether any cookie was removed, so an empty store is a success too.
		CookieManager.getInstance().removeAllCookies((bRemoved) -> Callback.onReceiveValue(true));
	}

	/**
	 * Sets each cookie for URL; Callback hears true once all of them are set, false if any failed.
	 */
	public static void SetCookies(String URL, List<String> Cookies, ValueCallback<Boolean> Callback)
	{
		CookieManager Manager = CookieManager.getInstance();
		if (Cookies.isEmpty())
		{
			Callback.onReceiveValue(true);
			return;
		}
		// Both counters are only touched by callbacks on the calling (UI) thread.
		int[] Remaining = { Cookies.size() };
		boolean[] bAllSet = { true };
		for (String Cookie : Cookies)
		{
			Manager.setCookie(URL, Cookie, (bSet) ->
			{
				bAllSet[0] &= bSet;
				// With two cookies, the first answer takes Remaining to 1 and the second takes it
				// to 0, so flush and Callback run once both are in. A single false answer leaves
				// bAllSet false for good.
				if (--Remaining[0] == 0)
				{
					Manager.flush();
					Callback.onReceiveValue(bAllSet[0]);
				}
			});
		}
	}
}
