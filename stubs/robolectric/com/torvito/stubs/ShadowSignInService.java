// Stand-in for the system's sign-in (credential) service: a Robolectric shadow of the framework's
// CredentialManager that answers "no credential", unless a test's own call gave it an ID token,
// which it hands back as a Google ID token credential. Like a service, it answers later, on the
// main thread.
package com.torvito.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowSignInService {
    private static String idToken;

    /** For a test: the next requests are answered with this ID token. */
    public static void giveIdToken(String token) {
        idToken = token;
    }

    /**
     * The request and cancellation signal are ignored, so every request gets the same answer and
     * cancelling never stops it, unlike CredentialManager, which matches the request's options and
     * stops on cancel.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String token = idToken;
        new Handler(Looper.getMainLooper()).post(() -> executor.execute(() -> {
            if (token == null) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential"));
                return;
            }
            GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                .setId("player@test1.example").setIdToken(token).build();
            callback.onResult(new GetCredentialResponse(new Credential(google.getType(), google.getData())));
        }));
    }

    /** Robolectric keeps static state between tests: each test starts with this. */
    public static void reset() {
        idToken = null;
    }
}
