/*
 * Builds the drawing bottom sheet. From top to bottom it holds a header with the ad-free reward
 * button and a close button, mode chips, a grid of mode tools, at most one open panel, two fixed
 * rows of general tools, and a footer with the remote-session card and a banner. Almost every tool
 * tap funnels into applyToolSelection, which updates the shared BottomSheetState tool, swaps saved
 * stroke sizes between eraser and brushes, opens or closes the panel, sends Actions through
 * drawAction and logs analytics. Premium taps pass PremiumFeatureManager checks and park their
 * work in pendingUnlock until the purchase dialog's confirm runs it.
 */
package com.velvalix.drawanywhere.View

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdConfigManager
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.Util.BottomSheetState
import com.velvalix.drawanywhere.Util.ConversionAnalytics
import com.velvalix.drawanywhere.Util.PremiumFeatureManager
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.Util.RewardedAdManager
import com.velvalix.drawanywhere.activity.DrawActivity.Action
import com.velvalix.drawanywhere.activity.LaunchActivity
import com.velvalix.drawanywhere.model.EffectType
import com.velvalix.drawanywhere.model.SubscriptionTier
import com.velvalix.drawanywhere.remote.RemoteSessionManager

import drawing.BrushType

/**
 * Wraps the emoji string unchanged in AddEmoji. No panel or tool state is touched, so the emoji
 * panel stays open for further picks.
 */
private fun onEmojiSelected(drawAction: (Action) -> Unit, emoji: String) {
    drawAction.invoke(Action.AddEmoji(emoji))
}

// Premium brushes either open the purchase dialog (trial expired) or offer a trial first.
private fun selectBrush(
    context: Context,
    paywallTier: SubscriptionTier?,
    isPro: Boolean,
    selectedView: MutableState<DrawTool>,
    drawAction: (Action) -> Unit,
    adFreeMode: State<AdFreeManager.AdFreeMode>,
    unlockedFeatures: State<Set<String>>,
    purchaseTier: MutableState<SubscriptionTier?>,
    purchaseMessage: MutableState<String?>,
    trialExpired: MutableState<Boolean>,
    pendingUnlock: MutableState<(() -> Unit)?>,
    showPurchase: MutableState<Boolean>,
    brush: BrushType
) {
    // Only these four brushes are gated, all under the single "advanced_brushes" feature. Any
    // other brush is applied at once.
    if (brush == BrushType.NEON || brush == BrushType.GLOW || brush == BrushType.DOTTED || brush == BrushType.DASHED) {
        val fm = PremiumFeatureManager
        // When the feature is locked, the dialog opens as expired with no pending unlock.
        // Confirming it applies nothing, and the previous brush stays selected.
        if (!fm.canUseFeature(context, "advanced_brushes", adFreeMode.value, unlockedFeatures.value)) {
            // Builds the same "Trial Expired: " text that onFeatureLocked builds for grid tools.
            // Here, though, the offered tier is always paywallTier, whatever the feature name
            // contains.
            val featureName = fm.getLockedFeatureMessage("advanced_brushes")
            purchaseTier.value = paywallTier
            purchaseMessage.value = "Trial Expired: $featureName"
            trialExpired.value = true
            pendingUnlock.value = null
            showPurchase.value = true
            return
        }
        // A true isPro skips only the trial prompt; the availability check above still runs. On
        // this path the brush is applied only when the dialog's confirm runs pendingUnlock.
        if (!isPro && (fm.shouldShowPaywall(context,
                "advanced_brushes",
                adFreeMode.value,
                unlockedFeatures.value) && fm.hasTrialRemaining(context,
                "advanced_brushes",
                adFreeMode.value,
                unlockedFeatures.value))
        ) {
            // A false trialExpired turns the dialog into an offer rather than a notice. The
            // message is the remaining-tries text for the shared brush key.
            trialExpired.value = false
            purchaseMessage.value = fm.getRemainingTriesMessage("advanced_brushes")
            purchaseTier.value = paywallTier
            // The closure captures this brush, so confirmation applies the brush that was tapped,
            // whatever is selected by then.
            pendingUnlock.value = {
                unlockBrush(context, "advanced_brushes", brush, selectedView, drawAction)
            }
            showPurchase.value = true
            return
        }
    }
    // PEN goes through SelectPen and the Pen view. Every other brush, including the gated ones, is
    // treated as a shape.
    if (brush == BrushType.PEN) {
        // Only selectedView changes here, not BottomSheetState.currentTool. The size swap, panel
        // closing and analytics in applyToolSelection therefore do not run for brush-panel picks,
        // and the brushes panel stays open.
        selectedView.value = DrawTool.PEN
        drawAction.invoke(Action.Pen)
    } else {
        selectedView.value = DrawTool.SHAPE(brush)
        drawAction.invoke(Action.Shape(brush))
    }
}

/**
 * Reached only through the pendingUnlock closure built in selectBrush, so it runs when the
 * purchase dialog's confirm calls runAndClearCallback. Usage is recorded before the brush is
 * applied, so every confirmed trial pick is counted.
 */
private fun unlockBrush(
    context: Context,
    featureId: String,
    brush: BrushType,
    selectedView: MutableState<DrawTool>,
    drawAction: (Action) -> Unit
) {
    // Starts the trial for featureId first, then applies the brush the same way selectBrush does.
    PremiumFeatureManager.recordUsage(context, featureId)
    // Same branch as the end of selectBrush, so a brush confirmed from a trial offer is applied
    // exactly like an ungated pick.
    if (brush == BrushType.PEN) {
        selectedView.value = DrawTool.PEN
        drawAction.invoke(Action.Pen)
    } else {
        selectedView.value = DrawTool.SHAPE(brush)
        drawAction.invoke(Action.Shape(brush))
    }
}

/**
 * Clearing the callback on dismiss stops a later confirm from applying a choice the user backed
 * out of.
 */
private fun dismissInstantPurchase(showPurchase: MutableState<Boolean>, pendingUnlock: MutableState<(() -> Unit)?>) {
    // Message, tier and trialExpired are left as they were. Every opener in this file sets them
    // again before it shows the dialog.
    showPurchase.value = false
    pendingUnlock.value = null
}

/**
 * The callback is read before it runs and cleared afterwards. With nothing pending, confirming
 * only clears.
 */
private fun runAndClearCallback(pendingUnlock: MutableState<(() -> Unit)?>) {
    val cb = pendingUnlock.value
    cb?.invoke()
    // showPurchase is left as it is here. In this file only dismissInstantPurchase sets it back to
    // false.
    pendingUnlock.value = null
}

/**
 * Toggles the effects panel without changing the tool or sending anything to the canvas. The
 * analytics key falls through to Other, so nothing is logged.
 */
private fun openModernEffectsPanel(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = null,
        toggleOff = false,
        disableFadingInk = false,
        panel = SheetPanel.Effects,
        extraAction = null
    )
}

/**
 * Toggles the brushes panel. Brush picks inside it go through selectBrush, which writes
 * selectedView instead of calling back into applyToolSelection.
 */
private fun openModernBrushesPanel(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = null,
        toggleOff = false,
        disableFadingInk = false,
        panel = SheetPanel.Brushes,
        extraAction = null
    )
}

/**
 * With newTool and panel both null, only AddText is sent. Any open panel stays open, and the tap
 * is not logged.
 */
