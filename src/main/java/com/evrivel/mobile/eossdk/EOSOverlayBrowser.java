/*
 * Owns one overlay WebView and its helper views (background, loading bar, close button), all added
 * to the window's root decor view so they sit above the app's content. The constructor builds and
 * configures the hidden WebView; LoadURL then clears and sets cookies, applies display settings
 * and starts the load, while SetDisplaySettings shows, layers and elevates the views on the UI
 * thread. The WebViewClient calls back into onPageStarted, onPageFinished and onRenderProcessGone,
 * and onPageStarted lets JavaScript run only when the page host matches EOSOverlay's valid
 * domains. EndWebview tears everything down once and sets WebView to null, which the other methods
 * check before using it.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
The EOSOverlayBrowser class controls a single WebView.
To make a webview with a visible UI, we add it as a child to an Android Activity.
 */
public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate
{
	/// <summary>
	/// The instance and browser id identifying this browser
	/// </summary>
	public final EOSOverlayId OverlayId;

	/// <summary>
	/// The android browser window
	/// </summary>
	private EOSOverlayWebView WebView;

	/// <summary>
	/// Background view shown behind the web view
	/// </summary>
	private EOSOverlayBackground WebViewBackground;
	
	/// <summary>
	/// Evaluates JavaScript in the browser's WebView
	/// </summary>
	private final EOSOverlayEvaluatorJS Evaluator;

	/// <summary>
	/// The last known browser DisplaySettings used to apply system UI changes
	/// </summary>
	private final AtomicReference<EOSOverlayWebviewDisplaySettings> DisplaySettings = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());

	/// <summary>
	/// The loading bar to overlay on the browser/WebView
	/// </summary>
	private EOSOverlayLoadingBar LoadingBar;

	/// <summary>
	/// The close button shown over the WebView
	/// </summary>
	private EOSOverlayClosedButton CloseButton;

	/// <summary>
	/// Whether to show the loading bar while the webview is loading
	/// </summary>
	private boolean ShouldHaveLoadingBar = false;

	/// <summary>
	/// Construct a EOSOverlayBrowser, which will create the initial WebView
	/// </summary>
	/// <param name="InActivity">The android Activity the WebView is attached to</param>
	/// <param name="OverlayId">The instance and browser id used to identify the browser instance</param>
	/// <param name="Javascript">Javascript evaluated through the evaluator after creation</param>
	/// <param name="DisplaySettings">The display settings deciding whether the safe area insets are applied</param>
	public EOSOverlayBrowser(Activity InActivity, EOSOverlayId OverlayId, String Javascript, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId+" EOSOverlayBrowser() (Data), JavaScript: "+EOSLog.Redact(Javascript));

		this.OverlayId = OverlayId;

		// Attach a webview to our container
		ViewGroup ContentView = InActivity.findViewById(android.R.id.content);
		// The root view is used instead of the content view, so the overlay views are layered over
		// the whole window rather than placed inside the app's layout.
		ViewGroup DecorView = (ViewGroup)ContentView.getRootView();

		WebViewBackground = new EOSOverlayBackground(InActivity, DecorView);

		// Create WebView.
		WebView = new EOSOverlayWebView(InActivity, OverlayId);

		// Bridge JS interface
		WebView.addJavascriptInterface(new EOSOverlayJavascriptInterface(OverlayId), "eosBridgeJs");

		// Appends the SDK's own token to the platform's default user agent, separated by a space.
		WebView.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(InActivity) + String.format(" %s", EOSSDK.EOSUserAgent));

		// Enable JavaScript.
		WebView.getSettings().setJavaScriptEnabled(true);
		WebView.setWebChromeClient(new EOSOverlayWebChromeClient(InActivity, OverlayId));
		// Passing this browser as the client's delegate is how onPageStarted, onPageFinished and
		// onRenderProcessGone below get called.
		WebView.setWebViewClient(new EOSOverlayWebViewClient(OverlayId, this));

		// Transparent so that areas the page leaves unpainted show the background view or the app
		// beneath.
		WebView.setBackgroundColor(Color.TRANSPARENT);

		// Local storage in webview
		WebView.getSettings().setDomStorageEnabled(true);

		// Multiple windows
		WebView.getSettings().setSupportMultipleWindows(true);

		// With no outline provider the view casts no shadow, even though SetDisplaySettings later
		// gives it an elevation.
		WebView.setOutlineProvider(null);

		// Hide the WebView until it is fully configured
		SetVisibility(WebView, false);

		// Added hidden and filling the parent; SetDisplaySettings makes it visible, and the
		// safe-area listener below may shrink it with margins.
		DecorView.addView(WebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Without bUseSafeArea, or with null settings, no listener is installed and the WebView
		// keeps zero margins over the whole decor view.
		if(DisplaySettings != null && DisplaySettings.bUseSafeArea)
		{
			// Offset the WebView by the system window insets.
			ViewCompat.setOnApplyWindowInsetsListener(WebView, (InView, WindowInsets) ->
			{
				Insets SystemWindowInsets = WindowInsets.getSystemWindowInsets();
				// SetMargin
				ViewGroup.MarginLayoutParams Params = (ViewGroup.MarginLayoutParams) InView.getLayoutParams();
				Params.topMargin = SystemWindowInsets.top;
				Params.bottomMargin = SystemWindowInsets.bottom;
				Params.leftMargin = SystemWindowInsets.left;
				Params.rightMargin = SystemWindowInsets.right;

				// In portrait, keep at least the navigation bar height as bottom margin
				int Orientation = InActivity.getResources().getConfiguration().orientation;
				// Example: in portrait with a bottom inset of 0 and a navigation bar height of 126
				// px the bottom margin becomes max(0, 126) = 126; in landscape the raw inset is
				// kept.
				if(Orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					int NavigationBarHeight = GetNavigationBarHeight(InActivity, Orientation);
					Params.bottomMargin = Math.max(Params.bottomMargin, NavigationBarHeight);
				}

				// Apply
				InView.setLayoutParams(Params);
				// The insets are returned unconsumed, so other views still receive them.
				return WindowInsets;
			});

		}

		WebView.invalidate();

		Evaluator = new EOSOverlayEvaluatorJS(WebView, OverlayId);
		// The initial Javascript goes through the evaluator with request id 0 and no result
		// wanted; whether it runs depends on the forward or defer state that onPageStarted sets
		// for each page.
		Evaluator.Get().EvaluateJS(0, false, Javascript);

		 // Give the loading bar a parent so we can animate it over the content.
		LoadingBar = new EOSOverlayLoadingBar(InActivity, DecorView);
		// Raised above the WebView, which was added earlier to the same parent.
		LoadingBar.bringToFront();

		try
		{
			// If construction throws, the error is logged and CloseButton stays null; every later
			// use checks for null first.
			CloseButton = new EOSOverlayClosedButton(InActivity, DecorView, this);
		}
		catch(Exception e)
		{
			EOSLog.Overlay.Error(OverlayId+" EOSOverlayBrowser close button error "+e);
		}
	}

	/**
	 * Function called to change WebView visibility.
	 * @param InView child to a view group, WebView to change its state
	 * @param bVisible bool variable for visibility
	 */
	public void SetVisibility(View InView, boolean bVisible)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId+" EOSOverlayBrowser.SetVisibility:"+bVisible);

		// Hiding uses INVISIBLE, so the view keeps its layout size, and it also stops taking
		// clicks and focus so input reaches the views below.
		if (bVisible)
		{
			// Show and enable
			InView.setVisibility(View.VISIBLE);
			InView.setClickable(true);
			InView.setFocusable(true);
			InView.setEnabled(true);
			InView.setFocusableInTouchMode(true);
		}
		else
		{
			// Hide and disable
			InView.setVisibility(View.INVISIBLE);
			InView.setClickable(false);
			InView.setFocusable(false);
			InView.setEnabled(false);
			InView.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Looks up the platform's navigation bar dimension by resource name; getIdentifier returns 0
	 * when the platform does not define it, and then 0 is returned so the caller's max keeps the
	 * raw inset.
	 */
	private int GetNavigationBarHeight(Context InContext, int Orientation)
	{
		int Result = 0;
		Resources ContextResources = InContext.getResources();

		String Resource = (Orientation == Configuration.ORIENTATION_PORTRAIT) ?
				"navigation_bar_height" :
				"navigation_bar_height_landscape";

		int Id = ContextResources.getIdentifier(Resource, "dimen", "android");
		if (Id > 0)
		{
			Result = ContextResources.getDimensionPixelSize(Id);
		}

		return Result;
	}

	/**
	 * Load a URL into the browser, resetting the cookies first.
	 *
	 * @param URL The URL to load once the Cookies have been set.
	 * @param Cookies Cookies to set for the URL
	 * @param DisplaySettings The WebviewDisplaySettings applied for the LoadUrl request
	 */
	public void LoadURL(String URL, String[] Cookies, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSLog.Overlay.Log(OverlayId+" EOSOverlayBrowser.LoadURL");
		EOSLog.OverlayInternal.VeryVerbose(OverlayId+" EOSOverlayBrowser.LoadURL (Data), URL: "+EOSLog.Redact(URL)+", Cookies: "+EOSLog.Redact(Arrays.toString(Cookies)));

		// The new cookies are set only after removal succeeds, and the URL is loaded only after
		// both succeed; either failure reports OnLoadURL false and stops there.
		EOSCookies.RemoveAllCookies((bRemoved) ->
		{
			if(!bRemoved)
			{
				EOSLog.Overlay.Error(OverlayId+" EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
				return;
			}


			// Set the active session cookies, and when done, launch the url:
			EOSCookies.SetCookies(URL,  Arrays.asList(Cookies),(bSet) ->
			{
				if(!bSet)
				{
					EOSLog.Overlay.Error(OverlayId+" EOSOverlayBrowser.LoadURL, SetCookies failed");
					EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					return;
				}

				// The WebView may have been ended while the cookie callbacks were pending, so it
				// is checked here rather than at entry.
				if (WebView == null)
				{
					EOSLog.Overlay.Error(OverlayId+" EOSOverlayBrowser.LoadURL, WebView no longer exists");
					EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					return;
				}
				// Apply the display settings for this load
				SetDisplaySettings(DisplaySettings);
				// The loading bar is shown only for loads whose settings make the WebView visible.
				ShouldHaveLoadingBar = DisplaySettings.bIsVisible;
				EOSLog.OverlayInternal.Log(OverlayId+" EOSOverlayBrowser.LoadURL, OnLoadURL");
				// Success is reported before loadUrl, so it means the load was started, not that
				// the page finished.
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);
				WebView.loadUrl(URL);

				// Begin showing the loading bar, if available
				if(LoadingBar != null && ShouldHaveLoadingBar)
					LoadingBar.showLoadingBar();

				// If the close button is available and should be shown immediately, show it
				if(CloseButton != null && GetDisplaySettings().bHasCloseButton)
					CloseButton.showCloseButton();

				// If the background is available and a darkened background is wanted, show it
				if(WebViewBackground != null && GetDisplaySettings().bHasDarkenedBackground)
					WebViewBackground.showBackground();
			});
		});
	}

	/**
	 * Closes the WebView
	 * @param bCrashed Whether the WebView crashed, controls the reported status
	 * @return True if the WebView existed and was closed/destroyed without issue.
	 */
	public boolean EndWebview(boolean bCrashed)
	{
		// this method can be called more than once, and we can only process it once.
		if(WebView == null)
		{
			// A second call, e.g. a crash after an explicit end, returns false and reports no
			// further status.
			EOSLog.Overlay.Warning(OverlayId+" EOSOverlayBrowser.EndWebview, WebView already removed");
			return false;
		}
		
		// destroy and remove all helpers
		if(LoadingBar != null)
		{
			LoadingBar.destroy();
			LoadingBar = null;
		}
		if(CloseButton != null)
		{
			CloseButton.destroy();
			CloseButton = null;
		}
		if(WebViewBackground != null)
		{
			WebViewBackground.destroy();
			WebViewBackground = null;
		}

		// Nulling WebView marks the browser as ended; LoadURL, EvaluateJS,
		// InvokeJavascriptCallback, SetDisplaySettings and GetDPIScale all check it.
		WebView.destroy();
		WebView = null;

		EOSLog.Overlay.Log(OverlayId+" EOSOverlayBrowser.EndWebview, bCrashed:"+bCrashed);
		// Reported only once per browser, since later calls return early: CRASHED for
		// render-process loss, CLOSED otherwise.
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, bCrashed ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);
		return true;
	}

	/**
	 *
	 * @param RequestId The request
	 * @param bWantsResult Whether to 'wantsResult' result
	 * @param Javascript The Javascript string
	 * @return Return true if succeeded
	 */
	public boolean EvaluateJS(long RequestId, boolean bWantsResult, String Javascript)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId+" EOSOverlayBrowser.EvaluateJS, RequestId: "+RequestId+", bWantsResult: "+bWantsResult+", ReadyToEvaluateJavascript: "+Evaluator.IsForwarded()+", Javascript: "+EOSLog.Redact(Javascript));

		// see EndWebview. when we end the webview, the webview is set to null.
		if(WebView == null)
		{
			EOSLog.Overlay.Warning(OverlayId+" EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: "+RequestId+", bWantsResult: "+bWantsResult);
			return false;
		}

		// send the request.
		return Evaluator.Get().EvaluateJS(RequestId, bWantsResult, Javascript);
	}

	/**
	 * Resolves a bridge promise in the page with the given arguments
	 * @param ArgumentsString JSON arguments passed to the callback
	 * @param CallbackId Id of the callback to resolve
	 * @param IsSuccess Whether the callback succeeded
	 * @return Status value, true or false
	 */
	public boolean InvokeJavascriptCallback(String ArgumentsString, long CallbackId, boolean IsSuccess)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId+" EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: "+CallbackId+", IsSuccess: "+IsSuccess+", ArgumentsString: "+EOSLog.Redact(ArgumentsString));
		if (WebView == null)
		{
			EOSLog.Overlay.Warning(OverlayId+" EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: "+CallbackId);
			return false;
		}

		JSONObject Json = new JSONObject();
		try
		{
			Json.put("callbackId", CallbackId);
			Json.put("isSuccess", IsSuccess);
			StringBuilder JsonString = new StringBuilder();
			JsonString.append("window.__eos_detail__.resolveBridgePromise( ");
			JsonString.append(Json);
			// Drop the closing brace so the arguments can be appended to the object
			JsonString.deleteCharAt(JsonString.length() - 1);
			// ArgumentsString is spliced in unparsed, so it must already be a valid JSON value.
			// Example: CallbackId 5, IsSuccess true and arguments [1] give
			// window.__eos_detail__.resolveBridgePromise(
			// {"callbackId":5,"isSuccess":true,"arguments":[1]}).
			JsonString.append(",\"").append("arguments").append("\":").append(ArgumentsString).append("}");
			JsonString.append(")");
			// Request id -1 with no result wanted; the return value only tells whether the
			// evaluator accepted the script.
			return Evaluator.Get().EvaluateJS(-1, false, JsonString.toString());
		}
		catch (JSONException e)
		{
			EOSLog.Overlay.Error(OverlayId+" EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: "+EOSLog.Redact(e.toString()));
			e.printStackTrace();
		}
		// Reached only when building the JSON threw.
		return false;
	}

	/**
	 * Stores the display settings and applies them to the UI components on the activity UI thread.
	 *
	 * @param NewSettings The new settings to apply. The displaysettings set here will be stored in DisplaySettings.
	 */
	public void SetDisplaySettings(EOSOverlayWebviewDisplaySettings NewSettings)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId+" EOSOverlayBrowser.SetDisplaySettings: "+NewSettings);

		// Apply settings safely across threads:
		DisplaySettings.set(NewSettings);
		// The settings are stored at once, so GetDisplaySettings sees them immediately, while the
		// views change later on the UI thread; the task's boolean result is not read by this
		// method.
		FutureTask<Boolean> uiThreadTask = new FutureTask<>(() -> {

			// The WebView may have been ended before this task gets to run.
			if ( WebView == null)
			{
				EOSLog.Overlay.Warning(OverlayId+" EOSOverlayBrowser.SetDisplaySettings (No WebView)");
				return false;
			}

			SetVisibility(WebView, NewSettings.bIsVisible);
			// Bring the entire view to front if is now visible so it is layered on-top of the underlying UX.
			if(NewSettings.bIsVisible)
			{
				// Bringing the WebView forward would cover the close button, so the button is
				// raised again after it.
				WebView.bringToFront();
				if(CloseButton != null)
					CloseButton.bringToFront();
			}

			// ZIndex becomes the elevation, and the close button gets ZIndex + 0.1 so it draws
			// above the WebView, e.g. 2.0 and 2.1.
			ViewCompat.setElevation(WebView, NewSettings.ZIndex);

			// Set the elevation if the close button is available
			if(CloseButton != null)
			{
				// Have the close button at a higher elevation by a small amount.
				ViewCompat.setElevation(CloseButton, NewSettings.ZIndex + 0.1f);
			}

			// Apply the settings to the WebView and return the result:
			return WebView.SetDisplaySettings(NewSettings);
		});
		// Posted to the activity returned by EOSSDK.GetActivity(); runOnUiThread runs it
		// immediately when already on the UI thread and queues it otherwise.
		EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
	}

	/**
	 * Retrieves the current display settings
	 * @return The current DisplaySettings for the browser.
	 */
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings()
	{
		return DisplaySettings.get();
	}

	/**
	 * Called by the WebViewClient when a page is started
	 *
	 * @param URL The current URL
	 */
	@Override
	public void onPageStarted(String URL)
	{
		// Defer Javascript evaluation until the page's domain has been validated.
		Evaluator.Defer();

		// Defer has already been called, so a URL without a parsable host returns here with
		// evaluation still deferred and pending calls not run.
		Uri uri = Uri.parse(URL);
		String host = uri.getHost();
		if(host == null)
		{
			EOSLog.Overlay.Warning("Unable to parse host from URL: "+URL);
			return;
		}

		boolean FoundValidDomain = false;
		for(String ValidDomain : EOSOverlay.GetValidDomains())
		{
			// Empty entries are skipped so they cannot match any host.
			if(!ValidDomain.isEmpty())
			{
				// Matches the exact host or any subdomain: "example.com" accepts example.com and
				// login.example.com but not badexample.com, while ".example.com" accepts only
				// subdomains, since the bare host equals neither form.
				if(host.equals(ValidDomain) || host.endsWith(ValidDomain.startsWith(".") ? ValidDomain : "." + ValidDomain))
				{
					// Only forward Javascript evaluation for valid domains.
					Evaluator.Forward();
					FoundValidDomain = true;
					break;
				}
			}
		}

		// With no match Forward is never called, so evaluation stays deferred for this page.
		if(!FoundValidDomain)
		{
			EOSLog.Overlay.Warning("Skipping JS Evaluation for domain: "+host);
		}

		// Evaluate any pending Javascript calls.
		Evaluator.Get().EvaluatePending();
	}

	/**
	 * Called by the WebViewClient when a page has finished loading
	 */
	@Override
	public void onPageFinished()
	{
		// hide the loading bar
		if(LoadingBar != null)
			LoadingBar.hideLoadingBar();
	}

	/**
	 * Called by the WebViewClient when the render process is gone (crash).
	 */
	@Override
	public void onRenderProcessGone()
	{
		// Crash path: tears the browser down and reports CRASHED, or does nothing more if it was
		// already ended.
		EndWebview(true);
	}

	/**
	 * Gets the DPI Scale of the webview.
	 */
	public float GetDPIScale()
	{
		if (WebView != null)
		{
			return WebView.GetDensity();
		}
		EOSLog.Overlay.Error("Failed to get DPI scale");
		// NaN signals that there is no WebView, e.g. after EndWebview; callers must test it with
		// Float.isNaN, since NaN compares unequal to every value.
		return Float.NaN;
	}
}
