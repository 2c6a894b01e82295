/*
 * Builds the drawing screen as a stack of transparent layers. A native drawing view sits at the
 * bottom, with floating buttons, a draggable toolbar, emoji, crosshair, text and image overlays, a
 * slide-up sheet, a text dialog and a loading scrim above it, and a particle effect view over
 * everything. Taps on the sheet and toolbar become DrawActivity.Action values: onSheetAction or
 * onToolbarAction puts one into the shared currentAction slot, and handleDrawAction applies it to
 * the drawing view and resets the slot to NoOpAction. handleDrawAction runs from the drawing
 * AndroidView's update block and also right after each sheet tap. The drawing view is reached
 * through drawViewRef, which createDrawContainerView fills. Save, load and restore are driven by
 * view-model state that the LaunchedEffects observe.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.velvalix.drawanywhere.View

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex

import com.velvalix.drawanywhere.Util.BottomSheetState
import com.velvalix.drawanywhere.Util.ConversionAnalytics
import com.velvalix.drawanywhere.Util.OverlayModeHelper
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.View.ui.FloatingToolBar
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel
import com.velvalix.drawanywhere.activity.DrawActivity
import com.velvalix.drawanywhere.drawview.views.DrawContainerView

import drawing.DrawMode
import drawing.BrushType
import drawing.ExportFormat
import drawing.SymmetryAxis

import kotlinx.coroutines.delay

/**
 * Hosts the drawing view, its floating buttons, the overlay items and the bottom sheet. The
 * ParticleEffectView layer sits above everything else.
 */
@Composable
fun DrawContainerView(
    modifier: Modifier = Modifier,
    viewModel: DrawSheetViewModel,
    activity: ComponentActivity,
    showMenuButton: Boolean = true,
    sheetMode: BottomSheetMode = BottomSheetMode.STANDARD,
    sheetFlag: Boolean = false,
    onViewCreated: ((DrawContainerView) -> Unit)? = null,
    showSecondaryButton: Boolean = false,
    onSecondaryClick: (() -> Unit)? = null,
    hintMessage: String? = null,
    showHint: Boolean = true,
    action: (DrawActivity.Action) -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Drives the 200 ms fade of all floating controls. The setter is passed down so a long press
    // on a button, or the drawing view's callbacks, can hide them.
    val (iconsVisible, setIconsVisible) = remember { mutableStateOf(true) }
    // This one flag controls the sheet's visibility, the scrim, the BackHandler and whether the
    // floating controls are composed at all.
    val sheetOpen = remember { mutableStateOf(false) }
    // Works as a one-slot queue: a newer action overwrites one that has not been handled yet.
    // Starting at NoOpAction means the first update of the drawing view does nothing.
    val currentAction = remember { mutableStateOf<DrawActivity.Action>(DrawActivity.Action.NoOpAction) }
    // Seeded once from showHint, so later changes to that parameter are not picked up.
    val showHintState = remember { mutableStateOf(showHint) }
    // This is shared state from BottomSheetState, not state remembered here. handleDrawAction
    // writes the current tool into it, and the toolbar reads it to highlight the eraser.
    val selectedTool = BottomSheetState.currentTool
    // Stays null until the drawing AndroidView's factory runs. Every reader in this file checks
    // for null or falls back to a default.
    val drawViewRef = remember { mutableStateOf<DrawContainerView?>(null) }
    // Filled by onGloballyPositioned on the toolbar. onToolbarDrag uses it to keep the whole
    // toolbar inside the container.
    val toolbarSize = remember { mutableStateOf(IntSize.Zero) }
    val showTextDialog = remember { mutableStateOf(false) }
    val pendingText = remember { mutableStateOf("") }
    // Registered here so that the launch in handleDrawAction delivers its result back to
    // importImageUri. The PickVisualMedia contract yields a null URI when nothing is chosen.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        importImageUri(context, viewModel, drawViewRef, uri)
    }
    // Animates between 0 and 1 over 200 ms. The controls stay composed while the value is above 0,
    // so they remain on screen during the fade-out and are removed only when it reaches 0.
    val iconAlpha = animateFloatAsState(if (iconsVisible) 1.0f else 0.0f, tween(200), label = "iconAlpha")
    val showPulse = remember { mutableStateOf(false) }
    val transition = rememberInfiniteTransition(label = "pulse")
    // Swings from 1.0 to 0.4 in 600 ms and back, so one full cycle takes 1200 ms. It affects the
    // buttons only through pulse, which reads it only while showPulse is true.
    val pulseAlpha = transition.animateFloat(
        1.0f, 0.4f,
        infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "pulseAlpha"
    )
    transition.animateFloat(
        -2.0f, 2.0f,
        infiniteRepeatable(tween(150, easing = LinearEasing), RepeatMode.Reverse),
        label = "shakeRotation"
    )

    // Pulse the buttons once after they become fully visible, if the hint is still pending
    LaunchedEffect(iconAlpha.value) {
        // Keyed on the animated alpha, so this runs on every animation frame. It proceeds only
        // once the fade-in reaches exactly 1.0 and the hint is still wanted.
        if (iconAlpha.value != 1.0f || !PrefsStore.isCloseToolTip(activity, true)) {
            return@LaunchedEffect
        }
        // The pulse starts 300 ms after the buttons settle and lasts 3600 ms. The flags are
        // cleared only if the effect is not cancelled first, for example by the icons fading out
        // mid-pulse.
        delay(300L)
        showPulse.value = true
        delay(3600L)
        showPulse.value = false
        // Clearing these preferences makes the isCloseToolTip check at the top fail on later
        // fade-ins, so the pulse plays at most once per completed run.
        PrefsStore.setDrawOptionToolTip(context, false)
        PrefsStore.setCloseToolTip(activity, false)
    }

    // Only a positive trigger saves. Nothing is saved if the drawing view has not been created
    // yet, and export failures are logged without being rethrown.
    LaunchedEffect(viewModel.saveTrigger.value) {
        // The effect is keyed on the value, so the view model must put a different number into
        // saveTrigger for each save. Writing the same value again does not rerun the effect.
        if (viewModel.saveTrigger.value > 0L) {
            Log.d("DrawPersistence", "Save Triggered")
            val drawView = drawViewRef.value
            if (drawView != null) {
                try {
                    // Both a null result and a zero-length array count as a failed save. Only a
                    // non-empty byte array is passed on to the model.
                    val bytes = drawView.captureDrawing(ExportFormat.BITMAP)
                    if (bytes != null && bytes.isNotEmpty()) {
                        viewModel.saveDrawing(context, bytes)
                        Log.d("DrawPersistence", "Drawing Saved (Persistence)")
                    } else {
                        Log.e("DrawPersistence", "Save Failed: Empty Bitmap")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("DrawPersistence", "Save Error: " + e.message)
                }
            }
        }
    }

    // Resetting to 0 lets the same positive value trigger another load later. The rerun caused by
    // the reset is skipped by the > 0 check.
    LaunchedEffect(viewModel.loadTrigger.value) {
        if (viewModel.loadTrigger.value > 0L) {
            // This only asks the model to restore. Putting a bitmap onto the view is left to the
            // drawnBitmap effect below, which also waits for the view to exist.
            viewModel.restoreDrawing(context)
            viewModel.loadTrigger.value = 0L
        }
    }

    // Reading drawnBitmap during composition makes this composable recompose when the model
    // publishes a restored bitmap, and that change restarts the effect below.
    val restoredBitmap: Bitmap? = viewModel.drawnBitmap.value
    // Keyed on both the bitmap and the view, so the restore happens whichever of the two arrives
    // last. Clearing the bitmap afterwards stops it from being applied again.
    LaunchedEffect(restoredBitmap, drawViewRef.value) {
        if (restoredBitmap != null && drawViewRef.value != null) {
            // The restored bitmap is added to the drawing through addFillElement, not assigned as
            // a background.
            drawViewRef.value?.addFillElement(restoredBitmap)
            Log.d("DrawPersistence", "Drawing Restored")
            viewModel.drawnBitmap.value = null
        }
    }

    // Outside a pulse the factor is 1, so it leaves the button alpha unchanged.
    val pulse = if (showPulse.value) pulseAlpha.value else 1.0f
    // The Box overlays the Scaffold and the particle view at full size, so both cover the same
    // area.
    Box(Modifier.fillMaxSize()) {
        // The Scaffold and its content are transparent, so only the drawn strokes and overlays
        // hide what lies behind this composable.
        Scaffold(
            modifier = modifier.background(Color.Transparent),
            floatingActionButton = DrawContainerViewSlots.scaffoldFab,
            containerColor = Color.Transparent
        ) { padding ->
            BoxWithConstraints(modifier.background(Color.Transparent).padding(padding)) {
                // The MutableState objects are passed down as they are, so the content and its
                // helpers can write back into the state owned by DrawContainerView.
                DrawContainerContent(
                    modifier, showMenuButton, viewModel, pulse, showSecondaryButton, context, selectedTool,
                    activity, view, hintMessage, setIconsVisible, onViewCreated, showHintState, showTextDialog,
                    drawViewRef, imagePicker, currentAction, sheetOpen, iconAlpha, action, onSecondaryClick,
                    toolbarSize, sheetMode, sheetFlag, pendingText
                )
            }
        }
        // zIndex 100 draws this effect layer above the whole Scaffold.
        AndroidView(
            factory = { ctx -> createParticleEffectView(viewModel, ctx) },
            modifier = Modifier.fillMaxSize().zIndex(100.0f)
        )
    }
}

