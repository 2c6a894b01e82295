// Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded.RewardedAd): see internal.FullScreenAd for what it does.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.internal.FullScreenAd;

public abstract class RewardedAd extends FullScreenAd {
    protected RewardedAd(String adUnitId) { super(adUnitId, "rewarded"); }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        deliver(adUnitId, callback, new RewardedAd(adUnitId) {});
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Fixed reward, 1 of type reward; the SDK gives the ad unit's configured reward.
        RewardItem item = new RewardItem() {
            public int getAmount() { return 1; }
            public String getType() { return "reward"; }
        };
        present(activity, () -> listener.onUserEarnedReward(item));
    }
}
