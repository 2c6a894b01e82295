package com.velvalix.drawanywhere.Util

import android.util.Log

object VersionHelper {

    /**
     * Compares current app version with required minimum version.
     * Returns true if the current version is older than the required version,
     * comparing MAJOR, then MINOR, then PATCH.
     */
    fun isUpdateRequired(currentVersion: String, requiredVersion: String): Boolean {
        // Any exception is caught and treated as "no update required", so the app keeps running.
        return try {
            Log.d("VersionHelper", "Comparing versions: current=$currentVersion, required=$requiredVersion")

            val current = parseVersion(currentVersion)
            val required = parseVersion(requiredVersion)

            Log.d("VersionHelper", "Parsed versions: current=$current, required=$required")

            // The first differing part decides; equal versions need no update
            val updateRequired = when {
                current[0] != required[0] -> current[0] < required[0]
                current[1] != required[1] -> current[1] < required[1]
                else -> current[2] < required[2]
            }

            Log.d("VersionHelper", "Update required: $updateRequired")
            updateRequired
        } catch (e: Exception) {
            Log.e("VersionHelper", "Error comparing versions", e)
            false // On error, allow app to continue
        }
    }

    fun parseVersion(version: String): List<Int> {
        val parts = version.split(".")
        return listOf(
            parts.getOrNull(0)?.toIntOrNull() ?: 0,
            parts.getOrNull(1)?.toIntOrNull() ?: 0,
            parts.getOrNull(2)?.toIntOrNull() ?: 0
        )
    }
}