/**
 * Lays out the drawing surface plus every overlay in the constraint box. Floating controls show
 * only while the icons are visible, the UI is not hidden and the sheet is closed.
 */
@Composable
private fun BoxWithConstraintsScope.DrawContainerContent(
    modifier: Modifier,
    showMenuButton: Boolean,
    model: DrawSheetViewModel,
    pulseAlpha: Float,
    showSecondaryButton: Boolean,
    context: Context,
    selectedTool: MutableState<DrawTool>,
    activity: ComponentActivity,
    view: View,
    hintMessage: String?,
    setIconsVisible: (Boolean) -> Unit,
    onViewCreated: ((DrawContainerView) -> Unit)?,
    showHint: MutableState<Boolean>,
    showTextDialog: MutableState<Boolean>,
    drawViewRef: MutableState<DrawContainerView?>,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    currentAction: MutableState<DrawActivity.Action>,
    sheetOpen: MutableState<Boolean>,
    iconAlpha: State<Float>,
    onAction: (DrawActivity.Action) -> Unit,
    onSecondaryClick: (() -> Unit)?,
    toolbarSize: MutableState<IntSize>,
    sheetMode: BottomSheetMode,
    sheetFlag: Boolean,
    pendingText: MutableState<String>
) {
    // Maximum width and height in pixels from BoxWithConstraints. updateToolbarPosition and
    // onToolbarDrag use them as the container bounds for the toolbar.
    val constraints = constraints
    // Used only to turn dp margins and the expanded toolbar width into pixels for those two
    // helpers.
    val density = LocalDensity.current
    Column(modifier.background(Color.Transparent)) {
        // While the overlay mode hides the UI, the drawing AndroidView is removed from composition
        // (its saved drawing is restored into a new one on return); a capture keeps it on screen.
        if (!model.isDialogShown.value || !PrefsStore.isPendingRestore(context)) {
            // The factory builds the drawing view each time this AndroidView enters composition.
            // The update block runs again whenever state it reads changes, and that is how a newly
            // queued currentAction reaches handleDrawAction.
            AndroidView(
                factory = { ctx ->
                    createDrawContainerView(onViewCreated, setIconsVisible, model, showHint, showTextDialog, activity, drawViewRef, ctx)
                },
                modifier = Modifier.fillMaxSize().background(Color.Transparent).weight(1.0f, false),
                update = { drawView ->
                    handleDrawAction(model, context, imagePicker, selectedTool, currentAction, sheetOpen, activity, drawView)
                }
            )
        }
    }

    // Every floating control uses the same gate: the icons have some alpha left, no capture or
    // dialog is running, and the sheet is closed. The menu button's alpha is fade × pulse × 0.85,
    // so at the low point of the pulse it is 1 × 0.4 × 0.85 = 0.34.
    if (showMenuButton && iconAlpha.value > 0.0f && !model.isDialogShown.value && !sheetOpen.value) {
        Box(
            Modifier.align(Alignment.TopEnd)
                .padding(8.dp)
                .alpha(iconAlpha.value * pulseAlpha * 0.85f)
                .zIndex(10.0f)
        ) {
            // Tapping opens the sheet and forwards OpenSheet to the caller. A long press hides all
            // floating icons through setIconsVisible(false).
            FloatingActionButton(
                onClick = {
                    performHaptic(view)
                    sheetOpen.value = true
                    onAction(DrawActivity.Action.OpenSheet)
                },
                modifier = Modifier.size(40.dp)
                    .border(1.dp, MaterialTheme.colorScheme.onSurface, FloatingActionButtonDefaults.shape)
                    .combinedClickable(
                        onLongClick = {
                            performHaptic(view)
                            setIconsVisible(false)
                        },
                        onClick = {
                            performHaptic(view)
                            sheetOpen.value = true
                            onAction(DrawActivity.Action.OpenSheet)
                        }
                    ),
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 1.0f),
                contentColor = MaterialTheme.colorScheme.onSurface,
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 4.dp, pressedElevation = 8.dp),
                content = DrawContainerViewSlots.menuButtonIcon
            )
        }
    }

    // Uses the same top-end corner and styling as the menu button, but it only calls
    // onSecondaryClick. It neither opens the sheet nor sends an action.
    if (showSecondaryButton && iconAlpha.value > 0.0f && !model.isDialogShown.value && !sheetOpen.value) {
        Box(
            Modifier.align(Alignment.TopEnd)
                .padding(8.dp)
                .alpha(iconAlpha.value * pulseAlpha * 0.85f)
                .zIndex(10.0f)
        ) {
            FloatingActionButton(
                onClick = {
                    performHaptic(view)
                    onSecondaryClick?.invoke()
                },
                modifier = Modifier.size(40.dp)
                    .border(1.dp, MaterialTheme.colorScheme.onSurface, FloatingActionButtonDefaults.shape),
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 1.0f),
                contentColor = MaterialTheme.colorScheme.onSurface,
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 4.dp, pressedElevation = 8.dp),
                content = DrawContainerViewSlots.secondaryButtonIcon
            )
        }
    }

    // The floating toolbar also requires the preference to be enabled.
    if (iconAlpha.value > 0.0f && !model.isDialogShown.value && !sheetOpen.value && PrefsStore.isFloatingToolbarEnabled(context)) {
        // The toolbar gets the eraser highlight from selectedTool and its stored position from the
        // model. Its callbacks are, in order: actions through onToolbarAction, a lambda that turns
        // overlay mode on, expand changes through updateToolbarPosition, drags through
        // onToolbarDrag, and an empty lambda.
        FloatingToolBar(
            Modifier.align(Alignment.TopStart)
                .padding(start = 8.dp, top = 8.dp)
                .onGloballyPositioned { toolbarSize.value = it.size },
            { toolbarAction -> onToolbarAction(currentAction, toolbarAction) },
            selectedTool.value == DrawTool.ERASER,
            { OverlayModeHelper.setOverlayMode(activity, true, model) },
            model.toolbarExpanded.value,
            { expanded -> updateToolbarPosition(model, constraints, density, expanded) },
            model.toolbarX.floatValue,
            model.toolbarY.floatValue,
            { dx, dy -> onToolbarDrag(constraints, model, density, toolbarSize, dx, dy) },
            {}
        )
    }

    // The bottom-end button opens the sheet locally without sending OpenSheet to the caller. Its
    // alpha has no 0.85 factor, so at the low point of the pulse it drops to 0.4.
    if (iconAlpha.value > 0.0f && !model.isDialogShown.value && !sheetOpen.value) {
        Box(
            Modifier.align(Alignment.BottomEnd)
                .padding(end = 8.dp, bottom = 8.dp)
                .alpha(iconAlpha.value * pulseAlpha)
                .zIndex(10.0f)
        ) {
            FloatingActionButton(
                onClick = {
                    performHaptic(view)
                    sheetOpen.value = true
                },
                modifier = Modifier.size(48.dp)
                    .border(1.dp, MaterialTheme.colorScheme.onSurface, FloatingActionButtonDefaults.shape)
                    .combinedClickable(
                        onLongClick = {
                            performHaptic(view)
                            setIconsVisible(false)
                        },
                        onClick = {
                            performHaptic(view)
                            sheetOpen.value = true
                        }
                    ),
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 1.0f),
                contentColor = MaterialTheme.colorScheme.onSurface,
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 4.dp, pressedElevation = 8.dp),
                content = DrawContainerViewSlots.cornerButtonIcon
            )
        }
    }

    // Image overlays are drawn at the current zoom. Transform changes go back to the model by list
    // index, and a delete removes the image and records the deletion in analytics.
    ImageOverlayView(
        model.imageItems,
        model.zoomScale.value,
        { index, x, y, scale, rotation -> model.updateImage(index, x, y, scale, rotation) },
        { index ->
            performHaptic(view)
            model.removeImage(index)
            ConversionAnalytics.logImageDeleted(context)
        }
    )

    // Holds the index of the one emoji whose delete button is showing, or null. Long-pressing
    // another emoji moves the selection to it.
    val selectedEmoji = remember { mutableStateOf<Int?>(null) }
    // Each item's position state is remembered per item and seeded from it; drags are written back
    // to the item.
    model.emojiItems.forEachIndexed { index, item ->
        val emojiX = remember(item) { mutableStateOf(item.x) }
        // Remembered per item object, so a new item object gets fresh position state seeded from
        // its own x and y.
        val emojiY = remember(item) { mutableStateOf(item.y) }
        // Runs after each successful composition of this item and copies the local drag position
        // into the item, so the model's copy follows what is on screen.
        SideEffect {
            item.x = emojiX.value
            item.y = emojiY.value
        }
        // The offset is in pixels taken from the drag state. The zoom scale is applied through
        // graphicsLayer, which scales the drawn content around its centre without changing the
        // offset.
        Box(
            Modifier.offset { IntOffset(emojiX.value.toInt(), emojiY.value.toInt()) }
                .graphicsLayer {
                    scaleX = model.zoomScale.value
                    scaleY = model.zoomScale.value
                }
        ) {
            // Base size 48 sp times the item scale; for example, scale 1.5 gives 72 sp. Rotation
            // is applied only to the text's layer.
            Text(
                item.emoji,
                modifier = Modifier.graphicsLayer { rotationZ = item.rotation }
                    .combinedClickable(
                        onLongClick = {
                            performHaptic(view)
                            selectedEmoji.value = index
                        },
                        onClick = { selectedEmoji.value = null }
                    )
                    .pointerInput(item) { detectEmojiDrag(emojiX, emojiY) },
                fontSize = (48 * item.scale).sp
            )
            // The delete button appears only on the selected emoji and sits slightly outside its
            // top-end corner.
            if (selectedEmoji.value == index) {
                FloatingActionButton(
                    onClick = {
                        performHaptic(view)
                        model.removeEmoji(index)
                        selectedEmoji.value = null
                    },
                    modifier = Modifier.size(24.dp).align(Alignment.TopEnd).offset(8.dp, (-8).dp),
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                    content = DrawContainerViewSlots.emojiDeleteIcon
                )
            }
        }
    }

    // Holds the index of the crosshair showing its delete button, or null. Only one crosshair can
    // be selected at a time.
    val selectedCrosshair = remember { mutableStateOf<Int?>(null) }
    model.crosshairItems.forEachIndexed { index, item ->
        val crosshairX = remember(index, model.crosshairItems.size) { mutableStateOf(item.x) }
        // These states are keyed on the index and the list size. When the list grows or shrinks,
        // every crosshair's local state is rebuilt from its item; while the size stays the same,
        // the state stays tied to the index.
        val crosshairY = remember(index, model.crosshairItems.size) { mutableStateOf(item.y) }
        val crosshairSize = remember(index, model.crosshairItems.size) { mutableStateOf(item.size) }
        Box(
            Modifier.offset { IntOffset(crosshairX.value.toInt(), crosshairY.value.toInt()) }
                .graphicsLayer {
                    scaleX = model.zoomScale.value
                    scaleY = model.zoomScale.value
                }
        ) {
            // The canvas side is twice the item size in dp, so size 50 gives a 100 dp square. The
            // transform detector gets the model, the item and the local states so it can move and
            // resize the crosshair.
            Canvas(
                Modifier.size((crosshairSize.value * 2).dp)
                    .combinedClickable(
                        onLongClick = {
                            performHaptic(view)
                            selectedCrosshair.value = index
                        },
                        onClick = { selectedCrosshair.value = null }
                    )
                    .pointerInput(index, model.crosshairItems.size) { detectCrosshairTransform(index, model, item, crosshairX, crosshairY, crosshairSize) }
            ) {
                // The centre of the canvas in pixels. Both arms and the circle are drawn around
                // this point.
                val centerX = size.width / 2
                val centerY = size.height / 2
                // Example: a 200 px canvas gives 90 px arms and a centre circle of radius 22.5 px.
                val armLength = size.width / 2 - 10.0f
                drawLine(Color(item.color), Offset(centerX - armLength, centerY), Offset(centerX + armLength, centerY), strokeWidth = 4.0f)
                drawLine(Color(item.color), Offset(centerX, centerY - armLength), Offset(centerX, centerY + armLength), strokeWidth = 4.0f)
                // All three shapes use the item's color and a 4 px stroke, so the crosshair is
                // drawn as lines only, with no fill.
                drawCircle(Color(item.color), radius = armLength / 4, center = Offset(centerX, centerY), style = Stroke(width = 4.0f))
            }
            // The crosshair's delete button is centred over the crosshair itself, not placed at a
            // corner.
            if (selectedCrosshair.value == index) {
                FloatingActionButton(
                    onClick = {
                        performHaptic(view)
                        model.removeCrosshair(index)
                        selectedCrosshair.value = null
                    },
                    modifier = Modifier.size(28.dp).align(Alignment.Center),
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                    content = DrawContainerViewSlots.crosshairDeleteIcon
                )
            }
        }
    }

    // Holds the index of the text item showing its delete button, or null.
    val selectedText = remember { mutableStateOf<Int?>(null) }
    model.textItems.forEachIndexed { index, item ->
        val textX = remember(item.id) { mutableStateOf(item.x) }
        // Keyed on the item id, so the position survives other texts being removed before this
        // one. The pinch scale always starts at 1 when an id first appears; it is not read from
        // the item.
        val textY = remember(item.id) { mutableStateOf(item.y) }
        val textScale = remember(item.id) { mutableStateOf(1.0f) }
        // The box is placed by the text's own pixel position and then scaled by the combined
        // factor.
        Box(
            Modifier.offset { IntOffset(textX.value.toInt(), textY.value.toInt()) }
                .graphicsLayer {
                    // Zoom and the text's own pinch scale multiply, for example zoom 2 with text
                    // scale 1.5 gives 3.
                    scaleX = model.zoomScale.value * textScale.value
                    scaleY = model.zoomScale.value * textScale.value
                }
        ) {
            // The order of modifiers sets the touch area and the look. Clicks and gestures cover
            // the outer 8 dp padding, the translucent rounded background is drawn inside it, and
            // the inner padding spaces the text from that background.
            Text(
                item.text,
                modifier = Modifier.combinedClickable(
                    onLongClick = {
                        performHaptic(view)
                        selectedText.value = index
                    },
                    onClick = { selectedText.value = null }
                )
                    .pointerInput(item.id, index) { detectTextTransform(index, model, item, textX, textY, textScale) }
                    .padding(8.dp)
                    .background(Color.White.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color(item.color),
                fontSize = item.fontSize.sp
            )
            // The text's delete button sits at the box's top-end corner and appears only for the
            // selected index.
            if (selectedText.value == index) {
                FloatingActionButton(
                    onClick = {
                        performHaptic(view)
                        model.removeText(index)
                        selectedText.value = null
                    },
                    modifier = Modifier.size(28.dp).align(Alignment.TopEnd),
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                    content = DrawContainerViewSlots.textDeleteIcon
                )
            }
        }
    }

    // The bubble is centred and reads showHint's state, so a callback that writes to that state
    // can hide it.
    HintBubble(showHint.value, hintMessage, Modifier.align(Alignment.Center))

    // The scrim covers the whole box at 50% black. Tapping it closes the sheet without queuing any
    // action.
    if (sheetOpen.value) {
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable { sheetOpen.value = false }
        )
        // Composed only while the sheet is open, so Back closes the sheet first.
        BackHandler { sheetOpen.value = false }
    }

    // The sheet enters from below and leaves downward, each time moving by its full height.
    AnimatedVisibility(
        visible = sheetOpen.value,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically(initialOffsetY = { it }),
        exit = slideOutVertically(targetOffsetY = { it })
    ) {
        // The trailing lambda runs after every sheet action has been routed. If the drawing view
        // does not exist yet, queued actions simply wait for the next update.
        SheetSurface(activity, model, selectedTool, sheetMode, sheetFlag, onAction, sheetOpen, currentAction, showTextDialog) {
            // Several actions can come from one tap; each is applied at once so none replaces another.
            drawViewRef.value?.let { handleDrawAction(model, context, imagePicker, selectedTool, currentAction, sheetOpen, activity, it) }
        }
    }

    // isLoading is switched on in onSheetAction for ScreenCapture. This scrim and spinner stay
    // until other code sets it back to false.
    if (model.isLoading.value) {
        Box(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f)),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary, strokeWidth = 4.dp)
                Spacer(Modifier.height(16.dp))
                Text(
                    "Capturing... Please wait",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }

    // Dismissing the dialog and cancelling both discard the typed text.
    if (showTextDialog.value) {
        // The confirm button hands the typed text to commitPendingText. Every other way of closing
        // the dialog clears the typed text.
        AlertDialog(
            onDismissRequest = {
                showTextDialog.value = false
                pendingText.value = ""
            },
            confirmButton = {
                TextButton(
                    onClick = { commitPendingText(model, pendingText, drawViewRef, showTextDialog) },
                    content = DrawContainerViewSlots.confirmButtonContent
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showTextDialog.value = false
                        pendingText.value = ""
                    },
                    content = DrawContainerViewSlots.dismissButtonContent
                )
            },
            title = DrawContainerViewSlots.dialogTitle,
            text = {
                OutlinedTextField(
                    value = pendingText.value,
                    onValueChange = { pendingText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = DrawContainerViewSlots.textPlaceholder
                )
            }
        )
    }
}

