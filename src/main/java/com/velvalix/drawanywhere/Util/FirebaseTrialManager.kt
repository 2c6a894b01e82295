/*
 * Keeps per-feature trial usage counts and start times in memory and mirrors them under
 * trial_data/<device id> in Firebase Realtime Database, plus a first-launch time held in
 * PrefsStore. recordUsage and recordStartTime update the in-memory maps and return at once. They
 * then run server transactions whose completion callbacks overwrite the maps with the server's
 * value. syncFeatureFromServer and syncFirstLaunch do one-shot reads that fill local state from
 * the server. Because all of this completes asynchronously, the getters can return different
 * values before and after a callback arrives.
 */
package com.velvalix.drawanywhere.Util

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Trial manager with Firebase persistence.
 * Stores trial data in Firebase Realtime Database so that it survives clearing app data.
 * Data is tied to ANDROID_ID (Device ID).
 */
object FirebaseTrialManager {

    /**
     * Usage count per feature id. It exists only in memory, so it is empty after process death
     * until syncFeatureFromServer or a committed recordUsage transaction fills it again.
     */
    private val usageCounts = ConcurrentHashMap<String, Int>()
    /**
     * Start time in epoch ms per feature id. Once a key is present, recordStartTime returns early
     * for that feature.
     */
    private val startTimes = ConcurrentHashMap<String, Long>()