private fun openTextTool(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = Action.AddText,
        toggleOff = false,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

// Selecting an already active tool with toggleOff falls back to the pen.
private fun applyToolSelection(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>,
    newTool: DrawTool?,
    drawingAction: Action?,
    toggleOff: Boolean,
    disableFadingInk: Boolean,
    panel: SheetPanel?,
    extraAction: (() -> Unit)?
) {
    // Toggle-off applies only to callers that pass both toggleOff and a tool. Tapping the tool
    // that is already active switches to the pen through a second call with toggleOff false, so
    // the recursion stops after one level. Each caller builds a new SHAPE, so the match relies on
    // SHAPE equality comparing the brush type.
    if (toggleOff && newTool != null && BottomSheetState.currentTool.value == newTool) {
        applyToolSelection(
            context = context,
            drawAction = drawAction,
            strokeSize = strokeSize,
            activePanel = activePanel,
            newTool = DrawTool.PEN,
            drawingAction = Action.Shape(
                BrushType.PEN
            ),
            toggleOff = false,
            disableFadingInk = false,
            panel = null,
            extraAction = null
        )
        // The outer call stops here, so the tapped tool's own drawingAction is never sent. Trace:
        // the laser is current and Laser is tapped again. The inner call sets the pen, closes any
        // open panel, sends Shape(PEN) and logs Pen, and nothing else happens.
        return
    }
    // Fading ink is cleared before the tool switch. The toggle-off path returns earlier with
    // disableFadingInk false, so toggling a tool off leaves fading ink unchanged.
    if (disableFadingInk && BottomSheetState.fadingInkEnabled.value) {
        BottomSheetState.fadingInkEnabled.value = false
        drawAction.invoke(Action.ToggleFadingInk(false, 2500L))
    }
    // Sizes are swapped only when moving into or out of the eraser. Going from the pen to a SHAPE
    // brush keeps the current stroke size, because every non-eraser tool shares one saved brush
    // size.
    if (newTool != null && newTool != BottomSheetState.currentTool.value) {
        val wasEraser = BottomSheetState.currentTool.value is DrawTool.ERASER
        val isEraser = newTool is DrawTool.ERASER
        if (wasEraser != isEraser) {
            // Remember the size of the tool being left and restore the size of the new one.
            if (wasEraser) {
                // The size is truncated before it is saved, so 15.7 is stored as 15.
                PrefsStore.setEraserSize(context, strokeSize.floatValue.toInt())
            } else {
                PrefsStore.setLineSize(context, strokeSize.floatValue.toInt())
            }
            // Written after the old size is saved and before the new one is read. For example,
            // moving from the eraser at 42.6 to the pen saves eraser size 42, then loads the saved
            // line size into strokeSize and sends it as LineSize.
            BottomSheetState.currentTool.value = newTool
            // These defaults apply when nothing has been saved yet: 30 for the eraser and 15 for
            // brushes. The restored value goes to strokeSize and to the canvas in the same step.
            val def = if (isEraser) {
                PrefsStore.getEraserSize(context, 30).toFloat()
            } else {
                PrefsStore.getLineSize(context, 15).toFloat()
            }
            strokeSize.floatValue = def
            drawAction.invoke(if (isEraser) Action.EraserSize(def) else Action.LineSize(def))
        } else {
            // Pen to a shape brush, or one brush to another: only the tool changes. strokeSize and
            // the canvas size carry over unchanged.
            BottomSheetState.currentTool.value = newTool
        }
    }
    // Passing the panel that is already open closes it by setting None, which renders nothing.
    // A tool change with no panel also closes any open panel. Calls with neither a tool nor a
    // panel, such as Undo or Share, leave the current panel open.
    if (panel != null) {
        val active = activePanel.value
        // For example, with Color open, tapping Color gives None. With Color open, tapping Size
        // gives Size, so switching from one panel to another takes a single tap.
        val newPanel = if (active == panel) SheetPanel.None else panel
        activePanel.value = newPanel
    } else {
        if (newTool != null) {
            activePanel.value = SheetPanel.None
        }
    }
    // extraAction runs after the panel step, so a panel it sets replaces the None set above.
    // activateEraser relies on this to leave the size panel open. It also runs before
    // drawingAction is sent.
    extraAction?.invoke()
    // Sent after currentTool, sizes and panel are already updated, and after any LineSize or
    // EraserSize from the swap. The canvas therefore receives the new size before the new tool.
    if (drawingAction != null) {
        drawAction.invoke(drawingAction)
    }

    // Tools are checked before panels. Only the listed tools and panels are tracked. The brushes
    // and effects panels, Text, and one-shot actions such as Undo or Clear all become "Other" and
    // send nothing.
    val featureKey = when {
        // A null newTool fails every is test, so panel-only calls fall through to the panel cases.
        // A call with both a tool and a panel is logged under the tool.
        newTool is DrawTool.PEN -> "Pen"
        newTool is DrawTool.ERASER -> "Eraser"
        // The key takes the brush's enum name, giving for example Shape_LASER or
        // Shape_HIGHLIGHTER.
        newTool is DrawTool.SHAPE -> "Shape_${newTool.shape.name}"
        panel is SheetPanel.Size -> "SizePanel"
        panel is SheetPanel.Color -> "ColorPanel"
        panel is SheetPanel.Shapes -> "ShapesPanel"
        panel is SheetPanel.Emoji -> "EmojisPanel"
        else -> "Other"
    }
    // On the toggle-off path only the inner call gets this far, so switching a tool off is logged
    // as Pen.
    if (featureKey != "Other") {
        ConversionAnalytics.logToolSelected(context, featureKey)
    }
}

/**
 * TEACHING highlighter: a second tap returns to the pen. Fading ink is left as it is, so it can
 * stay on while highlighting.
 */
private fun activateHighlighter(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.HIGHLIGHTER
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

/**
 * TEACHING laser: fading ink is cleared before the switch, with ToggleFadingInk(false) sent only
 * if it was on. A second tap returns to the pen.
 */
private fun activateLaser(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.LASER
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = true,
        panel = null,
        extraAction = null
    )
}

/**
 * Two independent parts: the session card follows RemoteSessionManager's flow and the banner
 * follows isAdFree, so either, both or neither may show.
 */
@Composable
private fun StickyBottomFooter(
    reloadAds: MutableState<Boolean>,
    isAdFree: Boolean
) {
    // The initial value is null, so the session card appears only once the flow emits an id.
    val sessionId = RemoteSessionManager.currentSessionId.collectAsState(initial = null)
    if (sessionId.value != null) {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFEE2E2))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "Remote session active")
                // Ends this device's side: a client leaves, a host ends the session.
                TextButton(onClick = { RemoteSessionManager.disconnect() }) {
                    Text(stringResource(R.string.end_session))
                }
            }
        }
    }
    // The banner is left out while ad-free time is active.
    if (!isAdFree) {
        // reloadAds is the banner's refresh trigger, and onRewardEarned flips it. The id string is
        // read from resources on each composition, and an equal string keeps the AdView that
        // BannerAdView remembered. No adLoadedState is passed, so a successful load is not
        // observed here.
        BannerAdView(
            Modifier
                .padding(top = 8.dp)
                .padding(bottom = 16.dp)
                .fillMaxWidth(),
            LocalContext.current.getString(R.string.banner_ad_id_sheet),
            refreshTrigger = reloadAds
        )
    }
}

/**
 * All the work is in extraAction. With no tool, panel or drawingAction, applyToolSelection only
 * runs toggleFadeMode, leaves the open panel alone and logs nothing.
 */
private fun activateFade(
    drawAction: (Action) -> Unit,
    context: Context,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = null,
        toggleOff = false,
        disableFadingInk = false,
        panel = null,
        extraAction = { toggleFadeMode(drawAction) }
    )
}

private fun toggleFadeMode(drawAction: (Action) -> Unit) {
    val fadingInk = BottomSheetState.fadingInkEnabled
    // Turning fading ink on also switches to the pen, both in the sheet state and on the canvas.
    // Turning it off leaves the current tool as it is.
    fadingInk.value = !fadingInk.value
    if (fadingInk.value) {
        // Set directly on BottomSheetState, so selectedView, strokeSize and the open panel are not
        // changed here. Shape(PEN) is sent rather than Action.Pen.
        BottomSheetState.currentTool.value = DrawTool.PEN
        drawAction.invoke(Action.Shape(BrushType.PEN))
    }
    // The new state is sent on every toggle, on or off.
    drawAction.invoke(Action.ToggleFadingInk(fadingInk.value, 2500L))
}

/**
 * Same pattern as activateFade: only extraAction acts. The grid toggles without changing tool or
 * panel and without an analytics event.
 */
