/*
 * Relays an overlay WebView's page-load and failure callbacks to a delegate and to the native
 * overlay layer, tagged with this browser's overlay id. Most callbacks first log, with URLs and
 * error text passed through EOSLog.Redact. A page start reports BEGIN_LOAD, a finish at full
 * progress reports END_LOAD, and main-frame network or HTTP errors report LOAD_ERROR, all through
 * EOSOverlay.OnBrowserStatusChange keyed by InstanceId and BrowserId. The delegate hears about
 * start, finish and renderer loss, while certificate errors cancel the load.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This class is used to keep track of when a webview has started/finished loading
 *
 */
class EOSOverlayWebViewClient extends WebViewClient
{
    /**
     * Prefixes every log line and supplies the InstanceId and BrowserId pair that each status
     * change is reported under.
     */
    public final EOSOverlayId OverlayId;
    private final EOSOverlayWebViewClientDelegate Delegate;

    public EOSOverlayWebViewClient(EOSOverlayId OverlayId, EOSOverlayWebViewClientDelegate Delegate)
    {
        this.OverlayId = OverlayId;
        this.Delegate = Delegate;
    }

    // Let the WebView load every URL itself
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        // Returning false leaves navigation to the WebView, so links and redirects load in place
        // without being intercepted.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayWebViewClient.onPageStarted, URL: " + EOSLog.Redact(url));
        super.onPageStarted(view, url, favicon);
        // The delegate is told before the native BEGIN_LOAD status is sent; on finish the order is
        // reversed.
        Delegate.onPageStarted(url);
        EOSOverlay.OnBrowserStatusChange(
                OverlayId.InstanceId,
                OverlayId.BrowserId,
                EOSOverlay.BrowserStatus.BEGIN_LOAD);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayWebViewClient.onPageFinished, URL: " + EOSLog.Redact(url));
        super.onPageFinished(view, url);
        // onPageFinished may arrive before the page is fully loaded. This check sends END_LOAD and
        // the delegate's finish only once progress reaches 100, so a call at, say, 80 is logged
        // and otherwise dropped.
        if (view.getProgress() >= 100)
        {
            EOSOverlay.OnBrowserStatusChange(
                    OverlayId.InstanceId,
                    OverlayId.BrowserId,
                    EOSOverlay.BrowserStatus.END_LOAD);
            Delegate.onPageFinished();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
        EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebViewClient.onLoadResource, URL: " + EOSLog.Redact(url));
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        EOSLog.Overlay.
                Warning(OverlayId
                        + " EOSOverlayWebViewClient.onReceivedError, IsMainFrame: "
                        + request.isForMainFrame()
                        + ", Request URL: "
                        + EOSLog.Redact(request.getUrl().toString())
                        + ", Error Code: "
                        + EOSLog.RedactInt(error.getErrorCode())
                        + ", Error: "
                        + EOSLog.Redact(error.getDescription().toString()));
        super.onReceivedError(view, request, error);
        // Failures of sub-resources such as images or scripts are only logged. Only a main-frame
        // failure changes the browser status to LOAD_ERROR.
        if (request.isForMainFrame()) {
            EOSOverlay.OnBrowserStatusChange(
                    OverlayId.InstanceId,
                    OverlayId.BrowserId,
                    EOSOverlay.BrowserStatus.LOAD_ERROR);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        EOSLog.Overlay.
                Error(OverlayId
                        + " EOSOverlayWebViewClient.onReceivedHttpError, IsMainFrame: "
                        + request.isForMainFrame()
                        + ", Request URL: "
                        + EOSLog.Redact(request.getUrl().toString())
                        + ", Error Status Code: "
                        + EOSLog.RedactInt(errorResponse.getStatusCode())
                        + ", Error: "
                        + EOSLog.Redact(errorResponse.getReasonPhrase()));
        super.onReceivedHttpError(view, request, errorResponse);
        // Same main-frame rule for HTTP status errors: a 404 on an embedded image leaves the
        // status alone, while a 404 on the page itself sends LOAD_ERROR.
        if (request.isForMainFrame()) {
            EOSOverlay.OnBrowserStatusChange(
                    OverlayId.InstanceId,
                    OverlayId.BrowserId,
                    EOSOverlay.BrowserStatus.LOAD_ERROR);
        }
    }

    /**
     * Unlike the other error paths, no LOAD_ERROR status or delegate call is made here; the only
     * action after logging is cancelling the request.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        EOSLog.Overlay.
                Error(OverlayId
                        + " EOSOverlayWebViewClient.onReceivedSslError, URL: "
                        + EOSLog.Redact(error.getUrl())
                        + ", Primary Error: "
                        + EOSLog.RedactInt(error.getPrimaryError())
                        + ", Error: "
                        + EOSLog.Redact(error.toString()));
        // Don't allow any SSL errors, just log and cancel the load
        handler.cancel();
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
        // didCrash() false means the renderer was stopped by the system rather than crashing,
        // which the log labels as OOM.
        EOSLog.Overlay.
                Error(OverlayId
                        + " EOSOverlayWebViewClient.onRenderProcessGone, Browser termination unexpected. Sending crashed status, Detail: "
                        + EOSLog.Redact(detail.toString()) + ", " + (detail.didCrash() ? "Unexpected crash" : "OOM"));
        super.onRenderProcessGone(view, detail);
        // The delegate is left to handle the WebView whose renderer is gone.
        Delegate.onRenderProcessGone();
        // Return true here to prevent the web process from crashing the current process as well
        return true;
    }
}
