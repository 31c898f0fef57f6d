/*
 * Three page events passed on from the WebView client; only onPageStarted carries the page's URL.
 */
package com.evrivel.mobile.eossdk;

/**
 * Receives the page events that EOSOverlayWebViewClient hears from the WebView.
 */
public interface EOSOverlayWebViewClientDelegate
{
	void onPageStarted(String URL);

	void onPageFinished();

	void onRenderProcessGone();
}