/**
 * The sheet body. Every action from the sheet is routed through onSheetAction.
 */
@Composable
private fun SheetSurface(
    activity: ComponentActivity,
    model: DrawSheetViewModel,
    selectedTool: MutableState<DrawTool>,
    sheetMode: BottomSheetMode,
    sheetFlag: Boolean,
    onAction: (DrawActivity.Action) -> Unit,
    sheetOpen: MutableState<Boolean>,
    currentAction: MutableState<DrawActivity.Action>,
    showTextDialog: MutableState<Boolean>,
    afterAction: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(enabled = false) {},
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Box(Modifier.padding(bottom = 0.dp)) {
            // Each action the sheet emits goes first through onSheetAction and then through
            // afterAction, so currentAction is already set when the immediate handling runs.
            BottomSheetContent(activity, model.sheetState, selectedTool, sheetMode, sheetFlag) { actionFromSheet ->
                onSheetAction(onAction, model, sheetOpen, currentAction, showTextDialog, actionFromSheet)
                afterAction()
            }
        }
    }
}

/**
 * Every button tap and long press in this file calls this for tactile feedback.
 */
internal fun performHaptic(view: View) {
    // CONFIRM exists from API 30. Older devices fall back to VIRTUAL_KEY.
    if (Build.VERSION.SDK_INT >= 30) {
        view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        return
    }
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}

