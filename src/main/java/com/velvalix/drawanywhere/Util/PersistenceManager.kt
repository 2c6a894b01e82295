package com.velvalix.drawanywhere.Util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.net.Uri
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.reflect.TypeToken
import com.velvalix.drawanywhere.model.DrawingMetadata
import com.velvalix.drawanywhere.model.EmojiItem
import com.velvalix.drawanywhere.model.ImageItem
import com.velvalix.drawanywhere.model.TextItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PersistenceManager {
    // Uri is abstract, so Gson keeps it as its text form
    private val gson = GsonBuilder().registerTypeHierarchyAdapter(Uri::class.java, object : TypeAdapter<Uri>() {
        override fun write(out: JsonWriter, value: Uri) { out.value(value.toString()) }
        override fun read(reader: JsonReader): Uri = Uri.parse(reader.nextString())
    }.nullSafe()).create()

    /**
     * Saves the current drawing state to the cache directory.
     * Params:
     * - context: Context used to locate the cache directory
     * - drawingBytes: encoded image bytes of the canvas, skipped if null or empty
     * - emojis, textItems, imageItems: stored together as DrawingMetadata JSON
     *
     * @return Boolean true if successful, false otherwise.
     */
    suspend fun saveDrawing(
        context: Context,
        drawingBytes: ByteArray?,
        emojis: List<EmojiItem>,
        textItems: List<TextItem>,
        imageItems: List<ImageItem>
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // Null or empty bytes skip the image write and remove any earlier image file, so a
            // later restore cannot pair an older image with newer metadata.
            val bitmapFile = File(context.cacheDir, "persistence_drawing.png")
            if (drawingBytes != null && drawingBytes.isNotEmpty()) {
                bitmapFile.writeBytes(drawingBytes)
                Log.d("PersistenceManager", "Bitmap saved: ${bitmapFile.length()} bytes")
            } else {
                bitmapFile.delete()
                Log.w("PersistenceManager", "Bitmap is empty, skipping image save")
            }

            // The metadata is written even when the image was skipped. Any exception returns
            // false, but an image file already written stays on disk.
            val metadata = DrawingMetadata(emojis, textItems, imageItems)
            val metadataJson = gson.toJson(metadata)

            val metadataFile = File(context.cacheDir, "persistence_metadata.json")
            metadataFile.writeText(metadataJson)
            Log.d("PersistenceManager", "Metadata saved: $metadataJson")

            return@withContext true
        } catch (e: Exception) {
            Log.e("PersistenceManager", "Error saving drawing", e)
            false
        }
    }

    /**
     * Restores drawing state.
     * Whatever was loaded before an error is still returned.
     * @return Pair of (Bitmap?, DrawingMetadata?)
     */
    suspend fun restoreDrawing(context: Context): Pair<Bitmap?, DrawingMetadata?> = withContext(Dispatchers.IO) {
        var bitmap: Bitmap? = null
        var metadata: DrawingMetadata? = null
        // Both files are optional. A missing file leaves its half of the pair null, and an error
        // partway through still returns whatever loaded before it.
        try {
            val bitmapFile = File(context.cacheDir, "persistence_drawing.png")
            if (bitmapFile.exists()) {
                // decodeFile returns null for a file it cannot decode, so the bitmap can be null
                // even when the file exists.
                bitmap = BitmapFactory.decodeFile(bitmapFile.absolutePath)
                Log.d("PersistenceManager", "Bitmap loaded: ${bitmap?.width}x${bitmap?.height}")
            }

            val metadataFile = File(context.cacheDir, "persistence_metadata.json")
            if (metadataFile.exists()) {
                val json = metadataFile.readText()
                val type = object : TypeToken<DrawingMetadata>() {}.type
                metadata = gson.fromJson(json, type)
                Log.d("PersistenceManager", "Metadata loaded: $json")
            }
        } catch (e: Exception) {
            Log.e("PersistenceManager", "Error restoring drawing", e)
        }
        Pair(bitmap, metadata)
    }
}
