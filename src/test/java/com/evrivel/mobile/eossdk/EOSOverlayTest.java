/*
 * Drives the overlay through EOSOverlay's static entry points inside a real GodotApp. Each test
 * checks the views added to the decor view and the native calls that ShadowNativeOverlaySdk
 * records as strings. Robolectric's WebView loads nothing, so the tests play the page by calling
 * the WebView's client callbacks directly. Browsers outlive a test, so each test takes a fresh
 * instance id and always uses browser 1, and setup also makes test1.example the only valid domain.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.syvora.game.GodotApp;
import com.torvito.stubs.ShadowNativeOverlaySdk;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class EOSOverlayTest {
    /**
     * A subdomain of the valid domain test1.example, which the overlay treats as valid.
     */
    private static final String PAGE = "https://shop.test1.example/store";
    /** The overlay's browsers outlive a test, so each test takes ids of its own. */
    private static long NextInstanceId = 100;

    /**
     * Entries read like "OnLoadURL 100 1 true": the native method, the instance id, the browser
     * id, then the arguments.
     */
    private final List<String> Calls = ShadowNativeOverlaySdk.Calls;
    private long Id;
    private GodotApp App;

    @Before
    public void startGame() {
        // Cleared first, so only calls from this test's app and steps are recorded.
        ShadowNativeOverlaySdk.reset();
        Id = NextInstanceId++;
        App = Robolectric.buildActivity(GodotApp.class).setup().get();
        EOSOverlay.SetValidDomains(new String[] {"test1.example"});
    }

    /**
     * Looks only at the decor view's direct children, so a null after EndWebview shows that the
     * view was removed.
     */
    private <T extends View> T find(Class<T> Type) {
        ViewGroup Decor = (ViewGroup) App.getWindow().getDecorView();
        for (int i = 0; i < Decor.getChildCount(); i++) {
            if (Type.isInstance(Decor.getChildAt(i))) return Type.cast(Decor.getChildAt(i));
        }
        return null;
    }

    /**
     * Every browser gets the cookie session=abc and the init script init(). The main looper is
     * idled so that anything LoadURL posts has run before the WebView is looked up.
     */
    private EOSOverlayWebView open(String URL, EOSOverlayWebviewDisplaySettings Settings) {
        EOSOverlay.LoadURL(Id, 1, URL, new String[] {"session=abc"}, "init()", Settings);
        shadowOf(Looper.getMainLooper()).idle();
        return find(EOSOverlayWebView.class);
    }

    /**
     * Reports a page start to the WebView's client, as the WebView itself would.
     */
    private static void pageStarted(WebView Page, String URL) {
        shadowOf(Page).getWebViewClient().onPageStarted(Page, URL, null);
    }

    /**
     * With Id 100, status("CLOSED") gives "OnBrowserStatusChange 100 1 CLOSED".
     */
    private String status(String Status) {
        return "OnBrowserStatusChange " + Id + " 1 " + Status;
    }

    @Test
    public void loadUrlOpensBrowserWithCookiesSettingsAndOverlayViews() {
        // The cookie set here is gone after LoadURL, leaving only session=abc.
        CookieManager.getInstance().setCookie(PAGE, "old=1");
        EOSOverlayWebView Page = open(PAGE, new EOSOverlayWebviewDisplaySettings());

        assertEquals("session=abc", CookieManager.getInstance().getCookie(PAGE));
        assertEquals(PAGE, shadowOf(Page).getLastLoadedUrl());
        assertTrue(Page.getSettings().getJavaScriptEnabled());
        // The SDK's token follows the default user agent after one space.
        assertTrue(Page.getSettings().getUserAgentString().endsWith(" " + EOSSDK.EOSUserAgent));
        assertEquals(View.VISIBLE, Page.getVisibility());
        assertEquals(View.VISIBLE, find(EOSOverlayClosedButton.class).getVisibility());
        assertEquals(View.VISIBLE, find(EOSOverlayBackground.class).getVisibility());
        EOSOverlayLoadingBar LoadingBar = find(EOSOverlayLoadingBar.class);
        assertEquals(View.VISIBLE, LoadingBar.getVisibility());

        pageStarted(Page, PAGE);
        // onPageFinished is given a WebView that reports full progress, and after that the loading
        // bar is gone.
        WebView Loaded = new WebView(App) {
            @Override
            public int getProgress() { return 100; }
        };
        shadowOf(Page).getWebViewClient().onPageFinished(Loaded, PAGE);

        assertEquals(View.GONE, LoadingBar.getVisibility());
        // Native code hears that the load succeeded, then BEGIN_LOAD on page start and END_LOAD on
        // finish.
        assertEquals(List.of("OnLoadURL " + Id + " 1 true", status("BEGIN_LOAD"), status("END_LOAD")), Calls);
    }

    @Test
    public void hiddenBrowserShowsNoLoadingBarButtonOrBackground() {
        EOSOverlayWebviewDisplaySettings Settings = new EOSOverlayWebviewDisplaySettings();
        Settings.bIsVisible = false;
        Settings.bHasCloseButton = false;
        Settings.bHasDarkenedBackground = false;
        EOSOverlayWebView Page = open(PAGE, Settings);

        // A hidden browser is INVISIBLE rather than GONE, while its loading bar, button and
        // background all stay GONE.
        assertEquals(View.INVISIBLE, Page.getVisibility());
        assertEquals(View.GONE, find(EOSOverlayLoadingBar.class).getVisibility());
        assertEquals(View.GONE, find(EOSOverlayClosedButton.class).getVisibility());
        assertEquals(View.GONE, find(EOSOverlayBackground.class).getVisibility());
    }

    @Test
    public void secondLoadForSameIdReplacesBrowser() {
        // Null display settings are accepted.
        EOSOverlayWebView First = open(PAGE, null);
        EOSOverlayWebView Second = open(PAGE + "/2", null);

        assertNotSame(First, Second);
        assertNull(First.getParent());
        assertEquals(PAGE + "/2", shadowOf(Second).getLastLoadedUrl());
        // The first browser is reported CLOSED before the second load's result arrives.
        assertEquals(List.of("OnLoadURL " + Id + " 1 true", status("CLOSED"), "OnLoadURL " + Id + " 1 true"), Calls);
    }

    @Test
    public void endWebviewClosesBrowserOnce() {
        SensorManager Sensors = App.getSystemService(SensorManager.class);
        // With one accelerometer present, the test can see the browser register a sensor listener
        // while it is open and drop it on close.
        shadowOf(Sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        EOSOverlayWebView Page = open(PAGE, null);
        assertEquals(1, shadowOf(Sensors).getListeners().size());
        EOSOverlay.EndWebview(Id, 1, 0);
        // A second EndWebview for the same ids records no second CLOSED.
        EOSOverlay.EndWebview(Id, 1, 0);

        assertNull(Page.getParent());
        // The WebView is destroyed as well as taken out of the view tree.
        assertTrue(shadowOf(Page).wasDestroyCalled());
        assertNull(find(EOSOverlayClosedButton.class));
        assertNull(find(EOSOverlayLoadingBar.class));
        assertNull(find(EOSOverlayBackground.class));
        assertTrue(shadowOf(Sensors).getListeners().isEmpty());
        assertEquals(List.of("OnLoadURL " + Id + " 1 true", status("CLOSED")), Calls);
    }

    @Test
    public void rendererCrashReportsCrashedAndEndWebviewThenOnlyUnregisters() {
        EOSOverlayWebView Page = open(PAGE, null);
        // A renderer that crashed is reported as CRASHED.
        shadowOf(Page).getWebViewClient().onRenderProcessGone(Page, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() { return true; }

            @Override
            public int rendererPriorityAtExit() { return 0; }
        });
        // EndWebview after the crash removes and forgets the browser but reports no CLOSED.
        EOSOverlay.EndWebview(Id, 1, 0);

        assertNull(Page.getParent());
        assertNull(EOSOverlay.WidgetManager.FindBrowser(new EOSOverlayId(Id, 1)));
        assertEquals(List.of("OnLoadURL " + Id + " 1 true", status("CRASHED")), Calls);
    }

    private static void touch(View Target, int Action, float X, float Y) {
        // Events carry down time and event time 0 and no meta state.
        Target.dispatchTouchEvent(MotionEvent.obtain(0, 0, Action, X, Y, 0));
    }

    @Test
    public void closeButtonDragsWithinMarginsAndClosesOnTap() {
        open(PAGE, null);
        EOSOverlayClosedButton Button = find(EOSOverlayClosedButton.class);
        // Touches start 15 pixels inside the button's origin.
        float X = Button.GetOriginX() + 15;
        float Y = Button.GetOriginY() + 15;

        touch(Button, MotionEvent.ACTION_DOWN, X, Y);
        // Dragging by (-100, +100) moves the origin by the same amount: X - 15 - 100 = X - 115 and
        // Y - 15 + 100 = Y + 85.
        touch(Button, MotionEvent.ACTION_MOVE, X - 100, Y + 100);
        assertEquals(X - 115, Button.GetOriginX(), 0.01f);
        assertEquals(Y + 85, Button.GetOriginY(), 0.01f);
        // A move that would leave the allowed margins leaves the origin at X - 115.
        touch(Button, MotionEvent.ACTION_MOVE, X + 1000, Y + 100);
        assertEquals(X - 115, Button.GetOriginX(), 0.01f);
        touch(Button, MotionEvent.ACTION_UP, X + 1000, Y + 100);
        // Lifting the finger after a drag does not close the browser.
        assertEquals(1, Calls.size());

        touch(Button, MotionEvent.ACTION_DOWN, X - 100, Y + 100);
        // A 5-pixel move between down and up still counts as a tap and closes the browser.
        touch(Button, MotionEvent.ACTION_UP, X - 95, Y + 100);
        assertEquals(List.of("OnLoadURL " + Id + " 1 true", status("CLOSED")), Calls);
    }

    @Test
    public void displaySettingsAreSetAndReadOnlyForOpenBrowser() {
        EOSOverlayWebView Page = open(PAGE, null);
        EOSOverlayWebviewDisplaySettings Settings = new EOSOverlayWebviewDisplaySettings();
        Settings.ZIndex = 3;
        Settings.bIsVisible = false;

        assertTrue(EOSOverlay.SetDisplaySettings(Id, 1, Settings));
        // The settings object is kept by reference, so later changes to it reach the browser.
        assertSame(Settings, EOSOverlay.GetDisplaySettings(Id, 1));
        assertEquals(View.INVISIBLE, Page.getVisibility());
        // ZIndex becomes the WebView's elevation.
        assertEquals(3f, Page.getElevation(), 0f);
        // Browser 2 was never opened, so setting its settings fails and getting them returns null.
        assertFalse(EOSOverlay.SetDisplaySettings(Id, 2, Settings));
        assertNull(EOSOverlay.GetDisplaySettings(Id, 2));
    }

    private static boolean accepts(WebView Page, float X, float Y) {
        // Clears the log so that entry 0 belongs to this touch. The check depends on the exact
        // text isWithinHitBox: true under the tag EOSOverlayInternal.
        ShadowLog.clear();
        Page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, X, Y, 0));
        return ShadowLog.getLogsForTag("EOSOverlayInternal").get(0).msg.contains("isWithinHitBox: true");
    }

    @Test
    public void touchesOutsideHitBoxesAreIgnored() {
        EOSOverlayWebView Page = open(PAGE, null);
        // Without a hit box, every point is accepted.
        assertTrue(accepts(Page, 300, 400));

        EOSOverlayWebviewDisplaySettings Settings = new EOSOverlayWebviewDisplaySettings();
        Settings.bHitBox = true;
        // setHitBox(10, 20, 100, 50) covers x 10 to 110 and y 20 to 70 with both edges included.
        // So (110, 70) is in, while (111, 40) and (50, 71) are out.
        Settings.setHitBox(10, 20, 100, 50);
        EOSOverlay.SetDisplaySettings(Id, 1, Settings);
        assertTrue(accepts(Page, 10, 20));
        assertTrue(accepts(Page, 110, 70));
        assertFalse(accepts(Page, 9, 40));
        assertFalse(accepts(Page, 50, 19));
        assertFalse(accepts(Page, 111, 40));
        assertFalse(accepts(Page, 50, 71));

        // This changes the stored object without a new SetDisplaySettings call. Afterwards (205,
        // 205) is accepted and (50, 40) is refused.
        Settings.addAdditionalHitBoxes(200, 200, 10, 10);
        assertTrue(accepts(Page, 205, 205));
        assertFalse(accepts(Page, 50, 40));
    }

    @Test
    public void javascriptWaitsForPageOfValidDomainAndReportsResult() {
        EOSOverlayWebView Page = open(PAGE, null);
        // Script request 5 is queued, because no page has started yet.
        EOSOverlay.EvaluateJS(Id, 1, 5, "a()");
        pageStarted(Page, "https://other.example/");
        // nottest1.example ends in test1.example but lacks the dot boundary, so, like
        // other.example, it keeps the script queued.
        pageStarted(Page, "https://nottest1.example/");
        assertNull(shadowOf(Page).getLastEvaluatedJavascript());

        pageStarted(Page, PAGE);
        // The queued script runs on the first page of the valid domain.
        assertEquals("a()", shadowOf(Page).getLastEvaluatedJavascript());
        shadowOf(Page).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        // The WebView's result goes to native code under request id 5, unchanged.
        assertEquals("OnEvaluateJavascriptResult " + Id + " 1 5 42", Calls.get(Calls.size() - 1));

        pageStarted(Page, "https://other.example/");
        // After the page moves to another domain, a new request is held rather than run.
        EOSOverlay.EvaluateJS(Id, 1, 6, "b()");
        assertEquals("a()", shadowOf(Page).getLastEvaluatedJavascript());
    }

    @Test
    public void pageCallsGameThroughBridgeAndCallbackAnswersOnce() {
        EOSOverlayWebView Page = open(PAGE, null);
        pageStarted(Page, PAGE);
        EOSOverlayJavascriptInterface Bridge = (EOSOverlayJavascriptInterface) shadowOf(Page).getJavascriptInterface("eosBridgeJs");

        // The page's JSON reaches native code with the callback id added.
        long CallbackId = Bridge.executeFunction("{\"name\":\"buy\"}");
        assertEquals("OnExecuteJavascriptFunction " + Id + " 1 {\"name\":\"buy\",\"callbackId\":" + CallbackId + "}",
            Calls.get(Calls.size() - 1));
        // The answer resolves the page's promise, keyed by the callback id, with the success flag
        // and the arguments JSON.
        EOSOverlay.InvokeJavascriptCallback("{\"ok\":1}", Id, CallbackId, true);
        String Answer = "window.__eos_detail__.resolveBridgePromise( {\"callbackId\":" + CallbackId
            + ",\"isSuccess\":true,\"arguments\":{\"ok\":1}})";
        assertEquals(Answer, shadowOf(Page).getLastEvaluatedJavascript());
        // The callback id is now used up, so a second answer evaluates nothing new.
        EOSOverlay.InvokeJavascriptCallback("{\"ok\":2}", Id, CallbackId, true);
        assertEquals(Answer, shadowOf(Page).getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeRefusesNonJsonAndCallbackFromOtherInstanceUsesIdUp() {
        EOSOverlayWebView Page = open(PAGE, null);
        pageStarted(Page, PAGE);
        EOSOverlayJavascriptInterface Bridge = (EOSOverlayJavascriptInterface) shadowOf(Page).getJavascriptInterface("eosBridgeJs");

        // Text that is not a JSON object gives -1 and reaches no native code.
        assertEquals(-1, Bridge.executeFunction("buy"));
        long CallbackId = Bridge.executeFunction("{}");
        // An answer from another instance uses the id up as well. The right instance's answer
        // below is therefore dropped.
        EOSOverlay.InvokeJavascriptCallback("{}", Id + 1000, CallbackId, true);
        EOSOverlay.InvokeJavascriptCallback("{}", Id, CallbackId, true);

        // The last script evaluated is still init(), which ran when the valid page started.
        assertEquals("init()", shadowOf(Page).getLastEvaluatedJavascript());
        assertEquals(1, Calls.stream().filter(Call -> Call.startsWith("OnExecuteJavascriptFunction")).count());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpiScaleOfBrowserOrNaNWithoutOne() {
        open(PAGE, null);

        // The xhdpi qualifier gives density 2, which GetDPIScale reports; a browser that was never
        // opened gives NaN.
        assertEquals(2f, EOSOverlay.GetDPIScale(Id, 1), 0f);
        assertTrue(Float.isNaN(EOSOverlay.GetDPIScale(Id, 2)));
    }

    @Test
    public void enabledForNextLaunchIsKeptAcrossRestarts() {
        assertFalse(EOSOverlay.GetEnabledForNextLaunch());
        EOSOverlay.SetEnabledForNextLaunch(true);
        // Rebuilding GodotApp runs EOSSDK.Init again. The value lives in SharedPreferences, so the
        // new activity still reads true.
        Robolectric.buildActivity(GodotApp.class).setup();

        assertTrue(EOSOverlay.GetEnabledForNextLaunch());
    }

    /**
     * Asks the chrome client for a new window and follows Link in the WebView the client puts into
     * the transport. Returns whether the popup's client overrode the load.
     */
    private static boolean followPopupLink(WebView Page, String Link) {
        WebView.WebViewTransport Transport = Page.new WebViewTransport();
        shadowOf(Page).getWebChromeClient().onCreateWindow(Page, false, true,
            Message.obtain(new Handler(Looper.getMainLooper()), 0, Transport));
        WebView Popup = Transport.getWebView();
        return shadowOf(Popup).getWebViewClient().shouldOverrideUrlLoading(Popup, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void popupLinkOpensExternalActivityElseGoesToClipboard() {
        EOSOverlayWebView Page = open(PAGE, null);

        assertTrue(followPopupLink(Page, "https://test2.example/help"));
        Intent External = shadowOf(App).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, External.getAction());
        assertEquals("https://test2.example/help", External.getDataString());
        // A popup's link goes to another app as ACTION_VIEW with NEW_TASK, and the load is
        // overridden.
        assertTrue((External.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // checkActivities(true) makes Robolectric fail any start that no activity resolves. The
        // link then falls back to the clipboard, and the load is not overridden.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(followPopupLink(Page, "https://test2.example/terms"));
        assertEquals("https://test2.example/terms",
            App.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }
}