private fun activateGrid(
    drawAction: (Action) -> Unit,
    context: Context,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = null,
        toggleOff = false,
        disableFadingInk = false,
        panel = null,
        extraAction = { toggleGridMode(drawAction) }
    )
}

private fun toggleGridMode(drawAction: (Action) -> Unit) {
    val grid = BottomSheetState.gridEnabled
    // The grid flag is flipped first, then its new value is sent, so the sheet and the canvas
    // agree.
    grid.value = !grid.value
    drawAction.invoke(Action.ToggleGrid(grid.value))
}

/**
 * isAdFree and adFreeMode arrive already collected by BottomSheetContent, so this recomposes when
 * those flows emit. Remaining minutes are read from rewardedAdManager on each composition rather
 * than observed.
 */
@Composable
private fun StickyTopHeader(
    isAdFree: Boolean,
    rewardedAdManager: RewardedAdManager,
    reloadAds: MutableState<Boolean>,
    context: Context,
    drawAction: (Action) -> Unit,
    adFreeMode: AdFreeManager.AdFreeMode
) {
    // The Box overlays two groups: the reward controls aligned to the start and the close button
    // aligned to the end.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.align(Alignment.CenterStart),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (isAdFree) rewardedAdManager.canEarnReward()
            // The reward button and dialog are hidden only while ad-free time is active and can no
            // longer be extended. Without ad-free time they always show.
            val isHidden = isAdFree && !rewardedAdManager.canEarnReward()

            if (!isHidden) {
                // Read on each composition. When it is true and the context is a
                // ComponentActivity, the star opens LaunchActivity instead of the dialog below.
                val packageSelectionEnabled = AdConfigManager.isPackagesEnabled()
                // These states are remembered inside the if. When the block is hidden they are
                // dropped, and the dialog starts closed the next time it appears.
                val showRewardDialog = remember { mutableStateOf(false) }
                val isAdLoading = remember { mutableStateOf(false) }

                val remaining = rewardedAdManager.getRemainingAdFreeMinutes()
                // For example, 135 remaining minutes give 2 hours and 15 minutes in the dialog
                // prompt.
                val hours = (remaining / 60).toInt()
                val minutes = (remaining % 60).toInt()

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The star stays tappable whenever it is shown. Its container color switches
                    // with isAdFree, and adFreeLabelIcon switches its description.
                    IconButton(
                        onClick = { showAdPackagePicker(packageSelectionEnabled, context, showRewardDialog) },
                        modifier = Modifier.size(48.dp),
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = (if (isAdFree) Color(0xFF4CAF50) else Color(0xFFFFD700)).copy(alpha = 1f),
                            contentColor = Color.White
                        )
                    ) {
                        adFreeLabelIcon(isAdFree)
                    }

                    // The countdown text appears only in AD_FREE_ONLY mode.
                    if (adFreeMode == AdFreeManager.AdFreeMode.AD_FREE_ONLY) {
                        val raw = rewardedAdManager.getRemainingAdFreeMinutes()
                        // A zero reading while ad-free is still active triggers refresh(). The
                        // text for this composition is still built from the zero.
                        if (raw == 0L && rewardedAdManager.isAdFreeActive()) rewardedAdManager.updateAdFreeState()
                        val h = raw / 60
                        val m = raw % 60
                        // For example, 135 shows "2h 15m", 45 shows "45 min" and 0 shows "0 min".
                        val text = if (h > 0) "${h}h ${m}m" else "$m min"
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = text,
                                color = Color(0xFF4CAF50),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                text = stringResource(R.string.ad_free_label),
                                color = Color(0xFF4CAF50).copy(alpha = 0.8f),
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

                // hours and minutes were fixed when this composition ran, so the prompt shows the
                // remaining time as of the last recomposition, not a live count.
                if (showRewardDialog.value) {
                    AlertDialog(
                        onDismissRequest = { hideRewardDialog(showRewardDialog) },
                        confirmButton = {
                            stickyUnlockButton(context, rewardedAdManager, reloadAds, isAdLoading, showRewardDialog)
                        },
                        dismissButton = { stickyCancelButton(isAdLoading, showRewardDialog) },
                        title = { stickyTopHeaderLabel(isAdFree) },
                        text = { stickyHeaderPrompt(isAdFree, hours, minutes, isAdLoading) }
                    )
                }
            }
        }
        // Positioned by the Box rather than the Row, so it stays at the end whatever the reward
        // controls show.
        IconButton(
            onClick = { invokeCancel(drawAction) },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(32.dp),
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 1f),
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        ) {
            Text(text = "\u2715")
        }
    }
}

/**
 * Picks the same string as adFreeLabelIcon's description, so the dialog title matches the star's
 * accessibility label.
 */
@Composable
private fun stickyTopHeaderLabel(isAdFree: Boolean) {
    Text(
        stringResource(
            if (isAdFree) R.string.extend_ad_free else R.string.remove_ads
        )
    )
}

/**
 * FINANCE highlighter. It behaves like the TEACHING one: a second tap returns to the pen, and
 * fading ink is left alone.
 */
private fun activateHighlight(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.HIGHLIGHTER
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

@Composable
private fun stickyHeaderPrompt(
    isAdFree: Boolean,
    remainingHours: Int,
    remainingMinutes: Int,
    isAdLoading: MutableState<Boolean>
) {
    // While loading, a spinner and the loading text replace the prompt. The watch and cancel
    // buttons are hidden on the same state, so all three change together.
    if (isAdLoading.value) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.primary
            )
            Text(stringResource(R.string.loading_ad))
        }
    } else {
        // Package length is getPackageHours() times 60, truncated: 1.5 hours gives 90 minutes and
        // 0.75 gives 45. The extend prompt also takes the hours and minutes left, worked out in
        // StickyTopHeader.
        val prompt = if (isAdFree) {
            stringResource(
                R.string.extend_ad_free_prompt,
                remainingHours,
                remainingMinutes,
                (AdConfigManager.getPackageHours() * 60).toInt(),
                AdConfigManager.getMaxAdFreeHours()
            )
        } else {
            stringResource(
                R.string.watch_video_prompt,
                (AdConfigManager.getPackageHours() * 60).toInt(),
                AdConfigManager.getMaxAdFreeHours()
            )
        }
        Text(prompt)
    }
}

/**
 * FINANCE blur: a second tap returns to the pen, and fading ink stays as it is.
 */
private fun activateBlur(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.BLUR
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

/**
 * FINANCE laser: fading ink is cleared first, and a second tap returns to the pen.
 */
private fun activateLaserTool(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.LASER
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = true,
        panel = null,
        extraAction = null
    )
}

/**
 * Clears fading ink as Line and Laser do, while the FINANCE Highlighter and Blur leave it on. A
 * second tap returns to the pen.
 */
private fun activateFibonacci(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.FIBONACCI
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = true,
        panel = null,
        extraAction = null
    )
}

/**
 * Toggles the shapes panel. A pick inside it goes through selectShape, which updates selectedView
 * and the canvas brush.
 */
private fun openModernShapesPanel(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = null,
        toggleOff = false,
        disableFadingInk = false,
        panel = SheetPanel.Shapes,
        extraAction = null
    )
}

private fun showAdPackagePicker(
    showPackagePicker: Boolean,
    context: Context,
    showRewardDialog: MutableState<Boolean>
) {
    // Package selection opens LaunchActivity only when the context is a ComponentActivity.
    // Otherwise, or when selection is turned off, the in-sheet reward dialog opens.
    if (showPackagePicker && context is ComponentActivity) {
        val intent = Intent(
            context,
            LaunchActivity::class.java
        ).apply {
            // CLEAR_TOP with SINGLE_TOP brings forward a LaunchActivity already in the task,
            // dropping the activities above it, instead of stacking a new copy. The boolean extra
            // is for LaunchActivity to read.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("SHOW_PACKAGE_SELECTION", true)
        }
        context.startActivity(intent)
    } else {
        showRewardDialog.value = true
    }
}

