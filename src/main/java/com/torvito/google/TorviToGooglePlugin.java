/*
 * Connects Godot script calls to Android services: room-link deep links, sign-in with a Google ID
 * token, in-app review, sharing match text or images, the notification permission prompt, and
 * network and thermal readings. Room links go into one static field that the link activity fills
 * and consumeRoomLink drains. Sign-in answers arrive later through the single "google_result"
 * signal, emitted on the render thread. A generation counter, raised by signIn, cancel and
 * onMainDestroy, makes older callbacks drop their results. Most work that touches the UI is posted
 * to the UI thread first.
 */
package com.torvito.google;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class TorviToGooglePlugin extends GodotPlugin {
    /**
     * Static so the link activity can store a link before any plugin instance reads it; the empty
     * string means no pending link, and a newer accepted link replaces an older one.
     */
    private static volatile String roomLink = "";
    /**
     * Makes the plugin scan the activity's launch Intent only once per instance.
     */
    private boolean initialIntentRead = false;
    /**
     * Each sign-in captures its own value; a result carrying a value that no longer matches is
     * discarded.
     */
    private volatile int generation = 0;
    /**
     * Belongs to the sign-in request in flight and is null when none is pending.
     */
    private CancellationSignal cancellation;
    /**
     * Blocks a second review flow until every completion or failure path of the current one clears
     * it.
     */
    private boolean reviewBusy = false;

    public TorviToGooglePlugin(Godot godot) { super(godot); }

    public static void acceptRoomIntent(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri == null) return;
            String value = uri.toString();
            if (value.length() <= 512
                && ("torvito".equals(uri.getScheme()) && "room".equals(uri.getHost())
                || "https".equals(uri.getScheme())
                && ("test1.example".equals(uri.getHost())
                || "play.example".equals(uri.getHost())
                || "test2.example".equals(uri.getHost()))
                && "/join".equals(uri.getPath()))) roomLink = value;
        }
    }

    /**
     * Returns each link once: it reads the stored value, resets it to empty and returns "" when
     * nothing is pending. The first call also checks the Intent that launched the activity.
     */
    @UsedByGodot public String consumeRoomLink() {
        if (!initialIntentRead) {
            initialIntentRead = true;
            Activity activity = getActivity();
            if (activity != null) acceptRoomIntent(activity.getIntent());
        }
        String value = roomLink; roomLink = "";
        if (!value.isEmpty()) Log.i("TorviToInvite", "Room intent consumed; capability withheld");
        return value;
    }
    /**
     * True only when the installer package is the Play Store package; any exception from the
     * lookup yields false.
     */
    @UsedByGodot public boolean isReviewAvailable() {
        Activity activity=getActivity();
        if(activity==null)return false;
        try {
            String installer=activity.getPackageManager()
                .getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName();
            return "com.android.vending".equals(installer);
        } catch(Exception ignored){ return false; }
    }
    /**
     * Runs in two steps: requestReviewFlow fetches review info, then launchReviewFlow shows it. It
     * does nothing while a flow is busy, when there is no activity, or when the app was not
     * installed from the store.
     */
    @UsedByGodot public void requestReview() { runOnUiThread(()->{
        Activity activity=getActivity();
        if(activity==null||reviewBusy||!isReviewAvailable())return;
        reviewBusy=true;
        try{
            ReviewManager manager=ReviewManagerFactory.create(activity);
            manager.requestReviewFlow().addOnCompleteListener(task->{
                // Skips the launch if the activity was replaced or is finishing while the first
                // step was pending.
                if(!task.isSuccessful()||getActivity()!=activity||activity.isFinishing()){
                    reviewBusy=false;
                    return;
                }
                try{
                    manager.launchReviewFlow(activity,task.getResult())
                        .addOnCompleteListener(done->reviewBusy=false);
                }catch(RuntimeException ignored){ reviewBusy=false; }
            });
        }catch(RuntimeException ignored){ reviewBusy=false; }
    }); }
    @Override public String getPluginName() { return "TorviToGoogle"; }
    /**
     * Drops null or oversized input. 2,800,000 Base64 characters decode to at most 2,100,000
     * bytes, since 4 characters give 3 bytes. Each call overwrites the same cache file, and every
     * failure is silent.
     */
    @UsedByGodot public void shareMatchImage(String base64, String text) {
        if(base64==null||base64.length()>2800000||text==null||text.length()>2048)return;
        runOnUiThread(()->{
            Activity activity=getActivity();
            if(activity==null)return;
            try{
                byte[]data=Base64.decode(base64,Base64.DEFAULT);
                // PNG signature check
                if(data.length<8||data[0]!=(byte)137||data[1]!=(byte)80||data[2]!=(byte)78||data[3]!=(byte)71)return;
                File folder=new File(activity.getCacheDir(),"result-cards");
                if(!folder.isDirectory()&&!folder.mkdirs())return;
                File file=new File(folder,"torvito-result.png");
                try(FileOutputStream out=new FileOutputStream(file)){out.write(data);}
                // getUriForFile throws IllegalArgumentException, caught below, when no provider
                // with this authority covers the file.
                Uri uri=FileProvider.getUriForFile(activity,activity.getPackageName()+".results",file);
                Intent intent=new Intent(Intent.ACTION_SEND).setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM,uri);
                intent.putExtra(Intent.EXTRA_TEXT,text);
                // Putting the URI in ClipData as well lets the read grant below reach the
                // receiving app.
                intent.setClipData(ClipData.newUri(activity.getContentResolver(),"TorviTo maç sonucu",uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(intent,"TorviTo maç kartını paylaş"));
            }catch(IOException|IllegalArgumentException|android.content.ActivityNotFoundException ignored){}
        });
    }
    /**
     * Text-only share with the same 2048-character limit; without an activity the call is dropped.
     */
    @UsedByGodot public void shareMatch(String text) {
        if(text==null||text.length()>2048)return;
        runOnUiThread(()->{
            Activity activity=getActivity();
            if(activity==null)return;
            Intent intent=new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,text);
            try{activity.startActivity(Intent.createChooser(intent,"TorviTo davetini veya maç sonucunu paylaş"));}
            catch(android.content.ActivityNotFoundException ignored){}
        });
    }
    /**
     * The arguments are the caller's requestId, the ID token, and an error code; the token is
     * empty whenever an error code is set.
     */
    @Override public Set<SignalInfo> getPluginSignals() {
        return Collections.singleton(new SignalInfo("google_result", Integer.class, String.class, String.class));
    }
    /**
     * Checks only that the Google Play services package is installed, not its version.
     */
    @UsedByGodot public boolean isAvailable() {
        Activity activity = getActivity();
        if (activity == null) return false;
        try { activity.getPackageManager().getPackageInfo("com.google.android.gms", 0); return true; }
        catch (Exception ignored) { return false; }
    }
    /**
     * Raising generation first makes any callback still on its way ignore its result, even if
     * cancelling arrives too late.
     */
    @UsedByGodot public void cancel() { runOnUiThread(() -> { generation++; if (cancellation != null) cancellation.cancel(); cancellation = null; }); }
    /**
     * Cancels any earlier request, then checks the client ID pattern and a nonce of exactly 43
     * URL-safe characters, which is 32 bytes in unpadded URL-safe Base64. Possible errors are
     * CONFIGURATION, UNSUPPORTED, INVALID, CANCELED and UNAVAILABLE.
     */
    @UsedByGodot public void signIn(String clientId, String nonce, int requestId) {
        runOnUiThread(() -> {
            if (cancellation != null) cancellation.cancel();
            final int current = ++generation;
            final Activity activity = getActivity();
            if (activity == null || !clientId.matches("[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com") || !nonce.matches("[A-Za-z0-9_-]{43}")) { result(current, requestId, "", "CONFIGURATION"); return; }
            cancellation = new CancellationSignal();
            try {
                GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build();
                GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
                // The executor runs the callbacks on the UI thread, the same thread that changes
                // generation and cancellation.
                CredentialManager.create(activity).getCredentialAsync(new MutableContextWrapper(activity), request, cancellation, command -> activity.runOnUiThread(command), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    // Accepts only a custom credential of one of the two Google ID token types; a
                    // token over 4096 characters is sent as INVALID with an empty token.
                    @Override public void onResult(GetCredentialResponse response) { if (current != generation) return; try { Credential credential = response.getCredential(); if (!(credential instanceof CustomCredential)) { result(current, requestId, "", "UNSUPPORTED"); return; } String type = credential.getType(); if (!type.equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) && !type.equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL)) { result(current, requestId, "", "UNSUPPORTED"); return; } String token = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken(); result(current, requestId, token.length() <= 4096 ? token : "", token.length() <= 4096 ? "" : "INVALID"); } catch (Exception ignored) { result(current, requestId, "", "INVALID"); } }
                    // A cancel() call also lands here as a cancellation, but by then generation
                    // has moved on, so result drops it.
                    @Override public void onError(GetCredentialException error) { result(current, requestId, "", error instanceof GetCredentialCancellationException ? "CANCELED" : "UNAVAILABLE"); }
                });
            } catch (Exception ignored) { result(current, requestId, "", "UNAVAILABLE"); }
        });
    }
    /**
     * Checks the generation twice, now and again on the render thread, because a cancel can run
     * between posting and emitting.
     */
    private void result(int current, int requestId, String token, String error) {
        if (current != generation) return;
        cancellation = null;
        runOnRenderThread(() -> { if (current == generation) emitSignal("google_result", requestId, token, error); });
    }
    /**
     * Stops any pending sign-in from emitting after the main activity is destroyed.
     */
    @Override public void onMainDestroy() { generation++; if (cancellation != null) cancellation.cancel(); cancellation = null; super.onMainDestroy(); }

    /**
     * Shows the system dialog at most once, only on Android 13 or later while notifications are
     * off and the permission is not granted. The flag is saved before asking, so a dismissed
     * dialog is not shown again. Otherwise, with fromSettings, it opens the app's notification
     * settings.
     */
    @UsedByGodot public void offerNotificationPermission(boolean fromSettings) {
        Activity activity=getActivity();
        if(activity==null)return;
        activity.runOnUiThread(()->{
            if(activity.isFinishing()||activity.isDestroyed())return;
            NotificationManager notifications=activity.getSystemService(NotificationManager.class);
            boolean enabled=notifications!=null&&notifications.areNotificationsEnabled();
            SharedPreferences prefs=activity.getSharedPreferences("torvito_permissions",Context.MODE_PRIVATE);
            boolean offered=prefs.getBoolean("notifications_offered",false);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&!offered&&!enabled
                    &&activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){
                prefs.edit().putBoolean("notifications_offered",true).apply();
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},7261);
            } else if(fromSettings)activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE,activity.getPackageName()));
        });
    }
    /**
     * Returns a PowerManager thermal status constant, or -1 when there is no activity or service.
     */
    @UsedByGodot public int diagnosticThermal(){
        Activity activity=getActivity();
        if(activity==null)return -1;
        PowerManager power=activity.getSystemService(PowerManager.class);
        return power==null?-1:power.getCurrentThermalStatus();
    }
    /**
     * Codes: 0 for no activity or manager or another transport, 1 for Wi-Fi, 2 for cellular, 3 for
     * VPN, and 4 for no capabilities, as with no active network. VPN is tested first, so VPN over
     * Wi-Fi gives 3.
     */
    @UsedByGodot public int diagnosticNetwork(){
        Activity activity=getActivity();
        if(activity==null)return 0;
        ConnectivityManager manager=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager==null)return 0;
        Network network=manager.getActiveNetwork();
        NetworkCapabilities caps=manager.getNetworkCapabilities(network);
        if(caps==null)return 4;
        if(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return 3;
        if(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))return 1;
        if(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))return 2;
        return 0;
    }

    /**
     * Needs both INTERNET and VALIDATED, so a network that has not passed validation, such as one
     * behind a captive portal, reports false.
     */
    @UsedByGodot
    public boolean hasInternetConnection() {
        Activity activity = getActivity();
        if (activity == null) return false;
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
