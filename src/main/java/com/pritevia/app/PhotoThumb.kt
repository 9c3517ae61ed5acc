package com.pritevia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Small base64 JPEG thumbnail of a photo, stored inline in the record.
 * Decode failure / missing base64 ⇒ [decodeThumb] returns null.
 */
object PhotoThumb {

    /** Longest-edge cap for the stored thumbnail, px. */
    private const val THUMB_PX = 96

    /** Hard cap on the base64 length of a stored thumbnail. */
    const val MAX_B64_LEN = 8_192

    /** Build the b64 thumbnail for a saved photo file; null if unreadable/failed. */
    fun makeThumb(file: File): String? {
        if (!file.exists()) return null
        // Read errors give null rather than throwing.
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        return makeThumbBytes(bytes)
    }

    /** Build the capped b64 thumbnail directly from image bytes
     *  ([makeThumb] just reads then delegates). null when unreadable/failed. */
    fun makeThumbBytes(bytes: ByteArray): String? {
        val src = decodeSampled(bytes, THUMB_PX) ?: return null
        // Fall back to a smaller, lower-quality encode when the first exceeds the cap.
        val out = encodeCapped(src, THUMB_PX, 65) ?: encodeCapped(src, 64, 55)
        // encodeCapped never recycles its input, so src is recycled here exactly once.
        src.recycle()
        return out
    }

    /** Encode [bmp] scaled to [maxPx] at [quality], or null when the result exceeds
     *  [MAX_B64_LEN] or compression fails. */
    private fun encodeCapped(bmp: Bitmap, maxPx: Int, quality: Int): String? {
        val scaled = scaleTo(bmp, maxPx) ?: return null
        val baos = ByteArrayOutputStream()
        val ok = scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        // Only the scaled copy is recycled; without scaling, scaled is the caller's bitmap.
        if (scaled !== bmp) scaled.recycle()
        if (!ok) return null
        val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        // Base64 grows bytes by 4/3, so the cap allows about 6,144 JPEG bytes.
        return if (b64.length <= MAX_B64_LEN) b64 else null
    }

    private fun scaleTo(bmp: Bitmap, maxPx: Int): Bitmap? {
        val w = bmp.width
        val h = bmp.height
        val longest = maxOf(w, h)
        if (longest <= maxPx) return bmp
        // Integer math rounds down. Example: 400x300 at 96 gives 96x72; a very thin edge can reach
        // 0, hence coerceAtLeast(1).
        val nw = (w * maxPx / longest)
        val nh = (h * maxPx / longest)
        return runCatching { Bitmap.createScaledBitmap(bmp, nw.coerceAtLeast(1), nh.coerceAtLeast(1), true) }.getOrNull()
    }

    /** Decode [bytes], halving the resolution until the longest edge is at most
     *  twice [sizePx]; null when the bytes aren't a decodable image. */
    fun decodeSampled(bytes: ByteArray, sizePx: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        // Powers of two. Example: 1000 px with sizePx 96 stops at sample 8 (125 ≤ 192).
        while (maxOf(opts.outWidth, opts.outHeight) / sample > sizePx * 2) sample *= 2
        val real = BitmapFactory.Options().apply { inSampleSize = sample }
        return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real) }.getOrNull()
    }

    /** The stored b64 thumbnail decoded to a small bitmap, or null if absent /
     *  undecodable. */
    fun decodeThumb(b64: String?): Bitmap? {
        if (b64.isNullOrBlank()) return null
        // Malformed base64 throws IllegalArgumentException, which becomes null here.
        val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return null
        return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
    }
}
