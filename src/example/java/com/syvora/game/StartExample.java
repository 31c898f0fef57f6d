// The start: launches GodotApp under Robolectric (the Android host here), then does the hosts' part
// and prints what comes back: the game's scripts call the TorviToGoogle plugin and hear its signal,
// the native overlay SDK drives EOSOverlay (the page's renderer answered by hand).
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSOverlayWebView;
import com.evrivel.mobile.eossdk.EOSOverlayWebviewDisplaySettings;
import com.torvito.google.TorviToGooglePlugin;
import com.torvito.google.TorviToRoomLinkActivity;
import com.torvito.stubs.ShadowNativeOverlaySdk;
import com.torvito.stubs.ShadowSignInService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // setup() runs create, start and resume. By the next line, GodotApp.onCreate has already
        // handed the activity to EOSSDK and the engine has created its plugins.
        GodotApp app = Robolectric.buildActivity(GodotApp.class).setup().get();
        System.out.println("GodotApp started: " + app.getComponentName().flattenToShortString());

        // The game's scripts.
        TorviToGooglePlugin google = (TorviToGooglePlugin) app.getGodot().getPlugin("TorviToGoogle");
        // signIn's answer arrives through this listener once the main looper is idled below.
        google.connect("google_result", args -> System.out.println("signal google_result " + Arrays.toString(args)));
        // Opening the room link through TorviToRoomLinkActivity stores it where consumeRoomLink,
        // called next, reads it once.
        Robolectric.buildActivity(TorviToRoomLinkActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("torvito://room/AB12"))).setup();
        System.out.println("consumeRoomLink: " + google.consumeRoomLink());
        byte[] png = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0};
        // The image goes in as one line of Base64 text, which shareMatchImage decodes back to
        // bytes.
        google.shareMatchImage(Base64.encodeToString(png, Base64.NO_WRAP), "3-1");
        // getNextStartedActivity takes the chooser that shareMatchImage started. The shared file's
        // URI is the inner Intent's EXTRA_STREAM.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        System.out.println("shareMatchImage: " + chooser.getAction() + " "
            + chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
        System.out.println("diagnosticThermal: " + google.diagnosticThermal()
            + ", diagnosticNetwork: " + google.diagnosticNetwork()
            + ", hasInternetConnection: " + google.hasInternetConnection()
            + ", isAvailable: " + google.isAvailable()
            + ", isReviewAvailable: " + google.isReviewAvailable());
        // ShadowSignInService is given its token before signIn is called, and idling the main
        // looper then delivers the google_result signal.
        ShadowSignInService.giveIdToken("example-id-token");
        // The nonce is 43 characters long, the same form the plugin's tests accept.
        google.signIn("1234-example.apps.googleusercontent.com", "n".repeat(43), 7);
        shadowOf(Looper.getMainLooper()).idle();

        // The native overlay SDK.
        EOSOverlay.SetValidDomains(new String[] {"test1.example"});
        // Only pages of test1.example count as valid. LoadURL opens browser 2 of instance 1 with
        // one cookie, an empty init script and default display settings.
        EOSOverlay.LoadURL(1, 2, "https://test1.example/store", new String[] {"session=1"}, "", new EOSOverlayWebviewDisplaySettings());
        // findWebView looks only at the decor view's direct children, which is where the overlay
        // adds its WebView.
        WebView page = findWebView((ViewGroup) app.getWindow().getDecorView());
        // Robolectric's WebView loads nothing, so the page start is reported by hand. This lets
        // the domain check pass so that EvaluateJS below reaches the page.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://test1.example/store", null);
        EOSOverlay.EvaluateJS(1, 2, 5, "document.title");
        // The page's answer is handed to the evaluation's callback, which reports it to native
        // code under request id 5.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Store\"");
        System.out.println("GetDPIScale: " + EOSOverlay.GetDPIScale(1, 2));
        EOSOverlay.EndWebview(1, 2, 0);
        // Every call the overlay made into native code was recorded by ShadowNativeOverlaySdk and
        // is printed in order.
        ShadowNativeOverlaySdk.Calls.forEach(call -> System.out.println("native " + call));
    }

    /**
     * Returns the first EOSOverlayWebView among the decor view's direct children, or null when no
     * browser is open.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EOSOverlayWebView) return (WebView) child;
        }
        return null;
    }
}