/**
 * Hands the effect view to the model and reports each size change as the canvas size.
 */
internal fun createParticleEffectView(model: DrawSheetViewModel, context: Context): ParticleEffectView {
    val effectView = ParticleEffectView(context)
    // The model keeps this reference, so the view model can reach the effect view directly.
    model.particleEffectView = effectView
    // Width and height arrive as floats. Each size change overwrites the stored canvas size.
    effectView.onSizeCallback = { width, height -> onCanvasSizeChanged(model, width, height) }
    return effectView
}

/**
 * The stored canvas size is the particle view's size, and that view fills the whole outer Box, not
 * only the drawing area.
 */
internal fun onCanvasSizeChanged(model: DrawSheetViewModel, width: Float, height: Float) {
    model.canvasWidth = width
    model.canvasHeight = height
    Log.d("DrawContainerView", "Canvas size updated: ${width}x$height")
}

/**
 * Called with the picker result. It either adds the image to the model or logs a failed import
 * with a reason.
 */
internal fun importImageUri(context: Context, model: DrawSheetViewModel, drawViewRef: MutableState<DrawContainerView?>, uri: Uri?) {
    if (uri != null) {
        try {
            // The persistable grant keeps the URI readable after the picker result. If the
            // provider refuses the grant, the exception skips addImage and the import is logged as
            // failed.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val drawView = drawViewRef.value
            // Falls back to 500 px when the drawing view does not exist yet.
            val centerX = if (drawView != null) drawView.width / 2.0f else 500.0f
            val centerY = if (drawView != null) drawView.height / 2.0f else 500.0f
            // The position passed is the drawing view's centre in its own pixels; for example, a
            // 1080×2200 view gives (540, 1100).
            model.addImage(uri, centerX, centerY)
            ConversionAnalytics.logImageImported(context, true)
        } catch (e: Exception) {
            e.printStackTrace()
            ConversionAnalytics.logImageImported(context, false, e.message)
        }
    } else {
        // A null URI means the picker was closed without a choice.
        ConversionAnalytics.logImageImported(context, false, "Selection cancelled")
    }
}

