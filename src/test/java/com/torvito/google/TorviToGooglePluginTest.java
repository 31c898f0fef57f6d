/*
 * Exercises TorviToGooglePlugin inside a real GodotApp: room links from deep links and launch
 * intents, sharing of match text and images, Google sign-in answered through the google_result
 * signal, review flows, notification permission and device diagnostics. Sign-in and the store are
 * played by shadows reset before each test. Answers only arrive once the main looper is idled, so
 * tests idle before reading signals.
 */
package com.torvito.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.syvora.game.GodotApp;
import com.torvito.stubs.ShadowPlayStore;
import com.torvito.stubs.ShadowSignInService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class TorviToGooglePluginTest {
    /**
     * A client id the plugin accepts; the shorter 1234.apps.googleusercontent.com used below is
     * refused as CONFIGURATION.
     */
    private static final String CLIENT = "1234-abc_DEF.apps.googleusercontent.com";
    /**
     * Forty-three characters long. A nonce of the same length whose last character is = is refused
     * as CONFIGURATION.
     */
    private static final String NONCE = "n".repeat(43);
    /**
     * Image bytes the plugin accepts for a match card; the saved file is compared with them byte
     * for byte.
     */
    private static final byte[] PNG = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 1, 2};

    private ActivityController<GodotApp> controller;
    private GodotApp app;
    private TorviToGooglePlugin google;
    /**
     * The arguments of each google_result emission, in arrival order.
     */
    private final List<List<Object>> signals = new ArrayList<>();

    @Before
    public void startGame() {
        // The shadows are reset before the activity is built, so no token or review flow from an
        // earlier test remains.
        ShadowSignInService.reset();
        ShadowPlayStore.reset();
        controller = Robolectric.buildActivity(GodotApp.class).setup();
        app = controller.get();
        google = (TorviToGooglePlugin) app.getGodot().getPlugin("TorviToGoogle");
        google.connect("google_result", args -> signals.add(Arrays.asList(args)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void roomLinkOpenedOnPhoneIsStoredAndBringsUpGameOnce() {
        String link = "https://play.example/join?room=AB12";
        TorviToRoomLinkActivity opener = Robolectric.buildActivity(TorviToRoomLinkActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();

        // The opener brings up GodotApp with SINGLE_TOP, so an instance already on top is reused,
        // and then finishes itself.
        Intent game = shadowOf(opener).getNextStartedActivity();
        assertEquals(GodotApp.class.getName(), game.getComponent().getClassName());
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(opener.isFinishing());
        // consumeRoomLink hands the link out once, and a second read finds nothing.
        assertEquals(link, google.consumeRoomLink());
        assertEquals("", google.consumeRoomLink());
    }

    @Test
    public void roomLinksOnlyFromKnownHostsSchemeAndPathUpTo512Chars() {
        // join plus padding makes the third link exactly 512 characters, the longest accepted; the
        // 513-character link below is refused.
        String join = "https://test1.example/join?r=";
        for (String link : new String[] {"torvito://room/X1", "https://test2.example/join", join + "x".repeat(512 - join.length())}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Accepted links must also resolve through the manifest to TorviToRoomLinkActivity.
            assertEquals(TorviToRoomLinkActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            TorviToGooglePlugin.acceptRoomIntent(view);
            assertEquals(link, google.consumeRoomLink());
        }
        // Refused in turn: another host, another path, plain http, another torvito path, and one
        // character too many. An ACTION_SEND carrying a valid link is refused as well.
        for (String link : new String[] {"https://other.example/join", "https://test1.example/leave",
                "http://test1.example/join", "torvito://lobby/X1", join + "x".repeat(513 - join.length())}) {
            TorviToGooglePlugin.acceptRoomIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        TorviToGooglePlugin.acceptRoomIntent(new Intent(Intent.ACTION_SEND, Uri.parse("torvito://room/X2")));
        // None of the refused links was stored.
        assertEquals("", google.consumeRoomLink());
    }

    @Test
    public void coldStartLinkIsReadFromLaunchIntentOnce() {
        // On a cold start the link rides on GodotApp's own launch Intent, with no room-link
        // activity in between.
        GodotApp cold = Robolectric.buildActivity(GodotApp.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("torvito://room/C3"))).setup().get();
        TorviToGooglePlugin plugin = (TorviToGooglePlugin) cold.getGodot().getPlugin("TorviToGoogle");

        assertEquals("torvito://room/C3", plugin.consumeRoomLink());
        assertEquals("", plugin.consumeRoomLink());
    }

    @Test
    public void matchCardIsSavedAndSharedAsContentUri() throws Exception {
        // Base64.DEFAULT ends the text with a line break, which the plugin still decodes.
        google.shareMatchImage(Base64.encodeToString(PNG, Base64.DEFAULT), "3-1");

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        assertEquals("3-1", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI path segment result_cards corresponds to the cache subdirectory result-cards
        // that is read back below.
        assertEquals("content://com.torvito.game.results/result_cards/torvito-result.png",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        assertArrayEquals(PNG, Files.readAllBytes(new File(app.getCacheDir(), "result-cards/torvito-result.png").toPath()));
    }

    @Test
    public void matchCardOnlyForPngWithinSizeLimits() {
        byte[] gif = {71, 73, 70, 56, 57, 97, 0, 0, 0};
        // 2,100,001 bytes, beyond the size limit.
        byte[] oversize = Arrays.copyOf(PNG, 2_100_001);
        google.shareMatchImage(Base64.encodeToString(gif, Base64.DEFAULT), "3-1");
        google.shareMatchImage(Base64.encodeToString(oversize, Base64.NO_WRAP), "3-1");
        // A valid image with 2049 characters of text is refused too, as shareMatch also refuses
        // below.
        google.shareMatchImage(Base64.encodeToString(PNG, Base64.DEFAULT), "x".repeat(2049));

        // None of the three refused calls started anything or wrote a file.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(app.getCacheDir(), "result-cards/torvito-result.png").exists());
    }

    @Test
    public void matchTextIsSharedThroughChooserUpTo2048Chars() {
        // 2049 characters are refused.
        google.shareMatch("x".repeat(2049));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Short text goes out as a text/plain ACTION_SEND inside a chooser.
        google.shareMatch("Won 3-1");
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Won 3-1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void googleSignInEmitsTokenThroughSignal() {
        assertFalse(google.isAvailable());
        // isAvailable turns true once the Google Play services package is installed.
        shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
        assertTrue(google.isAvailable());
        ShadowSignInService.giveIdToken("token-1");

        google.signIn(CLIENT, NONCE, 7);
        idle();

        // Each emission is request id, token and error; a success carries an empty error.
        assertEquals(List.of(List.of(7, "token-1", "")), signals);
    }

    @Test
    public void signInReportsConfigurationUnavailableAndInvalid() {
        google.signIn("1234.apps.googleusercontent.com", NONCE, 1);
        google.signIn(CLIENT, NONCE.substring(1) + "=", 2);
        google.signIn(CLIENT, NONCE, 3);
        // Request 3 fails as UNAVAILABLE, because ShadowSignInService has no token yet.
        idle();
        // A 4097-character token is refused as INVALID.
        ShadowSignInService.giveIdToken("t".repeat(4097));
        google.signIn(CLIENT, NONCE, 4);
        idle();

        // Configuration errors and sign-in outcomes arrive in call order.
        assertEquals(List.of(List.of(1, "", "CONFIGURATION"), List.of(2, "", "CONFIGURATION"),
            List.of(3, "", "UNAVAILABLE"), List.of(4, "", "INVALID")), signals);
    }

    @Test
    public void cancelNewSignInAndDestroyDropPendingAnswers() {
        ShadowSignInService.giveIdToken("token-2");
        google.signIn(CLIENT, NONCE, 1);
        // cancel drops request 1's answer.
        google.cancel();
        idle();
        google.signIn(CLIENT, NONCE, 2);
        // Request 3 replaces request 2, so only 3 is answered.
        google.signIn(CLIENT, NONCE, 3);
        idle();
        google.signIn(CLIENT, NONCE, 4);
        // Destroying the activity drops request 4's pending answer.
        controller.destroy();
        idle();

        assertEquals(List.of(List.of(3, "token-2", "")), signals);
    }

    @Test
    public void reviewOfferedOnlyForPlayInstallsOneFlowAtATime() {
        // With no install source recorded, requestReview starts nothing.
        google.requestReview();
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.other.store", "com.other.store");
        assertFalse(google.isReviewAvailable());
        google.requestReview();
        assertEquals(0, ShadowPlayStore.created);

        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertTrue(google.isReviewAvailable());
        google.requestReview();
        // A second request made while the first flow is pending does not raise
        // ShadowPlayStore.created.
        google.requestReview();
        assertEquals(1, ShadowPlayStore.created);
        idle();
        // Once idling lets the first flow finish, a new request starts a second flow.
        google.requestReview();
        assertEquals(2, ShadowPlayStore.created);
    }

    @Test
    public void notificationPermissionAskedOncePerInstallThenSettingsOnlyWhenAsked() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications off, the first offer requests the permission under request code 7261.
        google.offerNotificationPermission(false);
        assertEquals(7261, shadowOf(app).getLastRequestedPermission().requestCode);
        shadowOf(app).clearNextStartedActivities();

        // A rebuilt activity plays a restart. The earlier request is remembered, so there is no
        // second request and no settings screen.
        GodotApp restarted = Robolectric.buildActivity(GodotApp.class).setup().get();
        TorviToGooglePlugin plugin = (TorviToGooglePlugin) restarted.getGodot().getPlugin("TorviToGoogle");
        plugin.offerNotificationPermission(false);
        assertNull(shadowOf(restarted).getLastRequestedPermission());
        assertNull(shadowOf(restarted).getNextStartedActivity());

        // Asking with true opens the app's notification settings instead.
        plugin.offerNotificationPermission(true);
        Intent settings = shadowOf(restarted).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * Sets the active network's capabilities. null transports set no capabilities object at all.
     */
    private void setNetwork(int[] transports, int... capabilities) {
        NetworkCapabilities caps = transports == null ? null : ShadowNetworkCapabilities.newInstance();
        for (int transport : transports == null ? new int[0] : transports) shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    }

    @Test
    public void diagnosticsReportThermalStatusAndNetworkType() {
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // The thermal status is passed through unchanged.
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, google.diagnosticThermal());

        // Robolectric's default network reports 2; Wi-Fi alone reports 1, Wi-Fi with VPN reports
        // 3, and no capabilities reports 4.
        assertEquals(2, google.diagnosticNetwork());
        setNetwork(new int[] {NetworkCapabilities.TRANSPORT_WIFI});
        assertEquals(1, google.diagnosticNetwork());
        setNetwork(new int[] {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN});
        assertEquals(3, google.diagnosticNetwork());
        setNetwork(null);
        assertEquals(4, google.diagnosticNetwork());
    }

    @Test
    public void internetConnectionNeedsValidatedNetwork() {
        setNetwork(new int[] {NetworkCapabilities.TRANSPORT_WIFI}, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // INTERNET alone is not enough; the network must also be VALIDATED.
        assertFalse(google.hasInternetConnection());
        setNetwork(new int[] {NetworkCapabilities.TRANSPORT_WIFI},
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertTrue(google.hasInternetConnection());
    }
}
