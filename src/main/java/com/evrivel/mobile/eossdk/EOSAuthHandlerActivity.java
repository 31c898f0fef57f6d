/*
 * Receives an auth redirect whose URI carries the login result, checks that the scheme ends with
 * the configured ClientId, stores the whole URI in the static LoginData and relaunches the app's
 * launch intent before removing its own task. State is shared through static fields: ClientId and
 * LaunchActivity must be set before the redirect arrives, and LoginData with LoginDataTimestamp
 * are kept for other code to read until ResetData clears them.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

/**
 * Transient activity that receives the authentication redirect intent, stores its data,
 * re-launches the application and then finishes and removes itself from the stack.
 */
public class EOSAuthHandlerActivity extends Activity {
    static public String ClientId = "";
    static public String LoginData = "";
    static public long LoginDataTimestamp = 0;

    //NOTE: If this is not set, we will just re-launch the default package
    static public String LaunchActivity = null;

    public EOSAuthHandlerActivity() {
        // Milliseconds since the epoch, taken when the system instantiates the activity for the
        // incoming redirect.
        LoginDataTimestamp = new Date().getTime();
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check the incoming intent for custom url launch data
        Intent appIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (appIntent == null) {
            EOSLog.Eos.Error("Failed to get application intent");
            return;
        }

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null) {
                // The client id is the part of the scheme after the first '.'
                int index = scheme.indexOf(".");
                // With no '.' indexOf gives -1 and the whole scheme is compared; e.g. scheme
                // "app.abc123" with ClientId "ABC123" gives "abc123" on both sides and passes,
                // while the scheme side itself is never lowercased.
                String schemeClientId = scheme.substring(index + 1);
                String clientIdLowerCase = ClientId.toLowerCase();
                if( !schemeClientId.equals(clientIdLowerCase))
                {
                    EOSLog.Eos.Error("Data scheme does not match client id. Scheme: "+scheme+" - ClientId: "+clientIdLowerCase);
                    finishAndRemoveTask();
                    return;
                }
            }

            // Stored only after the scheme check passes, or when the URI has no scheme at all.
            LoginData = uri.toString();

            // Re-launch the activity/application
            String packageName = appIntent.getPackage();
            if (packageName == null) {
                EOSLog.Eos.Error("Failed to get application package name");
                return;
            }

            if(LaunchActivity != null && !LaunchActivity.isEmpty())
            {
                EOSLog.Eos.Verbose("Launching Activity: "+LaunchActivity+" - from package: "+packageName);
                // Targets a specific activity class inside the package instead of the package's
                // default launch activity.
                appIntent.setClassName(packageName, LaunchActivity);
            }
            else
            {
                EOSLog.Eos.Warning("Unable to determine launch activity. Launching package: "+packageName);
            }

            // Flags used to bring the application back
            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + // Won't relaunch if already in foreground.
                    Intent.FLAG_ACTIVITY_CLEAR_TOP + // Just go back to the single activity.
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            startActivity(appIntent);

            //Only use LaunchActivity once
            LaunchActivity = null;

            // Kill this activity
            finishAndRemoveTask();
        }
        else {
            EOSLog.Eos.Error("Incoming intent without data");
        }
    }

    public static void ResetData()
    {
        LoginData = "";
        LoginDataTimestamp = 0;
    }
}
