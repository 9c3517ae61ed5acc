/*
 * Stores worker document attachments under baseDir/docs/<serial>/<folder> and accepts only JPEG,
 * PNG or PDF content, judged by the leading bytes. attachFile and attachBytes both check the size,
 * sniff the type, create the folder and write under a name from targetName. Each returns an
 * Attachment for the stored file, or null when a check fails. fileFor and remove find a stored
 * file again from the same serial and folder plus the attachment's fileName.
 */
package com.pritevia.app

import java.io.File
import java.io.FileInputStream

object DocFiles {
    /**
     * The 25 MiB limit applies to both file and byte-array input, and a file of exactly this size
     * is still accepted.
     */
    const val MAX_BYTES = 25L * 1024 * 1024
    const val IMAGE_JPEG = "image/jpeg"
    const val IMAGE_PNG = "image/png"
    const val PDF = "application/pdf"

    // Decide what a file is from its leading bytes, never from its name.
    fun sniffKind(bytes: ByteArray): String? = sniffKind(bytes, bytes.size)

    // Looks only at the first `length` bytes of head.
    fun sniffKind(head: ByteArray, length: Int): String? {
        // Reads a byte as 0 to 255 so it compares with the hex constants, while the length guard
        // on each branch keeps indexes inside the bytes actually read.
        fun at(i: Int) = head[i].toInt() and 0xFF
        return when {
            length >= 3 && at(0) == 0xFF && at(1) == 0xD8 && at(2) == 0xFF -> IMAGE_JPEG
            length >= 8 && at(0) == 0x89 && at(1) == 0x50 && at(2) == 0x4E &&
                at(3) == 0x47 && at(4) == 0x0D && at(5) == 0x0A && at(6) == 0x1A && at(7) == 0x0A -> IMAGE_PNG
            length >= 5 && at(0) == 0x25 && at(1) == 0x50 && at(2) == 0x44 && at(3) == 0x46 && at(4) == 0x2D -> PDF
            else -> null
        }
    }

    // The display name becomes part of a path, so strip anything that could climb or surprise.
    fun sanitize(name: String): String {
        // Keeps only the part after the last slash of either kind, so "C:\scans\my iqama.jpg"
        // becomes "my iqama.jpg" and then "my_iqama.jpg".
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        val cleaned = base.map { if (it.isLetterOrDigit() || it in ".-_") it else '_' }.joinToString("")
        return cleaned.take(60).ifEmpty { "document" }
    }

    fun dirFor(baseDir: File, serial: Int, folder: String): File =
        File(File(File(baseDir, "docs"), serial.toString()), folder)

    fun fileFor(baseDir: File, serial: Int, folder: String, att: Attachment): File =
        File(dirFor(baseDir, serial, folder), att.fileName)

    private fun targetName(displayName: String, mime: String): String {
        val ext = when (mime) {
            IMAGE_JPEG -> "jpg"
            IMAGE_PNG -> "png"
            else -> "pdf"
        }
        // The extension comes from the sniffed type, not the name: "scan.final.PNG" holding JPEG
        // bytes becomes "<millis>_scan.final.jpg".
        val stem = sanitize(displayName).let { if (it.contains('.')) it.substringBeforeLast('.') else it }
        return "${System.currentTimeMillis()}_$stem.$ext"
    }

    // Moves the source into the document folder, falling back to copy-and-delete when rename fails.
    fun attachFile(baseDir: File, serial: Int, folder: String, displayName: String, source: File): Attachment? {
        if (!source.exists() || source.length() == 0L || source.length() > MAX_BYTES) return null
        val head = ByteArray(8)
        // Reads at most 8 bytes, and passing the real count stops a short file from matching on
        // unread zero bytes.
        val read = FileInputStream(source).use { it.read(head) }
        val mime = sniffKind(head, read) ?: return null
        val dir = dirFor(baseDir, serial, folder).apply { mkdirs() }
        val dest = File(dir, targetName(displayName, mime))
        val moved = source.renameTo(dest) ||
            runCatching { source.copyTo(dest, overwrite = true); source.delete(); true }.getOrDefault(false)
        return if (moved && dest.exists()) Attachment(dest.name, displayName, mime, dest.length()) else null
    }

    fun attachBytes(baseDir: File, serial: Int, folder: String, displayName: String, bytes: ByteArray): Attachment? {
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) return null
        val mime = sniffKind(bytes) ?: return null
        val dir = dirFor(baseDir, serial, folder).apply { mkdirs() }
        val dest = File(dir, targetName(displayName, mime))
        dest.writeBytes(bytes)
        return Attachment(dest.name, displayName, mime, dest.length())
    }

    fun remove(baseDir: File, serial: Int, folder: String, att: Attachment): Boolean =
        fileFor(baseDir, serial, folder, att).delete()
}
