/*
 * Checks that the app's launcher Intent reaches GodotApp, and that GodotApp starts with its main
 * theme and registers itself with EOSSDK. Also checks that the engine builds the TorviToGoogle
 * plugin declared in the manifest, together with its google_result signal.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrivel.mobile.eossdk.EOSSDK;
import com.torvito.google.TorviToGooglePlugin;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GodotAppTest {
    @Test
    public void launcherStartsGodotAppWithMainThemeAndGivesOverlayTheActivity() {
        // The launch Intent is resolved from the manifest, not built by hand.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(GodotApp.class.getName(), launch.getComponent().getClassName());

        GodotApp app = Robolectric.buildActivity(GodotApp.class, launch).setup().get();

        // callGetThemeResId reads the theme set in onCreate.
        assertEquals(R.style.GodotAppMainTheme, (int) shadowOf(app).callGetThemeResId());
        // The same activity object must reach EOSSDK, since the overlay places its views in that
        // activity's window.
        assertSame(app, EOSSDK.GetActivity());
    }

    @Test
    public void engineFindsPluginFromManifestByNameWithItsSignal() {
        GodotApp app = Robolectric.buildActivity(GodotApp.class).setup().get();

        GodotPlugin plugin = app.getGodot().getPlugin("TorviToGoogle");

        assertTrue(plugin instanceof TorviToGooglePlugin);
        SignalInfo signal = plugin.getPluginSignals().iterator().next();
        assertEquals("google_result", signal.getName());
        // Three parameters, matching the request id, token and error that the plugin test sees in
        // each emission.
        assertEquals(3, signal.getParamTypes().length);
    }
}
