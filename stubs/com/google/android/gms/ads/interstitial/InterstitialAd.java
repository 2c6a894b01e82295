// Stand-in for Google Mobile Ads (com.google.android.gms.ads.interstitial.InterstitialAd): see internal.FullScreenAd for what it does.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.internal.FullScreenAd;

public abstract class InterstitialAd extends FullScreenAd {
    protected InterstitialAd(String adUnitId) { super(adUnitId, "interstitial"); }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Ignores context and request; only a blank unit id fails.
        deliver(adUnitId, callback, new InterstitialAd(adUnitId) {});
    }

    public void show(Activity activity) { present(activity, null); }
}
