// Stand-in for the native overlay SDK, which drives EOSOverlay from native code: a Robolectric
// shadow of EOSOverlay's native callbacks that records each call, in order, with its arguments.
package com.torvito.stubs;

import android.util.Log;

import com.evrivel.mobile.eossdk.EOSOverlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evrivel.mobile.eossdk.EOSOverlay", isInAndroidSdk = false)
public class ShadowNativeOverlaySdk {
    /** One line a callback: its name and arguments, separated by spaces; cleared by reset(). */
    public static final List<String> Calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String FunctionArguments) {
        record("OnExecuteJavascriptFunction", InstanceId, BrowserId, FunctionArguments);
    }

    @Implementation
    protected static void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String ResultString) {
        record("OnEvaluateJavascriptResult", InstanceId, BrowserId, RequestId, ResultString);
    }

    @Implementation
    protected static void OnLoadURL(long InstanceId, long BrowserId, boolean IsSuccess) {
        record("OnLoadURL", InstanceId, BrowserId, IsSuccess);
    }

    @Implementation
    protected static void OnBrowserStatusChange(long InstanceId, long BrowserId, EOSOverlay.BrowserStatus Status) {
        record("OnBrowserStatusChange", InstanceId, BrowserId, Status);
    }

    private static void record(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) line.append(line.length() == 0 ? "" : " ").append(part);
        Log.i("NativeOverlaySdk", line.toString());
        Calls.add(line.toString());
    }

    /** Robolectric keeps static state between tests: each test starts with this. */
    public static void reset() {
        Calls.clear();
    }
}
