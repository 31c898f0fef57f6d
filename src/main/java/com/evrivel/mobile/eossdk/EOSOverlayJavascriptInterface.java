/*
 * Serves as the page's bridge object. executeFunction parses the page's JSON call, takes a new
 * callback id from the widget manager, stamps that id into the JSON, passes the call to native
 * code and returns the id to the page.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's eosBridgeJs object: the page calls the game through it.
 */
public final class EOSOverlayJavascriptInterface
{
	private final EOSOverlayId OverlayId;

	public EOSOverlayJavascriptInterface(EOSOverlayId OverlayId)
	{
		this.OverlayId = OverlayId;
	}

	/**
	 * Hands a call of the page to native code. The native side gets no callback id of its own, so
	 * the id goes into the JSON object as "callbackId"; the page gets it back to match the answer
	 * from window.__eos_detail__.resolveBridgePromise.
	 *
	 * @param FunctionArguments JSON object describing the call
	 * @return The callback id, or -1 when FunctionArguments is no JSON object
	 */
	@JavascriptInterface
	public long executeFunction(String FunctionArguments)
	{
		try
		{
			JSONObject Json = new JSONObject(FunctionArguments);
			// The id is taken only after parsing succeeds, so a refused call uses up no id.
			long CallbackId = EOSOverlay.WidgetManager.GetNextJavascriptCallbackId();
			// put replaces any callbackId the page sent itself. With id 7, {"name":"buy"} reaches
			// native code as {"name":"buy","callbackId":7}.
			EOSOverlay.WidgetManager.OnExecuteJavascriptFunction(OverlayId, CallbackId, Json.put("callbackId", CallbackId).toString());
			return CallbackId;
		}
		catch (JSONException e)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayJavascriptInterface.executeFunction, not a JSON object: " + EOSLog.Redact(FunctionArguments));
			return -1;
		}
	}
}