/**
 * The color is selectedColor's value at tap time, and the position is always 0,0. The Crosshair
 * button lights when currentTool is SHAPE(CROSSHAIR), which this call sets.
 */
private fun activateCrosshair(
    color: MutableState<Int>,
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    // Toggling the crosshair off sends the pen instead of AddCrosshair.
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(BrushType.CROSSHAIR),
        drawingAction = Action.AddCrosshair(x = 0f, y = 0f, color = color.value),
        toggleOff = true,
        disableFadingInk = true,
        panel = null,
        extraAction = null
    )
}

/**
 * The icon is the same star in both states. Only its content description changes with isAdFree.
 */
@Composable
private fun adFreeLabelIcon(isAdFree: Boolean) {
    val icon = Icons.Default.Star
    val description = stringResource(
        if (isAdFree) R.string.extend_ad_free else R.string.remove_ads
    )
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier.size(24.dp)
    )
}

/**
 * GAMING laser: fading ink is cleared, and a second tap returns to the pen, as with the other
 * laser buttons.
 */
private fun activateLaserPanel(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.LASER
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = true,
        panel = null,
        extraAction = null
    )
}

/**
 * Shared by the outside-tap dismiss and the Cancel button. isAdLoading is not reset here. If the
 * dialog is closed and reopened while an ad is still loading, it shows the spinner until a
 * callback clears the flag.
 */
private fun hideRewardDialog(showRewardDialog: MutableState<Boolean>) {
    showRewardDialog.value = false
}

/**
 * Toggles the emoji panel. Emojis picked there go straight to AddEmoji.
 */
private fun openEmojisPanel(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = null,
        toggleOff = false,
        disableFadingInk = false,
        panel = SheetPanel.Emoji,
        extraAction = null
    )
}

@Composable
private fun stickyUnlockButton(
    context: Context,
    rewardedAdManager: RewardedAdManager,
    reloadAds: MutableState<Boolean>,
    isAdLoading: MutableState<Boolean>,
    showRewardDialog: MutableState<Boolean>
) {
    // Hidden while an ad loads, so the ad cannot be requested twice. Tapping outside still
    // dismisses the dialog through onDismissRequest.
    if (!isAdLoading.value) {
        TextButton(
            onClick = {
                showRewardedAd(
                    context = context,
                    rewardedAdManager = rewardedAdManager,
                    isAdLoading = isAdLoading,
                    reloadAds = reloadAds,
                    showRewardDialog = showRewardDialog
                )
            }
        ) {
            Text(text = "Watch Ad")
        }
    }
}

/**
 * Sends ImportImage with no tool or panel change and no analytics event. The Image grid item
 * carries image_import, so the premium checks in BottomSheetContent run before this.
 */
private fun importImage(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = Action.ImportImage,
        toggleOff = false,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

private fun showRewardedAd(
    context: Context,
    rewardedAdManager: RewardedAdManager,
    isAdLoading: MutableState<Boolean>,
    reloadAds: MutableState<Boolean>,
    showRewardDialog: MutableState<Boolean>
) {
    // The loading state is set before the ad is requested, and each of the three outcome callbacks
    // clears it. The manager is called only with an Activity context.
    isAdLoading.value = true
    if (context is Activity) {
        // The three lambdas are, in order, the reward with its minute count, the ad-not-ready case
        // and the limit-reached case. Each one hands off to one of the functions below.
        rewardedAdManager.showAd(
            context,
            { minutes ->
                onRewardEarned(
                    reloadAds = reloadAds,
                    context = context,
                    isAdLoading = isAdLoading,
                    minutes = minutes
                )
            },
            { showAdNotReadyToast(context = context, isAdLoading = isAdLoading) },
            {
                showMaxAdFreeToast(
                    context = context,
                    isAdLoading = isAdLoading,
                    showRewardDialog = showRewardDialog
                )
            }
        )
    }
}

/**
 * STANDARD ruler: fading ink is cleared, and a second tap returns to the pen. The ruler_tool key
 * gates it in the grid.
 */
private fun activateRuler(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.RULER
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = true,
        panel = null,
        extraAction = null
    )
}

private fun onRewardEarned(
    reloadAds: MutableState<Boolean>,
    context: Context,
    isAdLoading: MutableState<Boolean>,
    minutes: Int
) {
    // Unlike the limit-reached path, this leaves the dialog open. The header shows the new state
    // once adFreeFlow emits and recomposition reads the minutes again.
    isAdLoading.value = false
    // Flipped rather than set to true, so every reward changes the value BannerAd receives, even
    // two rewards in a row.
    reloadAds.value = !reloadAds.value
    // The toast reports the minute count that the manager passed to the reward callback.
    Toast.makeText(
        context,
        context.getString(R.string.ad_extended_toast, minutes),
        Toast.LENGTH_LONG
    ).show()
}

/**
 * STANDARD laser: fading ink is cleared before the switch, and a second tap returns to the pen.
 */
private fun activateLaserMode(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.LASER
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = true,
        panel = null,
        extraAction = null
    )
}

private fun showAdNotReadyToast(context: Context, isAdLoading: MutableState<Boolean>) {
    // The reward dialog stays open so the user can try again. The maximum-limit path below closes
    // it instead.
    isAdLoading.value = false
    Toast.makeText(
        context,
        context.getString(R.string.ad_not_ready_retry_toast),
        Toast.LENGTH_SHORT
    ).show()
}

/**
 * STANDARD highlighter: the same steps as the TEACHING and FINANCE highlighters, with fading ink
 * left as it is.
 */
private fun activateHighlighterSecondary(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.HIGHLIGHTER
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

private fun showMaxAdFreeToast(
    context: Context,
    isAdLoading: MutableState<Boolean>,
    showRewardDialog: MutableState<Boolean>
) {
    isAdLoading.value = false
    // The limit is reached, so another attempt would not help and the dialog closes together with
    // the spinner.
    showRewardDialog.value = false
    // The maximum in the toast comes from AdConfigManager, the same value the dialog prompt shows.
    Toast.makeText(
        context,
        context.getString(
            R.string.max_ad_free_reached_toast,
            AdConfigManager.getMaxAdFreeHours()
        ),
        Toast.LENGTH_LONG
    ).show()
}

/**
 * STANDARD blur: a second tap returns to the pen, and fading ink is unchanged.
 */
private fun activateBlurSecondary(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.BLUR
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

@Composable
private fun stickyCancelButton(
    isAdLoading: MutableState<Boolean>,
    showRewardDialog: MutableState<Boolean>
) {
    // Hidden while loading, like the watch button.
    if (!isAdLoading.value) {
        TextButton(onClick = { hideRewardDialog(showRewardDialog) }) {
            Text(text = "Cancel")
        }
    }
}

/**
 * TEACHING's Effects button. It makes the same call as openModernEffectsPanel and toggles the same
 * panel.
 */
private fun openEffectsPanelMinimal(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = null,
        toggleOff = false,
        disableFadingInk = false,
        panel = SheetPanel.Effects,
        extraAction = null
    )
}

/**
 * Never toggles off. A second tap keeps the pen and still closes any open panel, because a tool is
 * passed with no panel. Fading ink is cleared first, then Action.Pen is sent and Pen is logged.
 */
private fun activateDrawTool(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.PEN,
        drawingAction = Action.Pen,
        toggleOff = false,
        disableFadingInk = true,
        panel = null,
        extraAction = null
    )
    // The grid is switched off each time this button picks the pen, after the selection above has
    // run.
    if (BottomSheetState.gridEnabled.value) {
        BottomSheetState.gridEnabled.value = false
        drawAction.invoke(Action.ToggleGrid(false))
    }
}

/**
 * Skips applyToolSelection, so no tool, panel or analytics step runs. drawAction receives
 * BackPressed alone.
 */
private fun invokeCancel(drawAction: (Action) -> Unit) {
    drawAction.invoke(Action.BackPressed)
}

/**
 * Trace from the pen: the line size is saved, and the eraser size (30 if none was saved) is
 * restored and sent as EraserSize. The panel is set to None and then to Size by the extraAction,
 * and Eraser is sent last. A second tap keeps the eraser and reopens Size.
 */
