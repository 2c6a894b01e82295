/*
 * Declares the shared vocabulary of the drawing bottom sheet and its small building blocks.
 * BottomSheetMode picks which tool set the sheet shows, SheetPanel names the one panel open
 * beneath the grid, and ToolItem bundles a button's id, icon, label, premium key and click.
 * ToolButton and ShapeButtonContent draw a button with a selection tint and an optional lock mark,
 * but they never block a click; gating is left to whoever supplies onClick. EmojiPanel is a
 * scrolling strip that reports the tapped string.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.Util.PremiumFeatureManager

/** The tool sets the sheet's mode chips switch between. */
enum class BottomSheetMode { STANDARD, TEACHING, FINANCE, GAMING }

enum class ToolCategory { CUSTOMIZATION, DRAWING, ACTION }

/** The panel open under the tool grid (None: no panel). */
sealed class SheetPanel {
    /**
     * Each panel is a singleton object, so when the sheet compares the open panel with a requested
     * one to close it on a second tap, it is comparing the same instances.
     */
    object Brushes : SheetPanel()
    object Color : SheetPanel()
    object Effects : SheetPanel()
    object Emoji : SheetPanel()
    object None : SheetPanel()
    object Shapes : SheetPanel()
    object Size : SheetPanel()
}

/** One button of the sheet; featureKey names the premium feature that gates it (null: free). */
data class ToolItem(
    val id: String,
    val iconRes: Int,
    val label: String,
    val category: ToolCategory,
    val featureKey: String?,
    val enabled: Boolean,
    val onClick: () -> Unit
)

/** A sheet tool: icon and label, lit when selected, with a lock mark while its feature is behind the paywall. */
@Composable
fun ToolButton(
    item: ToolItem,
    mode: AdFreeManager.AdFreeMode,
    unlocked: Set<String>,
    selected: Boolean,
    dimmed: Boolean,
    shape: Shape,
    padding: PaddingValues,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    /**
     * The lock mark depends only on the paywall check for the item's key, and an item with a null
     * key never shows it. Being locked does not disable the button: a locked tool still calls
     * onClick, and the caller decides what the tap does.
     */
    val locked = item.featureKey != null &&
        PremiumFeatureManager.shouldShowPaywall(context, item.featureKey, mode, unlocked)
    /**
     * Modifier order sets the behaviour. Alpha fades the whole button to 0.4 when it is dimmed or
     * disabled. The tint is drawn before padding, so it fills the padded area too. Only
     * item.enabled turns clicks off; dimmed does not.
     */
    Box(
        modifier
            .alpha(if (dimmed || !item.enabled) 0.4f else 1f)
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent, shape)
            .clickable(enabled = item.enabled, onClick = onClick)
            .padding(padding)
    ) {
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(painterResource(item.iconRes), contentDescription = null, modifier = Modifier.size(24.dp))
            Text(item.label, fontSize = 10.sp, maxLines = 1)
        }
        // Drawn after the Column in the same Box, so the lock sits on top of the icon at the
        // top-end corner.
        if (locked) {
            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(12.dp).align(Alignment.TopEnd))
        }
    }
}

/** A panel choice: icon over label, lit when selected, with a lock mark when locked. */
@Composable
fun ShapeButtonContent(
    iconRes: Int,
    label: String,
    isSelected: Boolean,
    isLocked: Boolean = false,
    onClick: () -> Unit
) {
    // Same look as ToolButton but with no disabled state. isLocked adds only the mark, and the tap
    // always reaches onClick.
    Box(
        Modifier
            .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(6.dp)
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(28.dp))
            Text(label, fontSize = 11.sp)
        }
        if (isLocked) {
            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(12.dp).align(Alignment.TopEnd))
        }
    }
}

/**
 * A fixed list of eighteen strings, shown in list order. Each one is passed on exactly as written
 * here.
 */
private val panelEmojis = listOf(
    "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83E\uDD14", "\uD83D\uDE2E",
    "\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83D\uDD25", "\u2B50", "\u2764\uFE0F", "\uD83C\uDF89",
    "\u2705", "\u274C", "\u2757", "\u2753", "\uD83D\uDC40", "\uD83D\uDCAF"
)

/** A strip of emoji; a tap reports the emoji. */
@Composable
fun EmojiPanel(onEmojiSelected: (String) -> Unit) {
    // Padding comes after horizontalScroll, so it scrolls with the strip rather than framing the
    // viewport. The background comes before the scroll and stays still.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        for (emoji in panelEmojis) {
            // The tap reports the string itself rather than an index, so the receiver needs no
            // copy of this list.
            Text(emoji, fontSize = 28.sp, modifier = Modifier.clickable { onEmojiSelected(emoji) })
        }
    }
}
