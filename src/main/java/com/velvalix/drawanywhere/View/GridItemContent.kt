/*
 * Renders one tool button per grid cell and decides what a tap on it does. The index selects a
 * ToolItem, whose id decides whether it is disabled in remote mode and whether it is selected, and
 * a cached click handler routes the tap through PremiumFeatureManager. A tap on a locked feature
 * fills the shared tier, message, paywall, pending-action and upgrade states to raise an upgrade
 * prompt. During an active trial it stores the tool's action as pending instead of running it;
 * otherwise it runs the tool or shows a toast.
 */
package com.velvalix.drawanywhere.View

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.Util.PremiumFeatureManager
import com.velvalix.drawanywhere.model.SubscriptionTier

/**
 * The first two State fields are read on each tap, selectedTool is read for selection, and the
 * last five MutableState fields are written to drive the upgrade prompt.
 */
class GridItemContent(private val tools: List<ToolItem>, private val showRemote: Boolean, private val view: View, private val context: Context, private val adFreeState: State<AdFreeManager.AdFreeMode?>, private val selectedToolsState: State<Set<String>?>, private val proTier: SubscriptionTier?, private val freeTier: SubscriptionTier?, private val selectedTool: MutableState<String?>, private val tierState: MutableState<SubscriptionTier?>, private val messageState: MutableState<String?>, private val paywallState: MutableState<Boolean?>, private val pendingState: MutableState<(() -> Unit)?>, private val upgradeState: MutableState<Boolean?>) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, flags: Int) {
        var bitmask = flags
        if ((flags and 6) == 0) bitmask = bitmask or (if (composer.changed(scope)) 4 else 2)
        if ((flags and 48) == 0) bitmask = bitmask or (if (composer.changed(index)) 32 else 16)
        // Same skip test as list items: bits 2 and 16 mean scope and index are unchanged, and
        // skipping also needs bit 128 from the caller.
        if ((bitmask and 147) == 146 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(699646206, bitmask, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
            val tool = tools[index]
            composer.startReplaceableGroup(856926158)
            // These tools cannot be used while the remote mode is shown
            val remoteNotSupported = showRemote && setOf("Text", "Emoji", "Fade", "Crosshair", "Sticker", "Grid").contains(tool.id)
            // Brush mode and selected tools are read here to draw the button and read again inside
            // the handler, so a tap sees the values current at tap time.
            val brushMode = getBrushModeState(adFreeState)
            val selectedToolsLocal = getSelectedTools(selectedToolsState)
            val selected = isToolSelected(selectedTool, tool.id)
            // For example, with showRemote true a tool with id "Grid" is disabled, while with
            // showRemote false every tool starts enabled.
            val enabled = remoteNotSupported.not()
            // The handler is rebuilt when the view, tool, context, either read state, either tier
            // or showRemote changes; the written states and selectedTool are not among these keys.
            val changed = composer.changedInstance(view) or composer.changed(tool) or composer.changedInstance(context) or composer.changed(adFreeState) or composer.changed(selectedToolsState) or composer.changedInstance(proTier) or composer.changedInstance(freeTier) or composer.changed(showRemote)
            var rememberedValue = composer.rememberedValue()
            if (changed || rememberedValue === Composer.Empty) {
                // A null featureId reaches canUseFeature as an empty string, but both premium
                // branches require a non-null id, so such tools always fall through to the last
                // branch.
                val onToolClick: () -> Unit = {
                    performClickFeedback(view)
                    val featureId = tool.featureId
                    val featureManager = PremiumFeatureManager
                    val canUse = featureManager.canUseFeature(context, featureId ?: "", getBrushModeState(adFreeState), getSelectedTools(selectedToolsState))
                    if (featureId != null && !canUse) {
                        // The required tier name picks the offered tier: a name containing "Pro"
                        // in any case, such as "pro plan", picks proTier, any other name picks
                        // freeTier.
                        val tierName = featureManager.getRequiredTierName(featureId)
                        val tier = if (tierName.contains("Pro", true)) proTier else freeTier
                        // With a tier found, the message reports an expired trial; both locked
                        // branches clear the pending action so no earlier tool action stays set.
                        if (tier != null) {
                            setTier(tierState, tier)
                            setMessage(messageState, "Trial Expired: " + tierName)
                            setPaywall(paywallState, true)
                            setPendingAction(pendingState, null)
                            setUpgrade(upgradeState, true)
                        } else {
                            // With no matching tier, proTier is set with a generic upgrade
                            // message.
                            setTier(tierState, proTier)
                            setMessage(messageState, "Upgrade to Pro to use this feature")
                            setPaywall(paywallState, true)
                            setPendingAction(pendingState, null)
                            setUpgrade(upgradeState, true)
                        }
                    } else if (featureId != null && featureManager.requiresPremium(context, featureId, getBrushModeState(adFreeState), getSelectedTools(selectedToolsState))
                        && featureManager.isTrialActive(context, featureId, getBrushModeState(adFreeState), getSelectedTools(selectedToolsState))) {
                        // Reached only when the feature is usable, requires premium and has an
                        // active trial: no paywall, the trial message is set, and the upgrade flag
                        // still turns true.
                        setPaywall(paywallState, false)
                        setMessage(messageState, featureManager.getTrialMessage(featureId))
                        setTier(tierState, proTier)
                        // The tool does not run here; the stored action records trial usage first
                        // and only then calls tool.onClick, whenever it is invoked.
                        setPendingAction(pendingState) {
                            PremiumFeatureManager.recordTrialUsage(context, featureId)
                            tool.onClick()
                        }
                        setUpgrade(upgradeState, true)
                    } else {
                        // The remote check is repeated so a tap on a remote-unsupported tool shows
                        // a toast naming it instead of running it.
                        setPaywall(paywallState, false)
                        if (showRemote && setOf("Text", "Emoji", "Fade", "Crosshair", "Sticker", "Grid").contains(tool.id)) {
                            Toast.makeText(context, context.getString(R.string.remote_not_supported, tool.name), Toast.LENGTH_SHORT).show()
                        } else {
                            tool.onClick()
                        }
                    }
                }
                // The new handler is stored for later compositions and also kept locally so this
                // composition uses it at once.
                composer.updateRememberedValue(onToolClick)
                rememberedValue = onToolClick
            }
            // rememberedValue is untyped, so the handler is cast back to () -> Unit before
            // GridToolButton receives it with the values computed above.
            @Suppress("UNCHECKED_CAST")
            GridToolButton(tool, brushMode, selectedToolsLocal, selected, false, null, null, null, enabled, rememberedValue as () -> Unit, composer, 0, 240)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
