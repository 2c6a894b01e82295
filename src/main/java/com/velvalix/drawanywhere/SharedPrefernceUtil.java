/*
 * Reads and writes the app's settings as single values in the default SharedPreferences: pen
 * color, seek position, launcher position, two draw-state flags, and the ad and watermark removal
 * flags. Each setter commits at once, and each getter falls back to a fixed default when its key
 * is absent, so callers never handle a missing value.
 */
package com.velvalix.drawanywhere;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefernceUtil {

    /**
     * commit writes synchronously before returning, and its success result is not checked.
     */
    public static void saveColor(Context context, int value) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("drawcolor", value);
        editor.commit();

    }

    public static int getColor(Context context) {


        // -65536 is returned when no color has been saved; DrawOverTop shows it on its color
        // button and opens the picker with it.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("drawcolor", -65536);
    }

    /**
     * Boolean parameters are unboxed for putBoolean, so passing null throws a
     * NullPointerException.
     */
    public static void saveEnabledrawState(Context context, Boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("savestate", value);
        editor.commit();
    }

    public static Boolean getEnabledrawState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("savestate", false);
    }

    /**
     * Launcher X and Y are stored under separate keys, and both read back as 0 when unset.
     */
    public static void saveLaunchX(Context context, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("savex", value);
        editor.commit();

    }

    public static void saveLaunchY(Context context, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("savey", value);
        editor.commit();
    }

    public static void saveSeekPos(Context context, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("seek", value);
        editor.commit();
    }

    public static int getSeekPos(Context context) {
        // 5 is the seek position used until a size is first confirmed.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("seek", 5);
    }

    public static int getLaunchX(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("savex", 0);
    }

    public static int getLaunchY(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("savey", 0);
    }

    /**
     * Stored under a different key from saveEnabledrawState, so the two flags are independent.
     */
    public static void setDrawingState(Context context, Boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("savedrawingstate", value);
        editor.commit();
    }

    public static Boolean getDrawingState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("savedrawingstate", false);
    }

    /**
     * @param context
     * @param removeAd flag to set the removal of ads.
     */
    public static void setRemoveAd(Context context, Boolean removeAd) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("removeAd", removeAd);
        editor.commit();

    }

    /**
     * @param context
     * @return getter method to get the flag for removal of ads
     */
    public static Boolean getRemoveAd(Context context) {
        // False by default, so DrawOverTop may show its interstitial until this is set to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("removeAd", false);

    }

    /**
     * @param context
     * @param removeWaterMark : parameter to set the flag to remove the water mark text.
     */
    public static void setRemoveWaterMark(Context context, Boolean removeWaterMark) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("watermark", removeWaterMark);
        editor.commit();

    }

    /**
     * The key watermark holds the removal flag: true hides the watermark in DrawOverTop, and the
     * default of false shows it.
     */
    public static Boolean getRemoveWaterMark(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("watermark", false);

    }
}
