package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.PersistableBundle;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

//
// Implement chrome intercept part of the WebView browser.
//
public final class EOSOverlayWebChromeClient extends WebChromeClient
{
  public final EOSOverlayId OverlayId;

  private Toast mToast = null;

  private final Activity mActivity;

  //
  // @brief Construct a client adapter from the given instance and browser identifiers.
  //
  public EOSOverlayWebChromeClient(Activity InActivity, EOSOverlayId OverlayId)
  {
    super();
    this.OverlayId = OverlayId;

    mActivity = InActivity;
  }

  // WebChromeClient
  @Override
  public void onProgressChanged(WebView view, int newProgress)
  {
    EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSWebChromeClient onProgressChanged: " + newProgress + "%");
  }

  // WebChromeClient
  //
  // @brief Receive javascript console messages by redirecting them to the overlay log.
  //
  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage)
  {
    // Only the message text is redacted; the line number and source id are logged as they are.
    final String LogMsg = OverlayId + " EOSWebChromeClient, [console] " + EOSLog.Redact(consoleMessage.message())
                          + " at " + consoleMessage.lineNumber()
                          + ": " + consoleMessage.sourceId();

    // Redirect log levels.

    switch (consoleMessage.messageLevel())
    {
      case ERROR:
        EOSLog.OverlayInternal.Error(LogMsg);
        break;
      case WARNING:
        EOSLog.OverlayInternal.Warning(LogMsg);
        break;
      case TIP:
      case LOG:
        EOSLog.OverlayInternal.Log(LogMsg);
        break;
      case DEBUG:
        EOSLog.OverlayInternal.Verbose(LogMsg);
        break;
    }

    // the log levels don't really match AndroidLogger levels, so just log it and return true.
    return true;
  }

  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
  {
    // The popup gets a throwaway WebView. Its first navigation is sent to an external activity
    // instead of being loaded.
    WebView link = new WebView(view.getContext());
    link.setWebViewClient(new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
        // NEW_TASK is needed because the link is launched outside the overlay's task, and
        // MULTIPLE_TASK lets repeated links open separately.
        final Intent Link = new Intent()
          .setAction(Intent.ACTION_VIEW)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
          .addCategory(Intent.CATEGORY_BROWSABLE)
          .setData(request.getUrl());

        try
        {
          mActivity.startActivity(Link);
        }
        catch (Exception Error)
        {
          EOSLog.Eos.Error("Unable to find activity for launching URL. " + Error.getMessage());

          // copy link to clipboard and, if Android 12 or below, toast prompting user to check the clipboard.
          String Url = request.getUrl().toString();
          ClipboardManager clipboard = (ClipboardManager)view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
          if (clipboard != null)
          {
            ClipData clipData = ClipData.newPlainText("epic_url", Url);

            // indicate clipboard content is not sensitive
            // Ignore deprecation warnings, as the recommended usage will cause a crash on lower versions.
            PersistableBundle extras = new PersistableBundle();
            // API 33 and up use the constant; older versions use the same key as a literal string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
              extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false);
            }
            else
            {
              extras.putBoolean("android.content.extra.IS_SENSITIVE", false);
            }
            clipData.getDescription().setExtras(extras);

            clipboard.setPrimaryClip(clipData);
          }

          // From Android 13 (API 33) the system shows its own clipboard confirmation, so the toast
          // is shown only on API 32 and below.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
          {
            // Cancels the previous toast so repeated failures do not queue up toasts.
            if (mToast != null)
              mToast.cancel();
            mToast = Toast.makeText(view.getContext(), Url, Toast.LENGTH_LONG);
            mToast.show();
          }

          return false;
        }
        // Always destroy the WebView:  for successful links, WebView will be detached from window and for error
        // cases we want remove the WebView.
        finally
        {
          // Here view is the popup WebView passed to this callback, not the overlay. The finally
          // block runs before either return, so the popup is destroyed in both cases.
          view.destroy();
        }

        return true;
      }
    });
    // resultMsg.obj carries the transport, and sending the message hands the popup WebView back to
    // the caller.
    WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
    transport.setWebView(link);

    // Send the target message result back to the popup webview.
    resultMsg.sendToTarget();

    return true;
  }

  // WebChromeClient - unexpected
  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result)
  {
    // alerts should never arrive to this handler.
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsAlert");
    // Returning false leaves the dialog to WebView's default handling.
    return false;
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
  {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsConfirm");
    return false;
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
  {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsPrompt");
    return false;
  }

  @Override
  public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
  {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsBeforeUnload");
    return false;
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
  {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsShowPrompt");
  }

  @Override
  public void onGeolocationPermissionsHidePrompt()
  {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsHidePrompt");
  }

  @Override
  public void onPermissionRequest(PermissionRequest request)
  {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequest");

    // Deny every permission request from the page.
    request.deny();
  }

  @Override
  public void onPermissionRequestCanceled(PermissionRequest request)
  {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequestCanceled");
  }

  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
  {
    EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onShowFileChooser");
    // Returning false means no file chooser is shown and filePathCallback is never invoked.
    return false;
  }
}
