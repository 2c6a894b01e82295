/*
 * Loads bundled JSON config assets and parses them with Gson into model objects. Each loader reads
 * its file through readLocalizedAsset, which picks a language folder from the default Locale and
 * falls back to the root asset. No state is kept between calls.
 */
package com.velvalix.drawanywhere.Util

import android.content.Context
import com.google.gson.Gson
import com.velvalix.drawanywhere.model.AdConfig
import com.velvalix.drawanywhere.model.ForceUpdate
import com.velvalix.drawanywhere.model.LandingPageConfig
import com.velvalix.drawanywhere.model.RemoteFeatureConfig
import com.velvalix.drawanywhere.model.WhatsNewConfig
import java.util.Locale

object ConfigLoader {
    /**
     * This loader and the other loaders, except loadWhatsNewConfig, catch nothing, so read or
     * parse failures reach the caller.
     */
    fun loadAdConfig(context: Context): AdConfig {
        val json = readLocalizedAsset(context, "premium-config-v2.json")
        return Gson().fromJson(json, AdConfig::class.java)
    }

    fun loadForceUpdate(context: Context): ForceUpdate {
        val json = readLocalizedAsset(context, "force-update-config-v2.json")
        return Gson().fromJson(json, ForceUpdate::class.java)
    }

    fun loadLandingPageConfig(context: Context): LandingPageConfig {
        val json = readLocalizedAsset(context, "landing-page-config.json")
        return Gson().fromJson(json, LandingPageConfig::class.java)
    }

    // Reads the asset from a locale-specific folder if one exists for the
    // current language, falling back to the root asset on any failure.
    fun readLocalizedAsset(context: Context, fileName: String): String {
        val locale = Locale.getDefault()
        val language = locale.language
        // Chinese uses the taiwan folder only for HK, MO or TW regions; other Chinese regions and
        // unlisted languages yield null and read the root asset. Both "in" and "id" are checked
        // because Java may report Indonesian under either code.
        val folder = when (language) {
            "in", "id" -> "indonesia/"
            "ru" -> "russia/"
            "zh" -> when (locale.country) {
                "HK", "MO", "TW" -> "taiwan/"
                else -> null
            }
            "tr" -> "turkey/"
            "ja" -> "japan/"
            "pt" -> "brazil/"
            "ko" -> "korea/"
            else -> null
        }
        if (folder != null) {
            try {
                return context.assets.open(folder + fileName)
                    .bufferedReader().use { it.readText() }
            } catch (e: Exception) { }
        }
        // Reached when no folder matched or the localized read threw; a missing root asset is not
        // caught here.
        return context.assets.open(fileName)
            .bufferedReader().use { it.readText() }
    }

    fun loadRemoteFeatureConfig(context: Context): RemoteFeatureConfig {
        val json = readLocalizedAsset(context, "remote-feature-config.json")
        return Gson().fromJson(json, RemoteFeatureConfig::class.java)
    }

    fun loadWhatsNewConfig(context: Context): WhatsNewConfig {
        val json = readLocalizedAsset(context, "whats-new-config.json")
        return try {
            // The !! turns a null result, as Gson gives for empty input, into an exception handled
            // by the catch below.
            Gson().fromJson(json, WhatsNewConfig::class.java)!!
        } catch (e: Exception) {
            WhatsNewConfig(0, "", true, emptyList())
        }
    }

}