/**
 * Called from the dialog's confirm button. It adds the typed text at the drawing view's centre and
 * then closes the dialog.
 */
internal fun commitPendingText(
    model: DrawSheetViewModel,
    pendingText: MutableState<String>,
    drawViewRef: MutableState<DrawContainerView?>,
    showTextDialog: MutableState<Boolean>
) {
    // Empty text adds nothing, but the dialog still closes and the input is cleared.
    if (pendingText.value.length > 0) {
        val drawView = drawViewRef.value
        val centerX = if (drawView != null) drawView.width / 2.0f else 500.0f
        val centerY = if (drawView != null) drawView.height / 2.0f else 500.0f
        // Black is used only when there is no view to read the current draw color from.
        val color = if (drawView != null) drawView.drawColor else android.graphics.Color.BLACK
        // The check is only on length, so text made only of spaces is still added. The text takes
        // the view's current draw color.
        model.addText(pendingText.value, centerX, centerY, textColor = color)
    }
    showTextDialog.value = false
    pendingText.value = ""
}

/**
 * Only Undo, Redo, EraserMode and PenMode from the toolbar are queued. Any other toolbar action is
 * ignored.
 */
internal fun onToolbarAction(currentAction: MutableState<DrawActivity.Action>, action: DrawActivity.Action) {
    // Each supported action is stored as the same object. The drawing view's update block reads
    // currentAction, so the action is applied on the next update.
    when (action) {
        DrawActivity.Action.Undo -> currentAction.value = DrawActivity.Action.Undo
        DrawActivity.Action.Redo -> currentAction.value = DrawActivity.Action.Redo
        DrawActivity.Action.Eraser -> currentAction.value = DrawActivity.Action.Eraser
        DrawActivity.Action.Pen -> currentAction.value = DrawActivity.Action.Pen
        else -> {}
    }
}

