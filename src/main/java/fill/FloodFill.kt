/*
 * Breadth-first fill over a pixel copy. A queue of flat indices grows with each neighbour, the
 * seen array stops repeats, and unfilled pixels stay 0, which is transparent.
 */
package fill

import android.content.Context
import android.graphics.Bitmap
import java.util.ArrayDeque

/**
 * Flood fill: returns a bitmap of the same size holding the replacement colour on the area around
 * (x, y) that has the target colour (4-connected), transparent elsewhere.
 */
class FloodFill(private val context: Context) {
    fun fill(bitmap: Bitmap, x: Int, y: Int, target: Int, replacement: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val src = IntArray(w * h)
        bitmap.getPixels(src, 0, w, 0, 0, w, h)
        val out = IntArray(w * h)
        val seen = BooleanArray(w * h)
        val queue = ArrayDeque<Int>()
        // A start point outside the bitmap leaves the queue empty, so the result is fully
        // transparent.
        if (x in 0 until w && y in 0 until h) queue.add(y * w + x)
        while (queue.isNotEmpty()) {
            val i = queue.poll()
            // An index can be queued several times before it is visited. This check drops repeats
            // and non-target pixels. Because src is never written, the loop ends even when target
            // equals replacement.
            if (seen[i] || src[i] != target) continue
            seen[i] = true
            out[i] = replacement
            // Flat index to coordinates: for w = 100, i = 250 gives px = 50 and py = 2.
            val px = i % w
            val py = i / w
            if (px > 0) queue.add(i - 1)
            if (px < w - 1) queue.add(i + 1)
            if (py > 0) queue.add(i - w)
            if (py < h - 1) queue.add(i + w)
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }
}
