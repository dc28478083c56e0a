/*
 * Sends one Firebase Analytics select-content event that carries the given name. Calling create
 * fetches the shared instance and logs the event at once.
 */
package com.fentarix.keepmytime;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs usage analytics for the Keep My Time application using Firebase Analytics.
 */
public class KMTAnalytics {
    private FirebaseAnalytics mFirebaseAnalytics;

    public void create(Context c, String name) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(c);

        Bundle bundle = new Bundle();
        // The item id is always "0", so events from different callers differ only by the name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(0));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
