/*
 * Static bridge between native code and the Java overlay: each Java entry point packs the instance
 * and browser ids into an EOSOverlayId and forwards the call to the single shared WidgetManager.
 * The native methods are the reverse path, used to report load starts, JavaScript results and
 * browser status changes back to native code. The list of valid domains lives here as shared
 * static state, and EOSOverlayBrowser reads it on every page start to decide whether JavaScript
 * evaluation may run on that page. The enabled-for-next-launch flag is delegated to
 * EOSPreferences.
 */
package com.evrivel.mobile.eossdk;

import java.util.Arrays;
import java.util.List;

/**
 * Interface code between the native overlay functions
 * and the java implementation, forwarding calls to the widget manager.
 */
public final class EOSOverlay
{
	/**
	 * Created once when the class loads and shared by every static method here, so all browsers
	 * addressed through this class go through the same manager.
	 */
	public static final EOSOverlayWidgetManager WidgetManager = new EOSOverlayWidgetManager();

	/**
	 * Empty until SetValidDomains is called, so before then no page host matches in
	 * EOSOverlayBrowser.onPageStarted and JavaScript evaluation is not forwarded.
	 */
	private static List<String> ValidDomains = List.of();

	/**
	 * @return The stored "enabled for next launch" preference
	 */
	public static boolean GetEnabledForNextLaunch()
	{
		return EOSPreferences.GetEnabledForNextLaunch();
	}

	/**
	 * Stores the "enabled for next launch" preference.
	 * @param bIsEnabled The value to store
	 */
	public static void SetEnabledForNextLaunch(boolean bIsEnabled)
	{
		EOSPreferences.SetEnabledForNextLaunch(bIsEnabled);
	}

	/**
	 * @param InstanceId Instance id of the browser
	 * @param BrowserId Browser id of the browser
	 * @return The DPI scale of the browser's WebView
	 */
	public static float GetDPIScale(long InstanceId, long BrowserId)
	{
		return WidgetManager.GetDPIScale(new EOSOverlayId(InstanceId, BrowserId));
	}

	/**
	 * Invokes a Javascript callback in the browser of the given instance.
	 * @param ArgumentsString JSON arguments passed to the callback
	 * @param InstanceId Instance id of the browser
	 * @param CallbackId Id of the callback to resolve
	 * @param IsSuccess Whether the callback succeeded
	 */
	public static void InvokeJavascriptCallback(String ArgumentsString, long InstanceId, long CallbackId, boolean IsSuccess)
	{
		// Unlike the other forwards, only the instance id is passed on and no EOSOverlayId is
		// built.
		WidgetManager.InvokeJavascriptCallback(ArgumentsString, InstanceId, CallbackId, IsSuccess);
	}

	/**
	 * Ends the given webview.
	 * @param InstanceId Instance id of the browser
	 * @param BrowserId Browser id of the browser
	 * @param TabId Tab id of the webview
	 */
	public static void EndWebview(long InstanceId, long BrowserId, long TabId)
	{
		WidgetManager.EndWebview(new EOSOverlayId(InstanceId, BrowserId), TabId);
	}

	/**
	 * Native callback executing a Javascript function requested by the page.
	 * @param InstanceId Instance id of the browser
	 * @param BrowserId Browser id of the browser
	 * @param FunctionArguments Arguments of the function call
	 */
	public static native void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String FunctionArguments);

	/**
	 * Native callback receiving the result of a Javascript evaluation.
	 * @param InstanceId Instance id of the browser
	 * @param BrowserId Browser id of the browser
	 * @param RequestId Id of the evaluation request
	 * @param ResultString Result of the evaluation
	 */
	public static native void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String ResultString);

	/**
	 * Evaluates JavaScript and optionally returns result in a callback.
	 *
	 * @param InstanceId Instance id of the browser
	 * @param BrowserId Browser id of the browser
	 * @param RequestId Id of the evaluation request
	 * @param Javascript Javascript to evaluate
	 */
	public static void EvaluateJS(long InstanceId, long BrowserId, long RequestId, String Javascript)
	{
		WidgetManager.EvaluateJS(new EOSOverlayId(InstanceId, BrowserId), RequestId, Javascript);
	}

	/**
	 * Loads a URL into the given InstanceId/BrowserId.
	 *
	 * @param InstanceId Instance id of the browser
	 * @param BrowserId Browser id of the browser
	 * @param URL The URL to load
	 * @param Cookies Cookies to set before loading
	 * @param Javascript Javascript to evaluate in the browser
	 * @param DisplaySettings Display settings of the browser
	 */
	public static void LoadURL(long InstanceId, long BrowserId, String URL, String[] Cookies, String Javascript, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		WidgetManager.LoadURL(new EOSOverlayId(InstanceId, BrowserId), URL, Cookies, Javascript, DisplaySettings);
	}

	/**
	 * Applies display settings to the given browser.
	 *
	 * @return Result of WidgetManager.SetDisplaySettings
	 */
	static public boolean SetDisplaySettings(long InstanceId, long BrowserId, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		return WidgetManager.SetDisplaySettings(new EOSOverlayId(InstanceId, BrowserId), DisplaySettings);
	}

	/**
	 * @param InstanceId Instance id of the browser
	 * @param BrowserId Browser id of the browser
	 * @return call of WidgetManager.GetDisplaySettings function result
	 */
	static public EOSOverlayWebviewDisplaySettings GetDisplaySettings(long InstanceId, long BrowserId)
	{
		return WidgetManager.GetDisplaySettings(new EOSOverlayId(InstanceId, BrowserId));
	}

	/**
	 * Native callback reporting whether a URL load was started.
	 * @param InstanceId Instance id of the browser
	 * @param BrowserId Browser id of the browser
	 * @param IsSuccess Whether the load was started
	 */
	public static native void OnLoadURL(long InstanceId, long BrowserId, boolean IsSuccess);

	/**
	 * States of the webview reported to native code.
	 */
	public enum BrowserStatus {
		BEGIN_LOAD,
		END_LOAD,
		LOAD_ERROR,
		/**
		 * Reported by EOSOverlayBrowser.EndWebview when a webview is ended normally.
		 */
		CLOSED,
		/**
		 * Reported when the WebView's render process is gone, through onRenderProcessGone calling
		 * EndWebview(true).
		 */
		CRASHED,
	}

	/**
	 * Native callback reporting a change of the browser status.
	 */
	public static native void OnBrowserStatusChange(long InstanceId, long BrowserId, BrowserStatus Status);

	/**
	 * Return webview relevant valid domains
	 */
	static public List<String> GetValidDomains()
	{
		// Returns the stored list itself; because SetValidDomains reassigns the field instead of
		// changing the list, a caller holding an older list keeps seeing the old domains.
		return ValidDomains;
	}

	/**
	 * Sets the domains on which Javascript evaluation is allowed
	 */
	static public void SetValidDomains(String[] Domains)
	{
		// Arrays.asList wraps the caller's array without copying, so later writes to that array
		// show through; a null array becomes an empty list, which makes every page fail the domain
		// check. Example: {"example.com"} lets example.com and login.example.com through but not
		// badexample.com.
		ValidDomains = (Domains != null) ? Arrays.asList(Domains) : List.of();
	}
}
