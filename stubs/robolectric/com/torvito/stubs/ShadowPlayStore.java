// Stand-in for the Play Store: ReviewManagerFactory.create hands out the review library's own
// FakeReviewManager, so the review flow runs to its end. Counts the managers it handed out.
package com.torvito.stubs;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.play.core.review.ReviewManagerFactory", isInAndroidSdk = false)
public class ShadowPlayStore {
    public static int created;

    @Implementation
    protected static ReviewManager create(Context context) {
        created++;
        // Unlike Play's real manager, FakeReviewManager shows no dialog and always succeeds.
        return new FakeReviewManager(context);
    }

    /** Robolectric keeps static state between tests: each test starts with this. */
    public static void reset() {
        created = 0;
    }
}
