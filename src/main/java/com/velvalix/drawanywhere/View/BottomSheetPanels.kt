/*
 * Renders the bottom-sheet panels of a drawing screen: shape picker, size slider, brush picker,
 * colour picker and a row of one-shot effects. Every panel is stateless. It takes the current
 * value from its caller and reports each user choice through a callback, so highlights and slider
 * positions change only when the caller passes new values back in. The shape, brush and effect
 * panels share one layout: a translucent horizontally scrolling row of ShapeButtonContent buttons.
 * The effects panel asks PremiumFeatureManager whether to run an effect now, route it through a
 * trial confirmation that records usage, or hand it to onPremiumLock.
 */
package com.velvalix.drawanywhere.View

import android.os.Build
import android.view.HapticFeedbackConstants

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import drawing.BrushType

import com.godaddy.android.colorpicker.ClassicColorPicker
import com.godaddy.android.colorpicker.HsvColor

import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.Util.PremiumFeatureManager
import com.velvalix.drawanywhere.model.EffectType

/**
 * Each button's highlight comes from comparing the passed shape with that button's BrushType. A
 * null shape, or a brush type that is not one of these six, leaves every button unhighlighted.
 * Tapping only reports the enum value; the panel keeps no selection of its own.
 */
@Composable
fun ModernShapesPanel(
    shape: BrushType?,
    onShapeSelected: (BrushType) -> Unit
) {
    // The background modifier sits before horizontalScroll, so it stays fixed across the full
    // width. The padding comes after, so it lies inside the scrolled content and moves with the
    // buttons.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        ShapeButtonContent(R.drawable.shape_square, stringResource(R.string.shape_rect), isSelected = shape == BrushType.RECTANGLE) {
            onShapeSelected(BrushType.RECTANGLE)
        }
        ShapeButtonContent(R.drawable.shape_circle, stringResource(R.string.shape_circle), isSelected = shape == BrushType.CIRCLE) {
            onShapeSelected(BrushType.CIRCLE)
        }
        // The horizontal-line icon and its label stand for BrushType.LINE.
        ShapeButtonContent(R.drawable.shape_horizontal, stringResource(R.string.shape_horizontal), isSelected = shape == BrushType.LINE) {
            onShapeSelected(BrushType.LINE)
        }
        ShapeButtonContent(R.drawable.ic_shape_triangle, stringResource(R.string.shape_tri), isSelected = shape == BrushType.TRIANGLE) {
            onShapeSelected(BrushType.TRIANGLE)
        }
        ShapeButtonContent(R.drawable.ic_shape_star, stringResource(R.string.shape_star), isSelected = shape == BrushType.STAR) {
            onShapeSelected(BrushType.STAR)
        }
        ShapeButtonContent(R.drawable.ic_shape_arrow, stringResource(R.string.shape_arrow), isSelected = shape == BrushType.ARROW) {
            onShapeSelected(BrushType.ARROW)
        }
    }
}

/**
 * The bubble shows the value truncated by toInt, so 12.7 displays as "12" while the slider keeps
 * the fraction. Passing an empty label drops the header Text entirely. The default "Size" is a
 * literal string rather than a string resource.
 */
@Composable
fun ModernSizePanel(
    value: Float,
    onSizeChanged: (Float) -> Unit,
    label: String = "Size"
) {
    val view = LocalView.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (label.isNotEmpty()) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = value.toInt().toString(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
            
            // The slider has no steps, so onValueChange fires continuously with fractional values
            // between 1 and 40 while dragging. Each call fires a haptic tick and forwards the raw
            // float. The caller must feed newValue back as value, or the thumb will not move.
            Slider(
                value = value,
                onValueChange = { newValue ->
                    // Tick feedback while dragging on Android 11 and newer
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                    onSizeChanged(newValue)
                },
                valueRange = 1f..40f,
                modifier = Modifier.weight(1f),
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.primary,
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                    inactiveTrackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            )
        }
    }
}

/**
 * A null brushType counts as Pen, so one button is always highlighted when brushType is null or
 * one of these five types. Unlike the shapes panel, the button labels are literal strings rather
 * than string resources.
 */
@Composable
fun ModernBrushesPanel(
    brushType: BrushType?,
    premiumStatus: AdFreeManager.AdFreeMode,
    activeSubscriptionIds: Set<String>,
    onBrushSelected: (BrushType) -> Unit,
    onPremiumLock: (String) -> Unit = {}
) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Pen is also highlighted when brushType is null, acting as the default brush.
        ShapeButtonContent(
            iconRes = R.drawable.ic_action_brush,
            label = "Pen",
            isSelected = brushType == BrushType.PEN || brushType == null
        ) { onBrushSelected(BrushType.PEN) }
        
        ShapeButtonContent(
            iconRes = R.drawable.ic_brush_neon,
            label = "Neon",
            isSelected = brushType == BrushType.NEON
        ) { onBrushSelected(BrushType.NEON) }
        
        ShapeButtonContent(
            iconRes = R.drawable.ic_brush_glow,
            label = "Glow",
            isSelected = brushType == BrushType.GLOW
        ) { onBrushSelected(BrushType.GLOW) }
        
        ShapeButtonContent(
            iconRes = R.drawable.ic_brush_dotted,
            label = "Dotted",
            isSelected = brushType == BrushType.DOTTED
        ) { onBrushSelected(BrushType.DOTTED) }
        
        ShapeButtonContent(
            iconRes = R.drawable.ic_brush_dashed,
            label = "Dashed",
            isSelected = brushType == BrushType.DASHED
        ) { onBrushSelected(BrushType.DASHED) }
    }
}

