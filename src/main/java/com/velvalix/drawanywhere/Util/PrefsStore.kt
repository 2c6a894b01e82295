/*
 * Stores the app's drawing settings, floating icon position, tooltip flags, overlay restore flag
 * and instruction counters as key-value pairs in one private SharedPreferences file named
 * "MyPrefs". Each getter opens that file again and returns the stored value, or its fallback when
 * the key is absent. Each setter writes one key with an asynchronous apply, either called directly
 * or through the core-ktx edit block. Nothing is cached in this object, so a value written by one
 * method is seen by the matching getter on its next call.
 */
package com.velvalix.drawanywhere.Util

import android.content.Context
import androidx.core.content.edit

object PrefsStore {

    /**
     * Returns 0L when no time has been stored, so a result of 0 cannot be told apart from a stored
     * 0.
     */
    fun getFirstLaunchTime(context: Context): Long {
        return context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            .getLong("firstLaunchTime", 0L)
    }

    fun setFirstLaunchTime(context: Context, value: Long) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putLong("firstLaunchTime", value).apply()
    }

    /**
     * Writes the same "lineSize" key as setLineSize, so the two names are interchangeable and any
     * change to the key string belongs in getLineSize and setLineSize only.
     */
    fun updateLineSize(context: Context, size: Int) {
        setLineSize(context, size)
    }

    /**
     * Delegates to getLineSize, so defaultValue comes back only when "lineSize" has never been
     * written.
     */
    fun readLineSize(context: Context, defaultValue: Int): Int {
        return getLineSize(context, defaultValue)
    }

    fun getLineSize(context: Context, defaultValue: Int): Int {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getInt("lineSize", defaultValue)
    }

    fun setLineSize(context: Context, size: Int) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("lineSize", size).apply()
    }

    /**
     * "iconSize" is stored with putFloat, and SharedPreferences throws ClassCastException if a key
     * is read with a different type, so this key must always be read and written as a Float.
     */
    fun getIconSize(context: Context, defaultValue: Float): Float {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getFloat("iconSize", defaultValue)
    }

    fun setIconSize(context: Context, size: Float) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putFloat("iconSize", size).apply()
    }

    fun getColor(context: Context, defaultValue: Int): Int {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getInt("color", defaultValue)
    }

    fun setColor(context: Context, color: Int) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("color", color).apply()
    }

    fun getEraserSize(context: Context, defaultValue: Int): Int {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getInt("eraserSize", defaultValue)
    }

    fun setEraserSize(context: Context, size: Int) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("eraserSize", size).apply()
    }

    /**
     * The caller's defaultValue is returned whenever "fillTolerance" is absent.
     */
    fun getFillTolerance(context: Context, defaultValue: Int): Int {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getInt("fillTolerance", defaultValue)
    }

    /**
     * Defaults to true, so pinch-to-zoom counts as on for a fresh install until it is set to
     * false.
     */
    fun isPinchToZoomEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("pinchToZoomEnabled", true)
    }

    fun setPinchToZoomEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("pinchToZoomEnabled", enabled).apply()
    }

    /**
     * Defaults to false, so quick mode stays off until it is set.
     */
    fun isQuickModeEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("quickModeEnabled", false)
    }

    fun setQuickModeEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("quickModeEnabled", enabled).apply()
    }

    fun setShowSettingsTab(context: Context, show: Boolean) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("showSettingsTab", show).apply()
    }

    /**
     * OverlayModeHelper.setOverlayMode sets this to true when overlay mode turns on, just before
     * the task moves to the back; it reads false when never written.
     */
    fun isPendingRestore(context: Context): Boolean {
        return context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            .getBoolean("pending_restore", false)
    }

    /**
     * The core-ktx edit block calls apply when the block ends, so this takes the same asynchronous
     * write path as the explicit apply calls in the other setters.
     */
    fun setPendingRestore(context: Context, pending: Boolean) {
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            .edit() {
                putBoolean("pending_restore", pending)
            }
    }

    /**
     * Defaults to true, unlike quickModeEnabled, so the floating toolbar counts as on until
     * disabled.
     */
    fun isFloatingToolbarEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("floating_toolbar_enabled", true)
    }

    fun setFloatingToolbarEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("floating_toolbar_enabled", enabled).apply()
    }

    /**
     * X and Y are kept under separate keys with separate defaults, so if only one was ever written
     * a caller gets a stored X paired with a default Y, or the reverse.
     */
    fun getFloatingIconX(context: Context, defaultValue: Int): Int {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getInt("floating_icon_x", defaultValue)
    }

    fun setFloatingIconX(context: Context, value: Int) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("floating_icon_x", value).apply()
    }

    fun getFloatingIconY(context: Context, defaultValue: Int): Int {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getInt("floating_icon_y", defaultValue)
    }

    fun setFloatingIconY(context: Context, value: Int) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("floating_icon_y", value).apply()
    }

    fun setCloseToolTip(context: Context, closeToolTip: Boolean) {
        val preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        preferences.edit() { putBoolean("closeToolTip", closeToolTip) }
    }

    /**
     * Unlike the other flags, the fallback here is supplied by the caller.
     */
    fun isCloseToolTip(context: Context, defaultValue: Boolean): Boolean {
        val preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return preferences.getBoolean("closeToolTip", defaultValue)
    }

    fun setDrawOptionToolTip(context: Context, drawOptionToolTip: Boolean) {
        val preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        preferences.edit() { putBoolean("drawOptionToolTip", drawOptionToolTip) }
    }

    fun setSettingsHint(context: Context, settingsHint: Boolean) {
        val preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        preferences.edit() { putBoolean("settingsHint", settingsHint) }
    }
    
    // Track number of times local instructions are shown
    fun getLocalInstructionShownCount(context: Context): Int {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getInt("local_instruction_shown_count", 0)
    }

    /**
     * Reads the current value through getLocalInstructionShownCount and stores count + 1, so the
     * first call turns the default 0 into 1. Because apply updates the in-memory copy at once, two
     * calls in a row on one thread store 2.
     */
    fun incrementLocalInstructionShownCount(context: Context) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val count = getLocalInstructionShownCount(context)
        prefs.edit().putInt("local_instruction_shown_count", count + 1).apply()
    }

    // Track number of times remote instructions are shown
    fun getRemoteInstructionShownCount(context: Context): Int {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getInt("remote_instruction_shown_count", 0)
    }

    /**
     * Uses the same read-then-write as the local counter but under
     * "remote_instruction_shown_count", so the local and remote counts grow independently.
     */
    fun incrementRemoteInstructionShownCount(context: Context) {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val count = getRemoteInstructionShownCount(context)
        prefs.edit().putInt("remote_instruction_shown_count", count + 1).apply()
    }

    /**
     * Falls back to false when "forceUseRemoteConfig" has never been written.
     */
    fun isForceUseRemoteConfig(context: Context): Boolean {
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("forceUseRemoteConfig", false)
    }
}
