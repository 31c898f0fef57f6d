package com.evrivel.mobile.eossdk;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages open browsers during an overlay session. Handles opening new ones and storing references
 * so they can be updated.
 *
 */
final public class EOSOverlayWidgetManager
{
    /**
     * These are concurrent maps because SetDisplaySettings, GetDisplaySettings and GetDPIScale
     * read Browsers on the calling thread, while browsers are added and removed inside tasks run
     * on the UI thread.
     */
    private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();
    /**
     * Hands out 0, 1, 2, ... with no reuse within this manager.
     */
    private final AtomicLong NextJavascriptCallbackId = new AtomicLong();
    /**
     * Holds pending JavaScript callbacks. Each CallbackId maps to its browser until
     * RetrieveOverlayIdForCallback removes it, so each id can be answered once.
     */
    private final ConcurrentHashMap<Long, EOSOverlayId> CallbackBrowsers = new ConcurrentHashMap<>();

    public boolean StoreOverlayIdForCallback(EOSOverlayId OverlayId, long CallbackId)
    {
        // Returns false when the id is already pending, and the earlier mapping is kept.
        return CallbackBrowsers.putIfAbsent(CallbackId, OverlayId) == null;
    }

    public EOSOverlayId RetrieveOverlayIdForCallback(long CallbackId)
    {
        return CallbackBrowsers.remove(CallbackId);
    }

    public EOSOverlayBrowser FindBrowser(EOSOverlayId OverlayId)
    {
        return Browsers.get(OverlayId);
    }

    /**
     *
     * @param Browser   the browser to put into the map.
     * @param OverlayId the originating Overlay ID for this browser.
     * @return          true IFF the registration was successful. Failure happens when another Browser with the same
     *                  overlay ID has already been registered.
     */
    public boolean RegisterBrowser(EOSOverlayBrowser Browser, EOSOverlayId OverlayId)
    {
        return Browsers.putIfAbsent(OverlayId, Browser) == null;
    }

    /**
     * Removes whatever is stored under Browser.OverlayId, even if that is a different browser
     * instance.
     */
    public boolean UnregisterBrowser(EOSOverlayBrowser Browser)
    {
        return Browsers.remove(Browser.OverlayId) != null;
    }

    public long GetNextJavascriptCallbackId()
    {
        return NextJavascriptCallbackId.getAndIncrement();
    }

    public void OnExecuteJavascriptFunction(EOSOverlayId OverlayId, long CallbackId, String JSONString)
    {
        // The mapping must exist before the call is forwarded, because InvokeJavascriptCallback
        // uses it to find the browser for the reply. A duplicate CallbackId drops the call without
        // forwarding it.
        if (!StoreOverlayIdForCallback(OverlayId, CallbackId))
        {
            EOSLog.Overlay.
                    Error(OverlayId
                            + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: "
                            + CallbackId + ", \n" + Log.getStackTraceString(new Exception()));
            return;
        }
        EOSOverlay.OnExecuteJavascriptFunction(OverlayId.InstanceId, OverlayId.BrowserId, JSONString);
    }

    /**
     * Load the given URL in a new browser on the UI thread
     *
     * @param OverlayId       the overlay id to be used from this point forward for this browser
     * @param URL             the URL to load
     * @param Cookies         cookies to set prior to navigating
     * @param Javascript      javascript passed to the new browser
     * @param DisplaySettings properties to control how this display is configured
     */
    public void LoadURL(
            final EOSOverlayId OverlayId,
            final String URL,
            final String[] Cookies,
            final String Javascript,
            final EOSOverlayWebviewDisplaySettings DisplaySettings)
    {
        if (DisplaySettings == null)
        {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.LoadURL: no DisplaySettings," +
                    " creating default ones instead");
        }
        // Resolved outside the task so the lambda captures one final value. A null DisplaySettings
        // gets the defaults: visible, close button, darkened background, exclusive input, no hit
        // box.
        final EOSOverlayWebviewDisplaySettings settings;
        if (DisplaySettings != null)
        {
            settings = DisplaySettings;
        }
        else
        {
            settings = new EOSOverlayWebviewDisplaySettings();
        }

