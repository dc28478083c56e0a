package com.fentarix.keepmytime;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads the banner of a screen's AdView.
 */
public class AdLoader {

    static void loadAd(AdView adView, Context context) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
