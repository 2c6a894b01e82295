// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView): a banner that shows a labelled test ad once loaded
// (an empty ad unit id fails the load).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;
    private final TextView label;

    public AdView(Context context) {
        super(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.BLACK);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public AdSize getAdSize() { return adSize; }
    public void setAdListener(AdListener listener) { this.adListener = listener; }
    public AdListener getAdListener() { return adListener; }

    public void loadAd(AdRequest request) {
        // The request argument is ignored here, while the SDK sends it to fetch an ad.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                label.setText("");
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id", AdError.DOMAIN));
                return;
            }
            setBackgroundColor(Color.rgb(255, 224, 130));
            label.setText("Test banner ad " + adSize.getWidth() + "x" + adSize.getHeight());
            if (adListener != null) {
                adListener.onAdLoaded();
                adListener.onAdImpression();
            }
        });
    }

    /**
     * These do nothing in this stub, while the SDK's AdView pauses and resumes the ad's activity,
     * such as refreshing.
     */
    public void pause() {}
    public void resume() {}
    public void destroy() { adListener = null; removeAllViews(); }
}