// Keeps the expanded toolbar inside the right edge of the container
internal fun updateToolbarPosition(model: DrawSheetViewModel, constraints: Constraints, density: Density, expanded: Boolean) {
    // The expanded flag is always written. Collapsing never moves the toolbar back to where it was
    // before expanding.
    model.toolbarExpanded.value = expanded
    if (expanded) {
        val maxWidth = constraints.maxWidth
        val margin = with(density) { 8.dp.toPx() }
        val x = model.toolbarX.floatValue
        // The expanded width is a fixed 320 dp, not the measured size in toolbarSize, so the
        // correction works before the expanded layout is measured.
        val expandedWidth = with(density) { 320.dp.toPx() }
        val available = maxWidth.toFloat()
        // Example: container 1080 px, margin 22 px, expanded width 880 px, x 300. Since 22+300+880
        // exceeds 1080, x becomes 1080-880-22 = 178.
        if (margin + x + expandedWidth > available) {
            val target = available - expandedWidth - margin
            // The toolbar is only ever moved left here, never right, and never past -margin.
            if (target < x) {
                model.toolbarX.floatValue = target.coerceAtLeast(-margin)
            }
        }
    }
}

// Moves the toolbar by the drag amount, clamped to the container bounds
internal fun onToolbarDrag(
    constraints: Constraints,
    model: DrawSheetViewModel,
    density: Density,
    toolbarSize: MutableState<IntSize>,
    dragX: Float,
    dragY: Float
) {
    val maxWidth = constraints.maxWidth
    val maxHeight = constraints.maxHeight
    // The size is zero until the toolbar has been laid out. Until then the toolbar is clamped as
    // if it had no size.
    val toolbarWidth = toolbarSize.value.width.toFloat()
    val toolbarHeight = toolbarSize.value.height.toFloat()
    // The new position is built from the stored position plus the drag delta, so successive drags
    // add up.
    val newX = model.toolbarX.floatValue + dragX
    val newY = model.toolbarY.floatValue + dragY
    val marginY = with(density) { 8.dp.toPx() }
    val marginX = with(density) { 8.dp.toPx() }
    val minX = -marginX
    val minY = -marginY
    // Raising max to at least min keeps coerceIn valid when the toolbar is wider than the
    // container. Without it, coerceIn throws. Example: container 1080 px, toolbar 400 px, margin
    // 22 px gives an x range of -22..658.
    val maxX = (maxWidth - marginX - toolbarWidth).coerceAtLeast(minX)
    val maxY = (maxHeight - marginY - toolbarHeight).coerceAtLeast(minY)
    // Both axes are clamped independently. A toolbar pushed past an edge stops there and the
    // excess drag is dropped.
    model.toolbarX.floatValue = newX.coerceIn(minX, maxX)
    model.toolbarY.floatValue = newY.coerceIn(minY, maxY)
}

