/*
 * Holds a drawing sheet's state as Compose observable values and snapshot lists of emojis,
 * crosshairs, texts and images, with methods that add, update, remove or clear items by index.
 * Persistence runs in IO coroutines: saveDrawing passes the drawing bytes and copies of three item
 * lists to PersistenceManager, and restoreDrawing loads a bitmap and a sheet, then writes them
 * back into state on the main thread. Instruction quotas are counters read and raised through
 * PrefsStore. spawnEffect depends on particleEffectView having been assigned, since generated
 * particles are handed to that view.
 */
package com.velvalix.drawanywhere.ViewModel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.velvalix.drawanywhere.Util.PersistenceManager
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.View.ParticleEffectView
import com.velvalix.drawanywhere.activity.LaunchActivity
import com.velvalix.drawanywhere.model.CrosshairItem
import com.velvalix.drawanywhere.model.EffectType
import com.velvalix.drawanywhere.model.EmojiItem
import com.velvalix.drawanywhere.model.ImageItem
import com.velvalix.drawanywhere.model.TextItem
import effects.ParticleGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DrawSheetViewModel : ViewModel() {
    /**
     * Must be assigned before spawnEffect can show anything; while it is null, spawnEffect logs an
     * error and returns without generating particles.
     */
    var particleEffectView: ParticleEffectView? = null

    var canvasWidth: Float = 0f
    var canvasHeight: Float = 0f

    val launchSettings = LaunchActivity.launchSettings()

    // Status flags
    val isLoading = mutableStateOf(false)
    val isDialogShown = mutableStateOf(false)
    /**
     * Milliseconds from System.currentTimeMillis, written by updateTouchTime; lastEditTime is
     * written the same way by updateEditTime.
     */
    val lastTouchTime = mutableStateOf(0L)
    val lastEditTime = mutableStateOf(0L)

    val zoomScale = mutableStateOf(1.0f)
    val offsetX = mutableStateOf(0f)
    val offsetY = mutableStateOf(0f)

    // Data lists
    val emojiItems = mutableStateListOf<EmojiItem>()
    val crosshairItems = mutableStateListOf<CrosshairItem>()
    val textItems = mutableStateListOf<TextItem>()
    val imageItems = mutableStateListOf<ImageItem>()

    val particleGenerator = ParticleGenerator()

    val isReady = mutableStateOf(true)
    val toolbarExpanded = mutableStateOf(true)
    val toolbarX = mutableFloatStateOf(0f)
    val toolbarY = mutableFloatStateOf(0f)
    val pickerVisible = mutableStateOf(false)
    val sheetState = mutableStateOf(false)

    // Set to a new time to save the drawing, or to restore the saved one
    val saveTrigger = mutableStateOf(0L)
    val loadTrigger = mutableStateOf(0L)

    val animationProgressX = mutableFloatStateOf(0f)
    val animationProgressY = mutableFloatStateOf(0f)

    // Bitmap restored from persisted drawing
    val drawnBitmap = mutableStateOf<Bitmap?>(null)

    fun clearEmojis() {
        emojiItems.clear()
    }

    fun clearCrosshairs() {
        crosshairItems.clear()
    }

    fun clearTexts() {
        textItems.clear()
    }

    fun clearImages() {
        imageItems.clear()
    }

    fun removeEmoji(index: Int) {
        // An out-of-range index, such as -1 or the list size, is ignored instead of throwing; the
        // other remove methods follow the same rule.
        if (index in emojiItems.indices) emojiItems.removeAt(index)
    }

    fun removeCrosshair(index: Int) {
        if (index in crosshairItems.indices) crosshairItems.removeAt(index)
    }

    fun removeText(index: Int) {
        if (index in textItems.indices) textItems.removeAt(index)
    }

    fun removeImage(index: Int) {
        if (index in imageItems.indices) imageItems.removeAt(index)
    }

    fun addEmoji(emoji: String, x: Float, y: Float) {
        emojiItems.add(
            EmojiItem(
                emoji = emoji,
                x = x,
                y = y,
            ),
        )
    }

    fun addCrosshair(x: Float, y: Float, size: Float, color: Int) {
        crosshairItems.add(
            CrosshairItem(
                x = x,
                y = y,
                size = size,
                color = color,
            ),
        )
    }

    /**
     * When only text and position are given, the item gets a font size of 48 and black color.
     */
    fun addText(text: String, x: Float, y: Float, fontSize: Float = 48f, textColor: Int = Color.BLACK) {
        textItems.add(
            TextItem(
                text = text,
                x = x,
                y = y,
                fontSize = fontSize,
                color = textColor,
            ),
        )
    }

    fun addImage(uri: Uri, x: Float, y: Float) {
        imageItems.add(
            ImageItem(
                uri = uri,
                x = x,
                y = y,
            ),
        )
    }

    /**
     * The item is replaced with a modified copy rather than mutated in place, so the state list
     * registers a set and observers see the change. An out-of-range index does nothing.
     */
    fun updateImage(index: Int, x: Float, y: Float, scale: Float, rotation: Float) {
        if (index in imageItems.indices) {
            val current = imageItems[index]
            imageItems[index] = current.copy(x = x, y = y, scale = scale, rotation = rotation)
        }
    }

    fun updateTouchTime() {
        lastTouchTime.value = System.currentTimeMillis()
    }

    fun updateEditTime() {
        lastEditTime.value = System.currentTimeMillis()
    }

    fun saveDrawing(context: Context, bytes: ByteArray) {
        // Run persistence in background to avoid blocking UI
        CoroutineScope(Dispatchers.IO).launch {
            // The toList copies are made inside the coroutine, so they capture the lists as they
            // are when it runs on the IO thread, not at the moment of the call.
            PersistenceManager.saveDrawing(
                context = context,
                drawingBytes = bytes,
                emojis = emojiItems.toList(),
                textItems = textItems.toList(),
                imageItems = imageItems.toList(),
            )
        }
    }

    fun restoreDrawing(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            // Either half of the returned pair may be null, and each half is applied independently
            // below.
            val (bitmap, sheet) = PersistenceManager.restoreDrawing(context)

            // The state lists and drawnBitmap are written on the main thread, not the IO thread
            // that did the loading.
            withContext(Dispatchers.Main) {
                // A null bitmap leaves the current drawnBitmap unchanged.
                if (bitmap != null) {
                    drawnBitmap.value = bitmap
                }
                if (sheet != null) {
                    // Each list is cleared before addAll, so restored items replace the current
                    // ones instead of being appended. crosshairItems is left untouched.
                    clearEmojis()
                    emojiItems.addAll(sheet.emojis)
                    clearTexts()
                    textItems.addAll(sheet.textItems)
                    clearImages()
                    imageItems.addAll(sheet.imageItems)
                }
            }
        }
    }

    fun hasRemoteInstructionQuota(context: Context): Boolean {
        val shownCount = PrefsStore.getRemoteInstructionShownCount(context)
        // A stored count of 0, 1 or 2 returns true, so the remote instruction is allowed three
        // times.
        return shownCount < 3
    }

    fun hasLocalInstructionQuota(context: Context): Boolean {
        val shownCount = PrefsStore.getLocalInstructionShownCount(context)
        // Counts 0 and 1 pass, so the local instruction is allowed twice before the quota is used
        // up.
        return shownCount < 2
    }

    fun recordLocalInstructionShown(context: Context) {
        // Each call raises the count that hasLocalInstructionQuota checks.
        PrefsStore.incrementLocalInstructionShownCount(context)
    }

    fun recordRemoteInstructionShown(context: Context) {
        // Each call raises the count that hasRemoteInstructionQuota checks.
        PrefsStore.incrementRemoteInstructionShownCount(context)
    }

    fun spawnEffect(type: EffectType, x: Float, y: Float) {
        Log.d("DrawSheetViewModel", "spawnEffect called: type=$type, pos=($x,$y), view=$particleEffectView")
        if (particleEffectView == null) {
            Log.e("DrawSheetViewModel", "ParticleEffectView is NULL! Cannot spawn particles.")
            return
        }
        // The particle set depends on the effect type and is positioned at (x, y).
        val particles = particleGenerator.generate(type, x, y)
        Log.d("DrawSheetViewModel", "Generated ${particles.size} particles")
        particleEffectView?.addParticles(particles)
        Log.d("DrawSheetViewModel", "Particles added to view")
    }
}
