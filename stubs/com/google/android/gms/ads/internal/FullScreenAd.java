// Stand-in for Google Mobile Ads: the shared part of the full-screen ads (app-open, interstitial, rewarded).
// A load answers on the main thread (an empty ad unit id fails); show() puts a full-screen dialog with a
// "Close" button over the activity; a rewarded ad reports its reward after REWARD_AFTER_MS of playing;
// closing the dialog (button or back) dismisses the ad. Each ad can be shown once.
package com.google.android.gms.ads.internal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class FullScreenAd {
    public static final long REWARD_AFTER_MS = 15_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final String kind;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected FullScreenAd(String adUnitId, String kind) {
        this.adUnitId = adUnitId;
        this.kind = kind;
    }

    protected static <T> void deliver(String adUnitId, AdLoadCallback<T> callback, T ad) {
        // No network is involved here; a blank ad unit id, answered with code 1, is the only way a
        // load fails.
        MAIN.post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id", AdError.DOMAIN));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.fullScreenContentCallback = callback; }

    protected void present(Activity activity, Runnable onReward) {
        if (shown || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            String message = shown ? "The ad has already been shown." : "The activity is not running.";
            MAIN.post(() -> {
                FullScreenContentCallback cb = fullScreenContentCallback;
                if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(shown ? 1 : 0, message, AdError.DOMAIN));
            });
            return;
        }
        shown = true;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(20, 20, 60));
        TextView label = new TextView(activity);
        label.setTextColor(Color.WHITE);
        label.setTextSize(22);
        label.setGravity(Gravity.CENTER);
        label.setText("Test ad (" + kind + ")\n" + adUnitId);
        Button close = new Button(activity);
        close.setText("Close");
        layout.addView(label);
        layout.addView(close);
        dialog.setContentView(layout);
        Runnable reward = () -> {
            label.setText("Test ad (" + kind + ")\nReward earned");
            onReward.run();
        };
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> {
            MAIN.removeCallbacks(reward);
            FullScreenContentCallback cb = fullScreenContentCallback;
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
        dialog.show();
        FullScreenContentCallback cb = fullScreenContentCallback;
        if (cb != null) cb.onAdShowedFullScreenContent();
        if (onReward != null) MAIN.postDelayed(reward, REWARD_AFTER_MS);
    }
}