/**
 * Applies the saved color and stroke width and starts in pen mode with stroke paint.
 */
internal fun createDrawContainerView(
    onViewCreated: ((DrawContainerView) -> Unit)?,
    setIconsVisible: (Boolean) -> Unit,
    model: DrawSheetViewModel,
    showHint: MutableState<Boolean>,
    showTextDialog: MutableState<Boolean>,
    activity: ComponentActivity,
    drawViewRef: MutableState<DrawContainerView?>,
    context: Context
): DrawContainerView {
    // A new view with a null attribute set. Its paint settings are all set in code below.
    val view = DrawContainerView(context, null)
    // Transparent background, so the layers behind the drawing view stay visible.
    view.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    // The color saved in preferences, with opaque red as the fallback. The line width comes from
    // preferences with a fallback of 15.
    view.drawColor = (PrefsStore.getColor(context, Color.Red.toArgb()))
    view.drawWidth = (PrefsStore.getLineSize(context, 15))
    view.drawingTool = BrushType.PEN
    view.withPaintStyle(Paint.Style.STROKE)
    // These callbacks give the view access to the icon visibility, the hint state, the text dialog
    // and the model, so gestures on the view can change Compose state.
    view.onDrawViewListener = (DrawViewCallbacks(setIconsVisible, model, showHint, showTextDialog, activity))
    // The view is stored before onViewCreated runs. Storing it also lets the pending-restore
    // effect fire.
    drawViewRef.value = view
    // Zoom changes are reported to the model, which is where the overlays read zoomScale from.
    view.onZoomListener = (ZoomStateListener(model))
    // Emoji requests from the view are placed at its centre through addEmoji.
    view.onAddEmoji = { emoji: String -> addEmoji(view, model, emoji) }
    // The caller's hook runs last, after paint, listeners and drawViewRef are all set, so it
    // receives a fully configured view.
    onViewCreated?.invoke(view)
    return view
}

/**
 * New emojis are placed at the view's centre.
 */
internal fun addEmoji(view: DrawContainerView, model: DrawSheetViewModel, emoji: String) {
    model.addEmoji(emoji, view.width / 2.0f, view.height / 2.0f)
}

/**
 * Runs from the AndroidView update block, so it executes whenever a state it reads changes,
 * chiefly currentAction. Each branch that consumes an action sets it back to None so the next
 * update does not repeat it.
 */
