// Stand-in for the Play Store: ReviewManagerFactory.create hands out the review library's own
// FakeReviewManager, so the review flow runs to its end.
package com.torvito.stubs;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.play.core.review.ReviewManagerFactory", isInAndroidSdk = false)
public class ShadowPlayStore {
    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
