/*
 * Wraps ZXing's QR writer and turns its bit matrix into an ARGB Android bitmap with a one-module
 * quiet-zone margin.
 */
package com.velvalix.drawanywhere.remote

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Encodes [content] as a black-on-white QR code bitmap of [size] pixels square, or null when it
 * cannot be encoded.
 */
fun generateQrCode(content: String, size: Int = 512): Bitmap? {
    return try {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        // Pixels are row-major: index i is column i % size and row i / size. For size 512, i =
        // 1025 maps to (1, 2).
        val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        // Any failure, such as empty content, gives null instead of throwing.
        null
    }
}