internal fun handleDrawAction(
    model: DrawSheetViewModel,
    context: Context,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    selectedTool: MutableState<DrawTool>,
    currentAction: MutableState<DrawActivity.Action>,
    sheetOpen: MutableState<Boolean>,
    activity: ComponentActivity,
    drawView: DrawContainerView
) {
    // The action is read once at the start. Writing NoOpAction below does not change the branch
    // that is already running.
    val action = currentAction.value
    when (action) {
        DrawActivity.Action.Undo -> {
            drawView.undo()
            // Undo closes the sheet, and so do Redo, Pen, Shape, Clear, Reset, FillMode,
            // ColorPickerMode, ToggleGrid, Symmetry, AddEmoji, AddCrosshair and ImportImage. The
            // size, color, fading-ink and capture branches leave the sheet as it is.
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        DrawActivity.Action.Redo -> {
            drawView.redo()
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        DrawActivity.Action.ClosePanel -> {
            sheetOpen.value = false
            currentAction.value = DrawActivity.Action.NoOpAction
        }
        DrawActivity.Action.Pen -> {
            drawView.drawingMode = (DrawMode.DRAW)
            drawView.drawingTool = (BrushType.PEN)
            // Choosing the pen also turns symmetry off and sets the axis to NONE, so symmetry has
            // to be turned on again by hand.
            drawView.symmetryEnabled = false
            drawView.symmetryAxis = SymmetryAxis.NONE
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        // Unlike PenMode, switching to the eraser leaves the sheet open.
        DrawActivity.Action.Eraser -> {
            drawView.drawingMode = (DrawMode.ERASER)
            currentAction.value = DrawActivity.Action.NoOpAction
        }
        is DrawActivity.Action.EraserSize -> {
            // The size is truncated, so 12.7 becomes 12.
            val size = action.value.toInt()
            // The eraser size and the line size both write drawWidth. Pen, PickColor and Shape
            // leave the width as it is.
            drawView.drawWidth = (size)
            drawView.drawingMode = (DrawMode.ERASER)
            // The eraser size is saved to preferences. createDrawContainerView reads back only the
            // color and the line size.
            PrefsStore.setEraserSize(activity, size)
            currentAction.value = DrawActivity.Action.NoOpAction
        }
        is DrawActivity.Action.LineSize -> {
            val width = action.value.toInt()
            drawView.drawWidth = (width)
            drawView.drawingMode = (DrawMode.DRAW)
            PrefsStore.setLineSize(activity, width)
            currentAction.value = DrawActivity.Action.NoOpAction
        }
        is DrawActivity.Action.PickColor -> {
            // The picked color is an ARGB int. It is applied, the view switches back to drawing
            // mode, and the color is saved as the startup color for the next drawing view.
            val color = action.value
            drawView.drawingMode = (DrawMode.DRAW)
            drawView.drawColor = (color)
            PrefsStore.setColor(activity, color)
            currentAction.value = DrawActivity.Action.NoOpAction
        }
        is DrawActivity.Action.Shape -> {
            val tool = action.value
            drawView.drawingMode = (DrawMode.DRAW)
            drawView.drawingTool = (tool)
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        is DrawActivity.Action.Clear -> {
            // Clear empties the drawing view and all four overlay lists in the model, so no emoji,
            // crosshair, text or image remains.
            drawView.clear()
            model.clearEmojis()
            model.clearCrosshairs()
            model.clearTexts()
            model.clearImages()
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        DrawActivity.Action.Reset -> {
            // Only the view's zoom is reset. The model's zoomScale changes only if the view
            // reports the new zoom through its zoom listener.
            drawView.resetZoom()
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        DrawActivity.Action.FillMode -> {
            drawView.drawingMode = (DrawMode.DRAW)
            drawView.drawingTool = (BrushType.FILL)
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        DrawActivity.Action.ColorPickerMode -> {
            drawView.drawingMode = (DrawMode.DRAW)
            drawView.drawingTool = (BrushType.COLOR_PICKER)
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        is DrawActivity.Action.ToggleGrid -> {
            drawView.showGrid = action.show
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        is DrawActivity.Action.ToggleFadingInk -> {
            // Fading ink is set from the action's flag and its duration in milliseconds.
            drawView.withFadingInk(action.enabled, action.durationMs)
            currentAction.value = DrawActivity.Action.NoOpAction
        }
        is DrawActivity.Action.Symmetry -> {
            drawView.symmetryEnabled = action.enabled
            drawView.symmetryAxis = action.axis
            // Turning symmetry on also switches to the pen and updates selectedTool. Turning it
            // off leaves the current tool.
            if (action.enabled) {
                drawView.drawingMode = (DrawMode.DRAW)
                drawView.drawingTool = (BrushType.PEN)
                selectedTool.value = DrawTool.PEN
            }
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        // Capture needs nothing from the view here. onSheetAction has already set the capturing
        // flags.
        DrawActivity.Action.ScreenCapture -> {
            currentAction.value = DrawActivity.Action.NoOpAction
        }
        is DrawActivity.Action.AddEmoji -> {
            // The emoji is placed at the centre of the drawing view, the same rule that addEmoji
            // uses.
            val centerX = drawView.width / 2.0f
            val centerY = drawView.height / 2.0f
            model.addEmoji(action.emoji, centerX, centerY)
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        is DrawActivity.Action.AddCrosshair -> {
            // Crosshairs are also added at the view's centre, in view pixels.
            model.addCrosshair(drawView.width / 2.0f, drawView.height / 2.0f, action.size, action.color)
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        DrawActivity.Action.ImportImage -> {
            ConversionAnalytics.logImagePickerOpened(context)
            // The result arrives in importImageUri through the launcher registered in
            // DrawContainerView.
            imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            currentAction.value = DrawActivity.Action.NoOpAction
            sheetOpen.value = false
        }
        else -> {
            print("no ops")
            // Writing NoOpAction while the slot already holds it is not a change under
            // mutableStateOf's default equality policy, so it does not trigger another update.
            currentAction.value = DrawActivity.Action.NoOpAction
        }
    }
    // Mirror the view's current mode and tool into the shared tool selection
    when (drawView.drawingMode) {
        // In draw mode the pen maps to DrawTool.PEN and any other non-null tool maps to SHAPE; for
        // example, FILL becomes SHAPE(FILL).
        DrawMode.DRAW -> {
            if (drawView.drawingTool == BrushType.PEN) {
                selectedTool.value = DrawTool.PEN
            } else {
                val tool = drawView.drawingTool
                if (tool != null) {
                    selectedTool.value = DrawTool.SHAPE(tool)
                }
            }
        }
        // Eraser mode always shows as the eraser, whatever drawingTool holds. Other modes leave
        // selectedTool as it is.
        DrawMode.ERASER -> selectedTool.value = DrawTool.ERASER
        else -> {}
    }
}

/**
 * Routes each sheet action. Some are handled here, some are forwarded to the caller, and the rest
 * are queued in currentAction for handleDrawAction.
 */
internal fun onSheetAction(
    onAction: (DrawActivity.Action) -> Unit,
    model: DrawSheetViewModel,
    sheetOpen: MutableState<Boolean>,
    currentAction: MutableState<DrawActivity.Action>,
    showTextDialog: MutableState<Boolean>,
    actionFromSheet: DrawActivity.Action
) {
    when (actionFromSheet) {
        is DrawActivity.Action.ClosePanel -> {
            // ClosePanel is handled here and never forwarded to onAction.
            sheetOpen.value = false
            currentAction.value = DrawActivity.Action.NoOpAction
        }
        is DrawActivity.Action.BackPressed -> {
            // Exit is forwarded but not queued in currentAction.
            sheetOpen.value = false
            onAction(actionFromSheet)
        }
        is DrawActivity.Action.ScreenCapture -> {
            // isDialogShown is set before the action is forwarded, so the buttons and toolbar are
            // already hidden when the capture is handled; the drawing stays.
            model.isLoading.value = true
            model.isDialogShown.value = true
            // The sheet closes together with the capture flags, so it does not appear in what gets
            // captured.
            sheetOpen.value = false
            onAction(actionFromSheet)
        }
        else -> {
            // In this branch every action reaches the caller before any local handling, including
            // OpenSheet and AddText.
            onAction(actionFromSheet)
            // OpenSheet is forwarded only. AddText opens the text dialog instead of being queued.
            // Every other action is queued for handleDrawAction.
            if (actionFromSheet !is DrawActivity.Action.OpenSheet) {
                if (actionFromSheet is DrawActivity.Action.AddText) {
                    // AddText shows the dialog. The text is added only when the dialog is
                    // confirmed with non-empty input.
                    showTextDialog.value = true
                } else {
                    // Queued actions are applied right away by the sheet's afterAction, or on the
                    // drawing view's next update.
                    currentAction.value = actionFromSheet
                }
            }
        }
    }
}
