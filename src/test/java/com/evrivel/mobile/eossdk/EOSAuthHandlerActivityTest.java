/*
 * Opens EOSAuthHandlerActivity with a redirect URI. A redirect for the configured client must be
 * stored and must relaunch the recorded activity once, while one for another client must be
 * dropped; in both cases the handler finishes.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.syvora.game.GodotApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EOSAuthHandlerActivityTest {
    @Before
    public void setClient() {
        // The handler's fields are static, so ResetData runs first to keep values from an earlier
        // test from carrying over.
        EOSAuthHandlerActivity.ResetData();
        // The accepted redirect scheme, eos.torvitoclient, matches this id apart from case.
        EOSAuthHandlerActivity.ClientId = "TorviToClient";
    }

    private static EOSAuthHandlerActivity open(String redirect) {
        return Robolectric.buildActivity(EOSAuthHandlerActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get();
    }

    @Test
    public void loginRedirectIsStoredAndRelaunchesAppWithLaunchActivityOnce() {
        String redirect = "eos.torvitoclient://auth?code=42";
        EOSAuthHandlerActivity.LaunchActivity = GodotApp.class.getName();
        EOSAuthHandlerActivity handler = open(redirect);

        // The manifest itself must route the redirect to the handler, not only the explicit Intent
        // built by open.
        assertEquals(EOSAuthHandlerActivity.class.getName(), handler.getPackageManager()
            .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)), 0).activityInfo.name);
        assertEquals(redirect, EOSAuthHandlerActivity.LoginData);
        Intent relaunch = shadowOf(handler).getNextStartedActivity();
        assertEquals(GodotApp.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The relaunch target is cleared once it has been used, which limits the relaunch to one.
        assertNull(EOSAuthHandlerActivity.LaunchActivity);
        assertTrue(handler.isFinishing());
    }

    @Test
    public void redirectForAnotherClientIsRefused() {
        EOSAuthHandlerActivity handler = open("eos.otherclient://auth?code=42");

        // A refused redirect leaves LoginData empty and starts nothing.
        assertEquals("", EOSAuthHandlerActivity.LoginData);
        assertNull(shadowOf(handler).getNextStartedActivity());
        assertTrue(handler.isFinishing());
    }
}