private fun activateEraser(
    activePanel: MutableState<SheetPanel>,
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState
) {
    // The eraser sets no panel itself; its extraAction opens the size panel after the tool switch.
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.ERASER,
        drawingAction = Action.Eraser,
        toggleOff = false,
        disableFadingInk = true,
        panel = null,
        extraAction = { selectModernSizePanel(activePanel) }
    )
    // The grid is switched off each time the eraser is picked, as with the draw button.
    if (BottomSheetState.gridEnabled.value) {
        BottomSheetState.gridEnabled.value = false
        drawAction.invoke(Action.ToggleGrid(false))
    }
}

/**
 * Sets Size outright instead of toggling it, which is why repeated Erase taps leave the panel
 * open.
 */
private fun selectModernSizePanel(activePanel: MutableState<SheetPanel>) {
    activePanel.value = SheetPanel.Size
}

/**
 * Toggles the size panel. The slider there edits the eraser or the brush size depending on
 * BottomSheetState.currentTool.
 */
private fun openSizePanelTool(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = null,
        toggleOff = false,
        disableFadingInk = false,
        panel = SheetPanel.Size,
        extraAction = null
    )
}

/**
 * Toggles the color panel. The tool in use is unchanged.
 */
private fun openModernColorPanel(
    c: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = c,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = null,
        toggleOff = false,
        disableFadingInk = false,
        panel = SheetPanel.Color,
        extraAction = null
    )
}

/**
 * Undo, Redo, Clear, Reset and Share pass only a drawingAction. Each leaves the tool, fading ink
 * and open panel as they are and logs nothing.
 */