/**
 * The colour arrives as an ARGB Int and is wrapped in a Compose Color for the picker. Each picker
 * change comes back as an HsvColor and is converted to an ARGB Int again before it reaches
 * onColorSelected. With showAlphaBar off, the picker offers no alpha control.
 */
@Composable
fun ModernColorPanel(
    color: Int,
    onColorSelected: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The clip rounds the picker's corners, and the fixed 160dp height keeps the panel's
        // height steady inside the sheet.
        val colorPickerModifier = Modifier
            .fillMaxWidth()
            .height(160.dp)
            .clip(RoundedCornerShape(12.dp))
            
        ClassicColorPicker(
            modifier = colorPickerModifier,
            color = Color(color),
            showAlphaBar = false,
            onColorChanged = { hsvColor: HsvColor ->
                onColorSelected(hsvColor.toColor().toArgb())
            }
        )
    }
}

/**
 * Effects are fire-once actions rather than a selection, so every button passes isSelected =
 * false. triggerEffect receives a remaining-tries message, the feature id and a continuation. That
 * continuation both records the trial use and fires the effect.
 */
@Composable
fun ModernEffectsPanel(
    premiumStatus: AdFreeManager.AdFreeMode,
    activeSubscriptionIds: Set<String>,
    onEffectTriggered: (EffectType) -> Unit,
    onPremiumLock: (String) -> Unit,
    triggerEffect: (String, String, () -> Unit) -> Unit = { _, _, _ -> }
) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Locked features go to onPremiumLock; trial uses are confirmed through triggerEffect before being recorded
        fun triggerIfAllowed(type: EffectType, feature: String?) {
            // A feature that cannot be used at all goes straight to onPremiumLock and the effect
            // is not fired.
            if (feature != null && !PremiumFeatureManager.canUseFeature(context, feature, premiumStatus, activeSubscriptionIds)) {
                onPremiumLock(feature)
                return
            }
            // A trial confirmation is needed only when the paywall applies and tries remain.
            // recordUsage runs inside the continuation, so a trial is consumed only if
            // triggerEffect actually invokes it; if the continuation never runs, nothing is
            // recorded.
            if (feature != null && PremiumFeatureManager.shouldShowPaywall(context, feature, premiumStatus, activeSubscriptionIds) && PremiumFeatureManager.hasTrialRemaining(context, feature, premiumStatus, activeSubscriptionIds)) {
                val msg = PremiumFeatureManager.getRemainingTriesMessage(feature)
                triggerEffect(msg, feature) {
                    PremiumFeatureManager.recordUsage(context, feature)
                    onEffectTriggered(type)
                }
                return
            }
            // This is reached with a null feature, or when the feature is usable and does not call
            // for the trial path. The effect fires directly and no usage is recorded.
            onEffectTriggered(type)
        }

        ShapeButtonContent(
            iconRes = R.drawable.ic_confetti_popper,
            label = "Confetti",
            isSelected = false
        ) {
            // Confetti passes a null feature, which skips both checks above, so it always fires
            // immediately.
            triggerIfAllowed(EffectType.CONFETTI, null)
        }
        
        // The lock badge reflects shouldShowPaywall as of this composition. A button may therefore
        // look locked while a tap still runs the effect through the trial path. The feature id
        // string here must match the one passed to triggerIfAllowed below, or the badge and the
        // gating will disagree.
        val fwLocked = PremiumFeatureManager.shouldShowPaywall(context, "effect_fireworks", premiumStatus, activeSubscriptionIds)
        ShapeButtonContent(
            iconRes = R.drawable.ic_fireworks_burst,
            label = "Fireworks",
            isSelected = false,
            isLocked = fwLocked
        ) {
            triggerIfAllowed(EffectType.FIREWORKS, "effect_fireworks")
        }

        // Same badge-and-gate pairing as fireworks, keyed by the sparkle feature id.
        val sparkLocked = PremiumFeatureManager.shouldShowPaywall(context, "effect_sparkle", premiumStatus, activeSubscriptionIds)
        ShapeButtonContent(
            iconRes = R.drawable.ic_auto_awesome,
            label = "Sparkle",
            isSelected = false,
            isLocked = sparkLocked
        ) {
            triggerIfAllowed(EffectType.SPARKLE, "effect_sparkle")
        }

        // Same pairing for balloons. The badge and the tap handler each query
        // PremiumFeatureManager separately with the same id.
        val balloonLocked = PremiumFeatureManager.shouldShowPaywall(context, "effect_balloon", premiumStatus, activeSubscriptionIds)
        ShapeButtonContent(
            iconRes = R.drawable.ic_bubble_chart,
            label = "Balloons",
            isSelected = false,
            isLocked = balloonLocked
        ) {
            triggerIfAllowed(EffectType.BALLOON, "effect_balloon")
        }
    }
}
