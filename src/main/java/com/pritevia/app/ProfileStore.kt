package com.pritevia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import java.io.File

/** Android-обёртка над [ProfileData] (файлы в filesDir) + подготовка фото. */
object ProfileStore {

    private const val LEGACY_PREFS = "doccheck_profile"

    private fun data(ctx: Context) = ProfileData(ctx.filesDir)

    fun name(ctx: Context): String {
        val fromFile = data(ctx).name()
        if (fromFile.isNotEmpty()) return fromFile
        // Миграция: имя, сохранённое старым (SharedPreferences) способом.
        val legacy = ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
            .getString("name", "").orEmpty()
        // Copies the legacy name into the file, so later calls read the file. The prefs entry is
        // kept. If the copy fails, the legacy value is still returned.
        if (legacy.isNotEmpty()) data(ctx).saveName(legacy)   // переносим в файл
        return legacy
    }

    fun saveName(ctx: Context, name: String): Boolean = data(ctx).saveName(name).also { ok ->
        // A saved name, an empty one too, replaces the legacy name for good.
        if (ok) ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE).edit().remove("name").apply()
    }

    fun photoFile(ctx: Context): File = data(ctx).photoFile()

    /** Сохраняет фото локально и готовит компактную текстовую копию. */
    fun savePhotoBytes(ctx: Context, bytes: ByteArray): Boolean {
        val ok = data(ctx).savePhotoBytes(bytes)
        if (ok) {
            // Thumbnail failure does not change the result. A null or thrown thumbnail leaves the
            // previous thumb file in place.
            runCatching { PhotoThumb.makeThumbBytes(bytes) }.getOrNull()
                ?.let { data(ctx).saveThumbText(it) }
        }
        return ok
    }

    /** Сжатая текстовая копия фото. */
    fun thumbText(ctx: Context): String? = data(ctx).thumbText()

    /** Сохраняет миниатюру, полученную из облака. */
    fun saveCloudThumb(ctx: Context, thumb: String?): Boolean = data(ctx).saveThumbText(thumb)

    /** Фото из облака как изображение — если своего нет. */
    fun cloudThumbBitmap(ctx: Context): Bitmap? {
        val text = data(ctx).thumbText() ?: return null
        // A local photo takes precedence over the cloud thumbnail.
        if (data(ctx).hasPhoto()) return null // своё главнее
        return runCatching { PhotoThumb.decodeThumb(text) }.getOrNull()
    }

    fun photoBitmap(ctx: Context): Bitmap? {
        val f = photoFile(ctx)
        // An undecodable file yields null, so the caller falls back to initials.
        return if (f.exists()) runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull() else null
    }

    fun hasPhoto(ctx: Context): Boolean = data(ctx).hasPhoto()

    /**
     * Кружок с инициалами — аватар по умолчанию (когда фото ещё не поставлено).
     */
    fun initialsBitmap(name: String, sizePx: Int = 160): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.color = Ui.GREEN
        // Radius is half the size; the corners stay transparent in ARGB_8888.
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint)

        // Example: "ab cd ef" gives "AC"; a blank name gives "?".
        val initials = name.trim().split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString("") { it.first().uppercase() }
            .ifEmpty { "?" }

        paint.color = Color.WHITE
        paint.textSize = sizePx * 0.38f
        paint.textAlign = Paint.Align.CENTER
        // Ascent is negative, so subtracting half of (descent + ascent) centres the glyphs
        // vertically.
        val y = sizePx / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(initials, sizePx / 2f, y, paint)
        return bmp
    }

    /**
     * Уменьшает фото до maxSide и перекодирует в JPEG-байты (экономит место и
     * убирает EXIF/метаданные, в том числе геолокацию).
     */
    fun downscaleToJpeg(bytes: ByteArray, maxSide: Int = 512): ByteArray? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // The bounds-only pass allocates no pixels. Non-image bytes leave the dimensions at 0 or
        // -1, so the method returns null.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

        var sample = 1
        // The sample doubles until both sides fit. Example: 3000x2000 with maxSide 512 gives
        // sample 8, which is 375x250.
        while (opts.outWidth / sample > maxSide || opts.outHeight / sample > maxSide) sample *= 2
        val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts2) ?: return null

        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    }
}