private fun invokeUndo(
    c: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = c,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = Action.Undo,
        toggleOff = false,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

/**
 * selected carries the unlocked feature keys through to ToolButton for its lock mark; it is not a
 * selection. Highlighting comes from isToolSelected per item id, and dimmed is always false here.
 */
@Composable
private fun ActionButtonsRow(
    list: List<ToolItem>,
    mode: AdFreeManager.AdFreeMode,
    selected: Set<String>,
    isToolSelected: (String) -> Boolean,
    onHaptic: () -> Unit
) {
    HorizontalDivider(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .padding(top = 8.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The first four items fill the top row and the rest go to the second; the nine tools
            // given here make rows of four and five.
            for (item in list.take(4)) {
                val isSelected = isToolSelected(item.id)
                ToolButton(
                    item,
                    mode,
                    selected,
                    isSelected,
                    false,
                    RoundedCornerShape(8.dp),
                    PaddingValues(4.dp),
                    Modifier.size(64.dp)
                ) {
                    // These rows call item.onClick with no paywall check, unlike the mode grid.
                    // The otherTools list passed in has only null feature keys.
                    invokeToolAction(onHaptic, item)
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            for (item in list.drop(4)) {
                val isSelected = isToolSelected(item.id)
                ToolButton(
                    item,
                    mode,
                    selected,
                    isSelected,
                    false,
                    RoundedCornerShape(8.dp),
                    PaddingValues(4.dp),
                    Modifier.size(64.dp)
                ) {
                    // Same path as the first row, through invokeToolActionAlt.
                    invokeToolActionAlt(onHaptic, item)
                }
            }
        }
    }
}

/**
 * Sends Redo only. Tool and panel are untouched.
 */
private fun invokeRedo(
    c: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = c,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = Action.Redo,
        toggleOff = false,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

/**
 * Haptic feedback comes before the item's click runs, so it is given first even when the click
 * opens a dialog.
 */
private fun invokeToolAction(
    onHaptic: () -> Unit,
    item: ToolItem
) {
    onHaptic.invoke()
    item.onClick.invoke()
}

/**
 * Sends Clear only. The open panel stays open.
 */
private fun invokeClear(
    c: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = c,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = Action.Clear,
        toggleOff = false,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

/**
 * Same steps as invokeToolAction. The second row of ActionButtonsRow uses this one.
 */
private fun invokeToolActionAlt(
    onHaptic: () -> Unit,
    item: ToolItem
) {
    onHaptic.invoke()
    item.onClick.invoke()
}

/**
 * Sends Reset only, with no tool or panel change.
 */
private fun invokeReset(
    c: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = c,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = Action.Reset,
        toggleOff = false,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

/**
 * Sends ScreenCapture only. The sheet's own state is unchanged.
 */
private fun invokeShare(
    c: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    applyToolSelection(
        context = c,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = null,
        drawingAction = Action.ScreenCapture,
        toggleOff = false,
        disableFadingInk = false,
        panel = null,
        extraAction = null
    )
}

/**
 * FINANCE line: fading ink is cleared, and a second tap returns to the pen.
 */
private fun activateLine(
    context: Context,
    drawAction: (Action) -> Unit,
    strokeSize: MutableFloatState,
    activePanel: MutableState<SheetPanel>
) {
    val type = BrushType.LINE
    applyToolSelection(
        context = context,
        drawAction = drawAction,
        strokeSize = strokeSize,
        activePanel = activePanel,
        newTool = DrawTool.SHAPE(type),
        drawingAction = Action.Shape(type),
        toggleOff = true,
        disableFadingInk = true,
        panel = null,
        extraAction = null
    )
}

/**
 * Entry composable for the sheet. activity is used only to read the saved color. selectedView is
 * written by shape and brush picks and read for panel highlights and the size title, while
 * BottomSheetState.currentTool drives button highlights and size switching. adsToolbarEnabled
 * skips the trial offer in both the grid and the brushes panel.
 */
@Composable
fun BottomSheetContent(
    activity: ComponentActivity,
    reloadAds: MutableState<Boolean>,
    selectedView: MutableState<DrawTool>,
    initialMode: BottomSheetMode = BottomSheetMode.STANDARD,
    adsToolbarEnabled: Boolean = false,
    action: (Action) -> Unit
) {
    val context = LocalContext.current
    // view is handed to performHaptic for chip, grid, action-row and effect taps.
    val view = LocalView.current
    // activePanel and sheetMode come from BottomSheetState rather than being remembered here, and
    // every helper in this file writes to these same instances.
    val activePanel = BottomSheetState.activePanel
    // Read on each composition, so rotating moves the footer between the scrolling column and the
    // bottom of the sheet.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Remembered once. The starting size follows whichever tool is current at that moment, with
    // the same defaults of 30 and 15 used when switching tools.
    val strokeSize = remember {
        mutableFloatStateOf(
            if (BottomSheetState.currentTool.value is DrawTool.ERASER) {
                PrefsStore.getEraserSize(context, 30).toFloat()
            } else {
                PrefsStore.getLineSize(context, 15).toFloat()
            }
        )
    }
    // Read once from prefs, with Color.Red's ARGB as the default. onColorSelected updates it and
    // sends PickColor; no prefs write for the color happens in this file.
    val selectedColor = remember {
        mutableStateOf(PrefsStore.getColor(activity, Color.Red.toArgb()))
    }
    val sheetMode = BottomSheetState.sheetMode
    // The shared sheetMode is synced only when initialMode changes. A chip picked later stays in
    // effect until a different initialMode arrives.
    LaunchedEffect(initialMode) {
        if (sheetMode.value != initialMode) {
            sheetMode.value = initialMode
        }
    }
    val rewardedAdManager = remember {
        // One manager for the rewarded ad unit, obtained through getInstance and kept across
        // recompositions.
        RewardedAdManager.getInstance(context, context.getString(R.string.rewarded_ad_id))
    }
    // collectAsState turns the manager flows into state, so the header, footer, grid locks and
    // panels recompose when ad-free status, mode or purchases change.
    val isAdFree = rewardedAdManager.adFreeFlow.collectAsState()
    // adFreeManager is also handed to InstantPurchaseDialog, and its mode and purchases feed every
    // paywall check in the sheet.
    val adFreeManager = remember { AdFreeManager.getInstance(context) }
    val adFreeMode = adFreeManager.adFreeMode.collectAsState()
    val unlockedFeatures = adFreeManager.purchasedProducts.collectAsState()
    // Refreshes the rewarded ad state once, when the sheet first enters composition.
    LaunchedEffect(Unit) {
        rewardedAdManager.updateAdFreeState()
    }
    // These states drive InstantPurchaseDialog. Every opener sets the tier, message and
    // trialExpired together with showPurchase, and pendingUnlock holds the work that confirm runs.
    val showPurchase = remember { mutableStateOf(false) }
    val purchaseMessage = remember { mutableStateOf<String?>(null) }
    val purchaseTier = remember { mutableStateOf<SubscriptionTier?>(null) }
    val trialExpired = remember { mutableStateOf(false) }
    // Set to null by selectBrush's locked path, dismissInstantPurchase and runAndClearCallback.
    val pendingUnlock = remember { mutableStateOf<(() -> Unit)?>(null) }
    val proTier = remember {
        // Looked up once per composition by product id. firstOrNull yields null when the id is not
        // in the list.
        AdConfigManager.getEnabledSubscriptions().firstOrNull { it.product_id == "pro_monthly" }
    }
    // Used only when a feature is locked and its display name lacks "Pro"; see onFeatureLocked.
    val premiumTier = remember {
        AdConfigManager.getEnabledSubscriptions().firstOrNull { it.product_id == "premium_monthly" }
    }

    // Rebuilt when the sheet mode or the action callback changes, so choosing another chip swaps
    // the whole tool grid.
    val modeTools: List<ToolItem> = remember(sheetMode.value, action) {
        // TEACHING's five tools fill one row of the five-column grid, FINANCE's six take two rows,
        // and GAMING's two fill part of one row.
        when (sheetMode.value) {
            BottomSheetMode.STANDARD -> listOf(
                ToolItem("Effects", R.drawable.ic_auto_awesome, context.getString(R.string.tool_effects), ToolCategory.CUSTOMIZATION, null, true) {
                    openModernEffectsPanel(context, action, strokeSize, activePanel)
                },
                ToolItem("Brushes", R.drawable.ic_brushes, context.getString(R.string.tool_brushes), ToolCategory.CUSTOMIZATION, "advanced_brushes", true) {
                    // The Brushes item carries advanced_brushes, the same key selectBrush checks,
                    // so opening the panel passes the grid's checks before any brush is picked.
                    openModernBrushesPanel(context, action, strokeSize, activePanel)
                },
                ToolItem("Shapes", R.drawable.ic_action_shape, context.getString(R.string.tool_shapes), ToolCategory.CUSTOMIZATION, null, true) {
                    openModernShapesPanel(context, action, strokeSize, activePanel)
                },
                ToolItem("Emoji", R.drawable.ic_emoji, context.getString(R.string.tool_emoji), ToolCategory.CUSTOMIZATION, null, true) {
                    openEmojisPanel(context, action, strokeSize, activePanel)
                },
                ToolItem("Image", R.drawable.ic_image, context.getString(R.string.tool_image), ToolCategory.CUSTOMIZATION, "image_import", true) {
                    importImage(context, action, strokeSize, activePanel)
                },
                ToolItem("Ruler", R.drawable.ic_ruler, context.getString(R.string.tool_ruler), ToolCategory.DRAWING, "ruler_tool", true) {
                    activateRuler(context, action, strokeSize, activePanel)
                },
                ToolItem("Laser", R.drawable.ic_laser, context.getString(R.string.tool_laser), ToolCategory.DRAWING, "laser_tool", true) {
                    activateLaserMode(context, action, strokeSize, activePanel)
                },
                ToolItem("Highlighter", R.drawable.ic_highlighter, context.getString(R.string.tool_highlighter), ToolCategory.DRAWING, "highlighter_tool", true) {
                    activateHighlighterSecondary(context, action, strokeSize, activePanel)
                },
                ToolItem("Blur", R.drawable.ic_blur, context.getString(R.string.tool_blur), ToolCategory.DRAWING, "blur_tool", true) {
                    activateBlurSecondary(context, action, strokeSize, activePanel)
                }
            )
            BottomSheetMode.TEACHING -> listOf(
                ToolItem("Effects", R.drawable.ic_auto_awesome, context.getString(R.string.tool_effects), ToolCategory.CUSTOMIZATION, null, true) {
                    openEffectsPanelMinimal(context, action, strokeSize, activePanel)
                },
                ToolItem("Text", R.drawable.pencil_shape, context.getString(R.string.tool_text), ToolCategory.DRAWING, "text_tool", true) {
                    // The text_tool key is checked in the grid before this runs; openTextTool does
                    // no gating of its own.
                    openTextTool(context, action, strokeSize, activePanel)
                },
                ToolItem("Highlighter", R.drawable.ic_highlighter, context.getString(R.string.tool_highlighter), ToolCategory.DRAWING, "highlighter_tool", true) {
                    activateHighlighter(context, action, strokeSize, activePanel)
                },
                ToolItem("Laser", R.drawable.ic_laser, context.getString(R.string.tool_laser), ToolCategory.DRAWING, "laser_tool", true) {
                    activateLaser(context, action, strokeSize, activePanel)
                },
                ToolItem("Fade", R.drawable.ic_fading_ink, context.getString(R.string.tool_fade), ToolCategory.DRAWING, "fading_ink", true) {
                    activateFade(action, context, strokeSize, activePanel)
                }
            )
            BottomSheetMode.FINANCE -> listOf(
                ToolItem("Grid", R.drawable.ic_grid, context.getString(R.string.tool_grid), ToolCategory.DRAWING, "grid_tool", true) {
                    // The Grid button lights from BottomSheetState.gridEnabled, which
                    // toggleGridMode flips.
                    activateGrid(action, context, strokeSize, activePanel)
                },
                ToolItem("Line", R.drawable.ic_action_line, context.getString(R.string.tool_line), ToolCategory.DRAWING, null, true) {
                    // Line has a null featureKey, so it is the one FINANCE tool that always runs
                    // directly.
                    activateLine(context, action, strokeSize, activePanel)
                },
                ToolItem("Highlighter", R.drawable.ic_highlighter, context.getString(R.string.tool_highlight), ToolCategory.DRAWING, "highlighter_tool", true) {
                    activateHighlight(context, action, strokeSize, activePanel)
                },
                ToolItem("Blur", R.drawable.ic_blur, context.getString(R.string.tool_blur), ToolCategory.DRAWING, "blur_tool", true) {
                    activateBlur(context, action, strokeSize, activePanel)
                },
                ToolItem("Laser", R.drawable.ic_laser, context.getString(R.string.tool_laser), ToolCategory.DRAWING, "laser_tool", true) {
                    activateLaserTool(context, action, strokeSize, activePanel)
                },
                ToolItem("Fib", R.drawable.ic_fibonacci, context.getString(R.string.tool_fib), ToolCategory.DRAWING, "fibonacci_tool", true) {
                    activateFibonacci(context, action, strokeSize, activePanel)
                }
            )
            BottomSheetMode.GAMING -> listOf(
                ToolItem("Crosshair", R.drawable.ic_crosshair, context.getString(R.string.tool_crosshair), ToolCategory.DRAWING, "crosshair_tool", true) {
                    // selectedColor is passed as the state object, so activateCrosshair reads the
                    // color at tap time, not when this list was built.
                    activateCrosshair(selectedColor, context, action, strokeSize, activePanel)
                },
                ToolItem("Laser", R.drawable.ic_laser, context.getString(R.string.tool_laser), ToolCategory.DRAWING, "laser_tool", true) {
                    activateLaserPanel(context, action, strokeSize, activePanel)
                }
            )
        }
    }

    // Built once with no keys. Its closures keep the context and action from the first
    // composition.
    val otherTools: List<ToolItem> = remember {
        // All nine items have a null featureKey, so ToolButton never shows a lock on them and the
        // action rows need no check.
        listOf(
            ToolItem("Draw", R.drawable.ic_action_brush, context.getString(R.string.tool_draw), ToolCategory.DRAWING, null, true) {
                activateDrawTool(context, action, strokeSize, activePanel)
            },
            ToolItem("Erase", R.drawable.ic_action_eraser, context.getString(R.string.tool_erase), ToolCategory.DRAWING, null, true) {
                activateEraser(activePanel, context, action, strokeSize)
            },
            ToolItem("Size", R.drawable.ic_action_line_size, context.getString(R.string.tool_size), ToolCategory.CUSTOMIZATION, null, true) {
                openSizePanelTool(context, action, strokeSize, activePanel)
            },
            ToolItem("Color", R.drawable.ic_action_colorpicker, context.getString(R.string.tool_color), ToolCategory.CUSTOMIZATION, null, true) {
                openModernColorPanel(context, action, strokeSize, activePanel)
            },
            ToolItem("Undo", R.drawable.ic_action_undo, context.getString(R.string.tool_undo), ToolCategory.ACTION, null, true) {
                invokeUndo(context, action, strokeSize, activePanel)
            },
            ToolItem("Redo", R.drawable.ic_action_redo, context.getString(R.string.tool_redo), ToolCategory.ACTION, null, true) {
                invokeRedo(context, action, strokeSize, activePanel)
            },
            ToolItem("Clear", R.drawable.ic_action_delete, context.getString(R.string.tool_clear), ToolCategory.ACTION, null, true) {
                invokeClear(context, action, strokeSize, activePanel)
            },
            ToolItem("Reset", R.drawable.ic_reset_zoom, context.getString(R.string.tool_reset), ToolCategory.ACTION, null, true) {
                invokeReset(context, action, strokeSize, activePanel)
            },
            ToolItem("Share", R.drawable.ic_share, context.getString(R.string.tool_share), ToolCategory.ACTION, null, true) {
                invokeShare(context, action, strokeSize, activePanel)
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
    ) {
        // Comes first and sits outside the scrolling column, so it stays at the top in both
        // orientations.
        StickyTopHeader(
            isAdFree = isAdFree.value,
            rewardedAdManager = rewardedAdManager,
            reloadAds = reloadAds,
            context = context,
            drawAction = action,
            adFreeMode = adFreeMode.value
        )

        // weight(1f) gives this column the space left by the header and, in portrait, the footer.
        // Those stay in place while only the middle scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping a chip changes sheetMode, which rebuilds modeTools and the grid below.
                items(BottomSheetMode.values()) { mode ->
                    FilterChip(
                        selected = sheetMode.value == mode,
                        onClick = {
                            performHaptic(view)
                            sheetMode.value = mode
                        },
                        label = { Text(text = mode.name) }
                    )
                }
            }

            // The grid sits inside a verticalScroll column, and a lazy grid there needs a bounded
            // height; heightIn(max = 300.dp) provides it. With five fixed columns, the nine
            // STANDARD tools take two rows.
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .padding(horizontal = 12.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each cell asks checkToolSelected by tool id, so highlights follow the shared
                // tool and panel state rather than which button was tapped last.
                items(modeTools) { tool ->
                    ToolButton(
                        tool,
                        adFreeMode.value,
                        unlockedFeatures.value,
                        checkToolSelected(activePanel, tool.id),
                        false,
                        RoundedCornerShape(8.dp),
                        PaddingValues(4.dp),
                        Modifier.size(64.dp)
                    ) {
                        // Haptic feedback comes before any check, so locked taps get it too.
                        performHaptic(view)
                        val featureKey = tool.featureKey
                        // Taps on the mode grid pass three gates in order. A locked feature opens
                        // the expired purchase dialog. An available feature that still offers a
                        // trial opens the trial dialog, unless adsToolbarEnabled is set. Anything
                        // else runs the tool. Tools with a null featureKey always run directly.
                        if (featureKey != null &&
                            !PremiumFeatureManager.canUseFeature(context, featureKey, adFreeMode.value, unlockedFeatures.value)
                        ) {
                            // onFeatureLocked sets no pendingUnlock, so the expired dialog is
                            // opened without a pending action for this tap.
                            onFeatureLocked(proTier, premiumTier, purchaseTier, purchaseMessage, trialExpired, showPurchase, featureKey)
                        } else if (featureKey != null && !adsToolbarEnabled &&
                            (PremiumFeatureManager.shouldShowPaywall(context, featureKey, adFreeMode.value, unlockedFeatures.value) && PremiumFeatureManager.hasTrialRemaining(context, featureKey, adFreeMode.value, unlockedFeatures.value))
                        ) {
                            // onFeedbackSubmitted also serves as the trial-offer opener here. The
                            // remaining-tries text becomes the dialog message, and proTier is the
                            // offered tier.
                            onFeedbackSubmitted(
                                proTier,
                                purchaseMessage,
                                purchaseTier,
                                trialExpired,
                                pendingUnlock,
                                showPurchase,
                                PremiumFeatureManager.getRemainingTriesMessage(featureKey),
                                featureKey
                            ) {
                                // Runs only after confirmation: the trial for this tool's feature
                                // starts, then the tool's own click runs.
                                PremiumFeatureManager.recordUsage(context, featureKey)
                                tool.onClick.invoke()
                            }
                        } else {
                            tool.onClick.invoke()
                        }
                    }
                }
            }

            // The subject is a sealed class, so adding a SheetPanel object requires a new branch
            // here.
            when (activePanel.value) {
                is SheetPanel.Shapes -> {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The shapes and brushes panels highlight a choice only when selectedView is a
                    // SHAPE; for the pen or the eraser they receive null.
                    val selectedShape = (selectedView.value as? DrawTool.SHAPE)?.shape
                    // selectShape writes selectedView and the canvas brush, but not
                    // BottomSheetState.currentTool, the stroke size or the open panel.
                    ModernShapesPanel(selectedShape) { shape ->
                        selectShape(selectedView, action, shape)
                    }
                }
                is SheetPanel.Size -> {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    val currentSize = strokeSize.floatValue
                    // The title follows selectedView, while onSizeChanged chooses between eraser
                    // and brush by BottomSheetState.currentTool.
                    val title = stringResource(
                        if (selectedView.value is DrawTool.ERASER) {
                            R.string.panel_eraser_size
                        } else {
                            R.string.panel_brush_size
                        }
                    )
                    // currentSize is strokeSize's value, so after a switch between eraser and
                    // brush the slider starts at the size applyToolSelection restored.
                    ModernSizePanel(currentSize, { size -> onSizeChanged(action, context, strokeSize, size) }, title)
                }
                is SheetPanel.Color -> {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The panel marks selectedColor.value. onColorSelected updates it and forwards
                    // PickColor, leaving the panel open.
                    ModernColorPanel(selectedColor.value) { color ->
                        onColorSelected(action, selectedColor, color)
                    }
                }
                is SheetPanel.Emoji -> {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    EmojiPanel({ emoji -> onEmojiSelected(action, emoji) })
                }
                is SheetPanel.Brushes -> {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    val selectedShape = (selectedView.value as? DrawTool.SHAPE)?.shape
                    // adsToolbarEnabled fills selectBrush's isPro, so the flag that skips trial
                    // offers in the grid skips them here too.
                    ModernBrushesPanel(
                        selectedShape,
                        adFreeMode.value,
                        unlockedFeatures.value,
                        { brush ->
                            selectBrush(
                                context,
                                proTier,
                                adsToolbarEnabled,
                                selectedView,
                                action,
                                adFreeMode,
                                unlockedFeatures,
                                purchaseTier,
                                purchaseMessage,
                                trialExpired,
                                pendingUnlock,
                                showPurchase,
                                brush
                            )
                        }
                    )
                }
                SheetPanel.Effects -> {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The effects panel reports its own gating through these callbacks. The second
                    // one opens the expired dialog. The third opens a trial offer with the panel's
                    // text and holds onContinue until confirm.
                    ModernEffectsPanel(
                        adFreeMode.value,
                        unlockedFeatures.value,
                        { effect -> selectEffect(action, view, effect) },
                        { featureId ->
                            onFeatureLocked(proTier, premiumTier, purchaseTier, purchaseMessage, trialExpired, showPurchase, featureId)
                        },
                        { feedback, featureId, onContinue ->
                            onFeedbackSubmitted(
                                proTier,
                                purchaseMessage,
                                purchaseTier,
                                trialExpired,
                                pendingUnlock,
                                showPurchase,
                                feedback,
                                featureId,
                                onContinue
                            )
                        }
                    )
                }
                SheetPanel.None -> {}
            }

            // In landscape the footer scrolls with the tools. In portrait it is placed after the
            // scrolling column and stays at the bottom.
            if (isLandscape) {
                StickyBottomFooter(reloadAds, isAdFree.value)
            }

            // Placed after the panel, so an open panel pushes these rows down within the scroll
            // area.
            ActionButtonsRow(
                list = otherTools,
                mode = adFreeMode.value,
                selected = unlockedFeatures.value,
                isToolSelected = { label -> checkToolSelected(activePanel, label) },
                onHaptic = { performHaptic(view) }
            )
        }

        if (!isLandscape) {
            StickyBottomFooter(reloadAds, isAdFree.value)
        }

        // The dialog needs a tier. If the product ids looked up above are absent from
        // AdConfigManager.getEnabledSubscriptions(), showPurchase can be true while nothing is shown.
        if (showPurchase.value && purchaseTier.value != null) {
            // The !! follows the null check in the same condition. Dismiss clears pendingUnlock,
            // and confirm runs it and then clears it.
            InstantPurchaseDialog(
                purchaseTier.value!!,
                adFreeManager,
                { dismissInstantPurchase(showPurchase, pendingUnlock) },
                { runAndClearCallback(pendingUnlock) },
                purchaseMessage.value,
                trialExpired.value
            )
        }
    }
}

private fun selectEffect(
    drawAction: (Action) -> Unit,
    view: View,
    effect: EffectType
) {
    // The effect is sent before the haptic feedback, so it starts even if the feedback is slow.
    drawAction.invoke(Action.TriggerEffect(effect))
    performHaptic(view)
}

private fun onFeatureLocked(
    proTier: SubscriptionTier?,
    premiumTier: SubscriptionTier?,
    purchaseTier: MutableState<SubscriptionTier?>,
    purchaseMessage: MutableState<String?>,
    trialExpired: MutableState<Boolean>,
    showPurchase: MutableState<Boolean>,
    featureId: String
) {
    // The display name feeds both the tier choice and the message, which reads the same as in
    // selectBrush's locked path.
    val label = PremiumFeatureManager.getLockedFeatureMessage(featureId)
    // The offered tier follows the feature's display name. A name containing "Pro" in any case
    // offers proTier; any other name offers premiumTier. For example, a name such as "Pro Ruler"
    // gets proTier.
    purchaseTier.value = if (!label.contains("Pro", ignoreCase = true)) premiumTier else proTier
    purchaseMessage.value = "Trial Expired: $label"
    trialExpired.value = true
    showPurchase.value = true
}

private fun onFeedbackSubmitted(
    tier: SubscriptionTier?,
    purchaseMessage: MutableState<String?>,
    purchaseTier: MutableState<SubscriptionTier?>,
    trialExpired: MutableState<Boolean>,
    pendingUnlock: MutableState<(() -> Unit)?>,
    showPurchase: MutableState<Boolean>,
    feedback: String,
    featureId: String,
    onContinue: () -> Unit
) {
    // Opens the dialog as a trial offer rather than as expired. onContinue is held in
    // pendingUnlock until the user confirms.
    purchaseMessage.value = feedback
    // The offered tier comes from the caller; both callers in this file pass proTier.
    purchaseTier.value = tier
    trialExpired.value = false
    pendingUnlock.value = onContinue
    showPurchase.value = true
}

private fun selectShape(
    selectedView: MutableState<DrawTool>,
    drawAction: (Action) -> Unit,
    shape: BrushType
) {
    // Updates the sheet highlight and the canvas brush together so the two cannot disagree.
    selectedView.value = DrawTool.SHAPE(shape)
    drawAction.invoke(Action.Shape(shape))
}

private fun onSizeChanged(
    drawAction: (Action) -> Unit,
    c: Context,
    strokeSize: MutableFloatState,
    f: Float
) {
    // strokeSize keeps the exact float, but prefs store it truncated. For example, 22.8 is applied
    // as 22.8 and later restored as 22.
    strokeSize.floatValue = f
    // Branches on BottomSheetState.currentTool, the same state applyToolSelection swaps sizes on.
    // A slider change is therefore stored for the tool whose size the next switch will save.
    if (BottomSheetState.currentTool.value is DrawTool.ERASER) {
        drawAction.invoke(Action.EraserSize(f))
        PrefsStore.setEraserSize(c, f.toInt())
    } else {
        drawAction.invoke(Action.LineSize(f))
        PrefsStore.setLineSize(c, f.toInt())
    }
}

private fun onColorSelected(
    drawAction: (Action) -> Unit,
    selectedColor: MutableState<Int>,
    color: Int
) {
    // The state is updated in the same handler that informs the canvas, so the panel mark and the
    // brush color change together.
    selectedColor.value = color
    drawAction.invoke(Action.PickColor(color))
}

/**
 * Keys are the ToolItem ids used in BottomSheetContent; any id not listed here is never
 * highlighted. "Draw" is lit only when the pen is current and no panel is open. "Size" stays unlit
 * for the eraser, whose size panel opens alongside a lit "Erase". "Text" is never lit.
 */
private fun checkToolSelected(
    activePanel: MutableState<SheetPanel>,
    label: String
): Boolean = when (label) {
    "Shapes" -> activePanel.value is SheetPanel.Shapes
    "Crosshair" -> BottomSheetState.currentTool.value is DrawTool.SHAPE &&
        (BottomSheetState.currentTool.value as DrawTool.SHAPE).shape == BrushType.CROSSHAIR
    "Sticker" -> {
        activePanel.value
        false
    }
    "Effects" -> activePanel.value is SheetPanel.Effects
    "Highlighter" -> BottomSheetState.currentTool.value is DrawTool.SHAPE &&
        (BottomSheetState.currentTool.value as DrawTool.SHAPE).shape == BrushType.HIGHLIGHTER
    "Fib" -> BottomSheetState.currentTool.value is DrawTool.SHAPE &&
        (BottomSheetState.currentTool.value as DrawTool.SHAPE).shape == BrushType.FIBONACCI
    "Blur" -> BottomSheetState.currentTool.value is DrawTool.SHAPE &&
        (BottomSheetState.currentTool.value as DrawTool.SHAPE).shape == BrushType.BLUR
    "Draw" -> BottomSheetState.currentTool.value is DrawTool.PEN &&
        activePanel.value is SheetPanel.None
    "Fade" -> BottomSheetState.fadingInkEnabled.value
    "Grid" -> BottomSheetState.gridEnabled.value
    "Line" -> BottomSheetState.currentTool.value is DrawTool.SHAPE &&
        (BottomSheetState.currentTool.value as DrawTool.SHAPE).shape == BrushType.LINE
    "Size" -> activePanel.value is SheetPanel.Size &&
        BottomSheetState.currentTool.value !is DrawTool.ERASER
    "Text" -> false
    "Color" -> activePanel.value is SheetPanel.Color
    "Emoji" -> activePanel.value is SheetPanel.Emoji
    "Erase" -> BottomSheetState.currentTool.value is DrawTool.ERASER
    "Laser" -> BottomSheetState.currentTool.value is DrawTool.SHAPE &&
        (BottomSheetState.currentTool.value as DrawTool.SHAPE).shape == BrushType.LASER
    "Ruler" -> BottomSheetState.currentTool.value is DrawTool.SHAPE &&
        (BottomSheetState.currentTool.value as DrawTool.SHAPE).shape == BrushType.RULER
    "Brushes" -> activePanel.value is SheetPanel.Brushes
    else -> false
}
