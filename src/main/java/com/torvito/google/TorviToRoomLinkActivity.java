/*
 * Stores an incoming room link, then reopens the Godot activity with the same Intent and closes.
 */
package com.torvito.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Records an incoming room link and forwards the Intent to the Godot activity. */
public final class TorviToRoomLinkActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Intent received = getIntent();
        // Storing the link first lets consumeRoomLink find it after the relaunch.
        TorviToGooglePlugin.acceptRoomIntent(received);
        Intent launch = new Intent(received);
        launch.setClassName(getPackageName(), "com.syvora.game.GodotApp");
        // These flags reuse a running game activity instead of stacking a new one.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launch);
        finish();
    }
}