    /**
     * Every Firebase path for this device hangs off this value. When the secure setting returns
     * null, the fixed "unknown_device" key is used instead.
     */
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown_device"
    }

    // Getters
    fun getUsageCount(featureId: String) = usageCounts[featureId] ?: 0
    /**
     * Returns 0 when the feature was never started or synced, so callers must treat 0 as "no start
     * time".
     */
    fun getStartTime(featureId: String): Long = startTimes[featureId] ?: 0L

    /**
     * Returns the local count at once and increments the server count separately; on commit the
     * server value replaces the local one. Example: local 2, server 5 returns 3, then the map
     * becomes 6 when the transaction commits.
     */
    fun recordUsage(context: Context, featureId: String): Int {
        val current = usageCounts[featureId] ?: 0
        val newCount = current + 1
        // Stored before any network call, so getUsageCount already reflects this use if Firebase
        // throws or the transaction fails.
        usageCounts[featureId] = newCount

        try {
            val deviceId = getDeviceId(context)
            val dbRef = FirebaseDatabase.getInstance()
                .getReference("trial_data")
                .child(deviceId)
                .child("${featureId}_usage")

            // A transaction makes the server increment atomic. doTransaction may run more than
            // once when the node changes concurrently, so it derives only from mutableData.
            dbRef.runTransaction(object : Transaction.Handler {
                override fun doTransaction(mutableData: MutableData): Transaction.Result {
                    // A missing node reads as null, so the first use on a device writes 1.
                    val serverCount = mutableData.getValue(Int::class.java) ?: 0
                    mutableData.value = serverCount + 1
                    return Transaction.success(mutableData)
                }

                override fun onComplete(
                    error: DatabaseError?,
                    committed: Boolean,
                    currentData: DataSnapshot?
                ) {
                    // On error the local increment stays in place and nothing is retried.
                    if (error != null) {
                        Log.e("FirebaseTrialManager", "Transaction failed: ${error.message}")
                    } else if (committed && currentData != null) {
                        // The server value wins over the local count; newCount is used only if the
                        // committed snapshot cannot be read as an Int.
                        val finalCount = currentData.getValue(Int::class.java) ?: newCount
                        usageCounts[featureId] = finalCount
                        Log.d("FirebaseTrialManager", "Transaction completed. Server count: $finalCount")
                    }
                }
            })

        } catch (e: Exception) {
            Log.e("FirebaseTrialManager", "Failed to record trial usage: ${e.message}")
        }

        return newCount
    }

    /**
     * Sets a feature's start time once. A cached value short-circuits; otherwise now goes into
     * memory and trial_prefs, and the server keeps any earlier non-zero value, which then replaces
     * both caches.
     */
    fun recordStartTime(context: Context, featureId: String): Long {
        if (startTimes.containsKey(featureId)) {
            return startTimes[featureId] ?: 0
        }

        val now = System.currentTimeMillis()
        startTimes[featureId] = now
        
        // Local cache
        val prefs = context.getSharedPreferences("trial_prefs", Context.MODE_PRIVATE)
        // The key "start_<featureId>" is the same one syncFeatureFromServer writes. apply()
        // persists asynchronously.
        prefs.edit().putLong("start_$featureId", now).apply()

        try {
            val deviceId = getDeviceId(context)
            val dbRef = FirebaseDatabase.getInstance()
                .getReference("trial_data")
                .child(deviceId)
                .child("${featureId}_start_time")

            dbRef.runTransaction(object : Transaction.Handler {
                override fun doTransaction(mutableData: MutableData): Transaction.Result {
                    val currentVal = mutableData.getValue(Long::class.java) ?: 0L
                    // If already set on server, keep that
                    if (currentVal != 0L) {
                        return Transaction.success(mutableData)
                    }
                    // If not set, set to NOW
                    mutableData.value = now
                    return Transaction.success(mutableData)
                }

                override fun onComplete(
                    error: DatabaseError?,
                    committed: Boolean,
                    currentData: DataSnapshot?
                ) {
                    if (error != null) {
                        Log.e("FirebaseTrialManager", "Failed to save trial start: ${error.message}")
                    } else if (currentData != null) {
                        // Update local cache with server truth
                        val serverStart = currentData.getValue(Long::class.java) ?: now
                        // Any error-free completion with a snapshot overwrites both caches with
                        // whatever the server now holds.
                        startTimes[featureId] = serverStart
                        prefs.edit().putLong("start_$featureId", serverStart).apply()
                    }
                }
            })
            return now // The transaction may later replace the cached value with the server's
        } catch (e: Exception) {
            Log.e("FirebaseTrialManager", "Exception saving trial start: ${e.message}")
        }

        // Reached only when Firebase setup threw; the in-memory map and prefs still hold now.
        return now
    }
    
    /**
     * Initial sync of first launch time with the server
     */
    fun syncFirstLaunch(context: Context) {
        // Reconciles PrefsStore's first-launch time with trial_data/<device>/first_launch. A
        // positive server value overwrites the local one; otherwise a positive local value is
        // uploaded; when both are zero nothing changes.
        try {
            val deviceId = getDeviceId(context)
            Log.d("FirebaseTrialManager", "Syncing for Device ID: $deviceId")
            
            val dbRef = FirebaseDatabase.getInstance()
                .getReference("trial_data")
                .child(deviceId)
                .child("first_launch")

            dbRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // An absent node reads as 0 and is treated as "server empty".
                    val serverFirstLaunch = snapshot.getValue(Long::class.java) ?: 0L
                    val localFirstLaunch = PrefsStore.getFirstLaunchTime(context)

                    if (serverFirstLaunch > 0L) {
                        // Server has data, restore it
                        if (localFirstLaunch != serverFirstLaunch) {
                            Log.d("FirebaseTrialManager", "Restoring first launch from server: $serverFirstLaunch")
                            PrefsStore.setFirstLaunchTime(context, serverFirstLaunch)
                        }
                    } else {
                        // Server empty, but local has data -> Backup it
                        if (localFirstLaunch > 0L) {
                            Log.d("FirebaseTrialManager", "Backing up first launch to server: $localFirstLaunch")
                            // This is a plain write, not a transaction, so a concurrent write from
                            // another install is simply overwritten.
                            dbRef.setValue(localFirstLaunch)
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.w("FirebaseTrialManager", "Failed to sync first launch.", error.toException())
                }
            })
        } catch (e: Exception) {
            Log.e("FirebaseTrialManager", "Firebase sync failed: ${e.message}")
        }
    }

    /**
     * Sync all trial data for a feature
     */
    fun syncFeatureFromServer(context: Context, featureId: String) {
        // Issues two independent one-shot reads whose callbacks may arrive in either order and
        // after this method returns. Only positive server values are applied, so a missing or zero
        // node leaves any local value in place.
        try {
            val deviceId = getDeviceId(context)
            val database = FirebaseDatabase.getInstance()

            // Sync Usage
            database.getReference("trial_data").child(deviceId).child("${featureId}_usage")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val count = snapshot.getValue(Int::class.java) ?: 0
                        if (count > 0) {
                            usageCounts[featureId] = count
                            Log.d("FirebaseTrialManager", "Loaded trial usage for $featureId: $count")
                        }
                    }
                    override fun onCancelled(error: DatabaseError) {
                         Log.w("FirebaseTrialManager", "Failed to read trial usage.", error.toException())
                    }
                })

             // Sync Start Time
            database.getReference("trial_data").child(deviceId).child("${featureId}_start_time")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val time = snapshot.getValue(Long::class.java) ?: 0L
                        if (time > 0L) {
                            // The start time is also written to trial_prefs, while the usage count
                            // stays in memory only.
                            startTimes[featureId] = time
                            // Update local cache
                            val prefs = context.getSharedPreferences("trial_prefs", Context.MODE_PRIVATE)
                            prefs.edit().putLong("start_$featureId", time).apply()
                            Log.d("FirebaseTrialManager", "Loaded trial start time for $featureId: $time")
                        }
                    }
                    override fun onCancelled(error: DatabaseError) {
                        Log.w("FirebaseTrialManager", "Failed to read trial start time.", error.toException())
                    }
               })
        } catch (e: Exception) {
             // Catches only exceptions raised while building references or registering listeners;
             // read failures arrive in onCancelled instead.
             Log.e("FirebaseTrialManager", "Firebase sync failed: ${e.message}")
        }
    }
}