        // Create a FutureTask to run the LoadURL call on the UI thread
        FutureTask<Void> uiThreadTask = new FutureTask<>(() -> {
            EOSOverlayBrowser NewBrowser = NewBrowser(OverlayId, URL, Javascript, settings);
            NewBrowser.LoadURL(URL, Cookies, settings);
            return null;
        });
        // Returns before the browser exists. runOnUiThread runs the task at once when already on
        // the UI thread and otherwise queues it. FutureTask keeps any exception thrown inside and
        // nothing calls get(), so failures don't reach the caller.
        EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
    }

    private EOSOverlayBrowser NewBrowser(
            EOSOverlayId OverlayId,
            String URL,
            String Javascript,
            EOSOverlayWebviewDisplaySettings DisplaySettings)
    {
        // Ending and unregistering the old browser first lets RegisterBrowser below succeed, since
        // it refuses an id already in the map.
        EOSOverlayBrowser ExistingBrowser = FindBrowser(OverlayId);
        if (ExistingBrowser != null)
        {
            // Replace the browser already open for this overlay id
            EOSLog.Overlay
                    .Warning(OverlayId
                            + " EOSOverlayWidgetManager.NewBrowser, Received LoadURL request with browser already open."
                            + " Closing existing browser, URL: " + EOSLog.Redact(URL));
            ExistingBrowser.EndWebview(false);
            UnregisterBrowser(ExistingBrowser);
        }

        EOSOverlayBrowser NewBrowser = new EOSOverlayBrowser(EOSSDK.GetActivity(), OverlayId, Javascript, DisplaySettings);
        boolean created = RegisterBrowser(NewBrowser, OverlayId);
        // On failure the browser is still returned and loaded by LoadURL, but FindBrowser won't
        // return it.
        if (!created)
        {
            EOSLog.Overlay
                    .Error(OverlayId + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
        }
        return NewBrowser;
    }

    /**
     * End the specified webview on the UI thread
     *
     * @param OverlayId        the overlay id of the browser to end
     * @param TabId            unused
     */
    public void EndWebview(final EOSOverlayId OverlayId, long TabId)
    {
        FutureTask<Void> uiThreadTask = new FutureTask<>(() -> {
            // The lookup runs on the UI thread, so a LoadURL queued earlier for the same id has
            // already registered its browser.
            EOSOverlayBrowser Browser = FindBrowser(OverlayId);
            if (Browser == null)
            {
                EOSLog.Overlay
                        .Warning(OverlayId + " EOSOverlayWidgetManager.EndWebview, No such browser can be found");
                return null;
            }
            Browser.EndWebview(false);
            UnregisterBrowser(Browser);
            return null;

        });
        EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
    }

    /**
     * Change the display settings of the specified webview synchronously
     *
     * @param OverlayId        the overlay id of the browser
     * @param DisplaySettings  properties to control how this display is configured
     * @return true if successful, and false otherwise
     */
    public boolean SetDisplaySettings(
            EOSOverlayId OverlayId,
            EOSOverlayWebviewDisplaySettings DisplaySettings)
    {
        // A null argument resets the browser to default settings rather than failing. This runs on
        // the calling thread, not the UI thread.
        if (DisplaySettings == null)
        {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings: no DisplaySettings," +
                    " creating default ones instead");
            DisplaySettings = new EOSOverlayWebviewDisplaySettings();
        }
        EOSOverlayBrowser Browser = FindBrowser(OverlayId);
        if (Browser == null)
        {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings, "
                    + "No such browser can be found");
            return false;
        }
        Browser.SetDisplaySettings(DisplaySettings);
        return true;
    }

    /**
     * Obtain the display settings of the specified webview synchronously
     *
     * @param OverlayId        the overlay id of the browser
     * @return the current display settings, or null if no such browser can be found
     */
    public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId OverlayId)
    {
        EOSOverlayBrowser Browser = FindBrowser(OverlayId);
        if (Browser == null)
        {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
            return null;
        }
        return Browser.GetDisplaySettings();
    }

    /**
     * Evaluate raw JS on the UI thread
     *
     * @param OverlayId        the overlay id of the browser
     * @param RequestId        an ID that identifies this specific invocation request
     * @param Javascript       the script to evaluate in the browser
     */
    public void EvaluateJS(EOSOverlayId OverlayId, long RequestId, String Javascript)
    {
        // Queued like LoadURL. The caller isn't told whether the browser was found or the script
        // ran.
        FutureTask<Boolean> uiThreadTask = new FutureTask<>(() -> {
            EOSOverlayBrowser Browser = FindBrowser(OverlayId);
            if (Browser == null)
            {
                EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.EvaluateJS, Eval JS Failed because "
                        + "no such browser can be found, RequestId: " + RequestId);
                return false;
            }
            return Browser.EvaluateJS(RequestId, true, Javascript);
        });
        EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
    }

    /**
     * Invoke a javascript callback on the UI thread
     *
     * @param ArgumentsString       JSON formatted javascript object containing parameter values
     * @param InstanceId            the instance ID that this came from originally
     * @param CallbackId            callback ID received from {@link #OnExecuteJavascriptFunction(EOSOverlayId,
     *                              long, String)}
     * @param IsSuccess             whether the call succeeded
     */
    public void InvokeJavascriptCallback(
            String ArgumentsString,
            long InstanceId,
            long CallbackId,
            boolean IsSuccess)
    {
        FutureTask<Boolean> uiThreadTask = new FutureTask<>(() -> {
            // The mapping is removed before the checks, so an InstanceId mismatch or a missing
            // browser still uses up the CallbackId. A second call with it finds nothing.
            EOSOverlayId OverlayId = RetrieveOverlayIdForCallback(CallbackId);
            if (OverlayId == null)
            {
                EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId)
                        + "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such callback can be found, CallbackId: "
                        + CallbackId);
                return false;
            }
            if (OverlayId.InstanceId != InstanceId)
            {
                EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId)
                        + "EOSOverlayWidgetManager.InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId,"
                        + " Stored OverlayId: " + OverlayId + ", CallbackId: " + CallbackId);
                return false;
            }
            EOSOverlayBrowser Browser = FindBrowser(OverlayId);
            if (Browser == null)
            {
                EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, "
                        + "No such browser can be found");
                return false;
            }

            return Browser.InvokeJavascriptCallback(ArgumentsString, CallbackId, IsSuccess);
        });
        EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
    }

    public float GetDPIScale(EOSOverlayId OverlayId)
    {
        EOSOverlayBrowser Browser = FindBrowser(OverlayId);
        if (Browser != null)
        {
            return Browser.GetDPIScale();
        }
        EOSLog.Overlay.Error("Failed to get DPI scale for " + OverlayId);
        // Returns NaN when no browser is registered. NaN is unequal to everything, including
        // itself, so test it with Float.isNaN.
        return Float.NaN;
    }

}
