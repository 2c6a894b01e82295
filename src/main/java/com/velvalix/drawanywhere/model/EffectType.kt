/*
 * Lists the four celebration effects and maps each one to a haptic feedback constant, chosen by
 * the device's platform version.
 */
package com.velvalix.drawanywhere.model

import android.os.Build
import android.view.HapticFeedbackConstants

enum class EffectType {
    CONFETTI, FIREWORKS, SPARKLE, BALLOON;

    val hapticFeedback: Int
        get() = when (this) {
            // CONFIRM and GESTURE_START were added in API 30 (R), so older devices fall back to
            // VIRTUAL_KEY.
            CONFETTI -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 
                        HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
            FIREWORKS -> HapticFeedbackConstants.LONG_PRESS
            SPARKLE -> HapticFeedbackConstants.CLOCK_TICK
            BALLOON -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 
                        HapticFeedbackConstants.GESTURE_START else HapticFeedbackConstants.VIRTUAL_KEY
        }
}
