// Stand-in for Google Mobile Ads (com.google.android.gms.ads.appopen.AppOpenAd): see internal.FullScreenAd for what it does.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.internal.FullScreenAd;

public abstract class AppOpenAd extends FullScreenAd {
    protected AppOpenAd(String adUnitId) { super(adUnitId, "app open"); }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        // Context and request are ignored: only a blank ad unit id makes the load fail.
        deliver(adUnitId, callback, new AppOpenAd(adUnitId) {});
    }

    public void show(Activity activity) { present(activity, null); }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}
}
