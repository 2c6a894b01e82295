package com.velvalix.drawanywhere

import android.app.Application
import android.util.Log
import com.google.android.gms.ads.MobileAds
import com.velvalix.drawanywhere.Util.AdConfigManager
import com.velvalix.drawanywhere.Util.AppOpenAdManager
import com.velvalix.drawanywhere.Util.FirebaseTrialManager
import com.velvalix.drawanywhere.Util.NotificationHelper
import com.velvalix.drawanywhere.Util.PremiumFeatureManager

class DrawAnyWhereApplication : Application() {
    
    /**
     * Ad config goes first so its local defaults are already set when the AdMob, notification and
     * app-open steps below run; the remote config replaces them later on a background thread.
     */
    override fun onCreate() {
        super.onCreate()
        
        Log.d("DrawAnyWhereApp", "Application starting...")
        
        // Initialize ad configuration (local defaults, then remote)
        AdConfigManager.initialize(this)
        
        // Initialize AdMob
        MobileAds.initialize(this) { }

        // Create notification channels
        NotificationHelper.createNotificationChannel(this)
        
        // Initialize App Open Ad controller
        AppOpenAdManager(this)

        // Sync first launch date
        FirebaseTrialManager.syncFirstLaunch(this)
        // Trial counts from the store, so a restart doesn't reset them
        PremiumFeatureManager.resetAllFeatureUsage(this)
        
        Log.d("DrawAnyWhereApp", "Application initialized")
    }
}
