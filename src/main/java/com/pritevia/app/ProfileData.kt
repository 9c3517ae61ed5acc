package com.pritevia.app

import java.io.File

/**
 * Локальные данные профиля в заданной папке: ФИО + фото (отдельные файлы).
 * Не зависит от Android.
 */
class ProfileData(private val dir: File) {

    private val nameFile get() = File(dir, "profile_name.txt")
    private val jpgFile get() = File(dir, "profile.jpg")
    private val thumbFile get() = File(dir, "profile_thumb.txt")

    /**
     * A missing or unreadable file yields "" rather than null.
     */
    fun name(): String = runCatching { nameFile.readText() }.getOrNull()?.trim().orEmpty()

    /** Атомарно: временный файл + переименование. */
    fun saveName(name: String): Boolean = runCatching {
        dir.mkdirs()
        val tmp = File(dir, "profile_name.txt.tmp")
        tmp.writeText(name.trim())
        // The old file is deleted first because File.renameTo onto an existing target is
        // platform-dependent. Between delete and rename no name file exists.
        if (nameFile.exists()) nameFile.delete()
        tmp.renameTo(nameFile)
    }.getOrDefault(false)

    fun hasPhoto(): Boolean = jpgFile.exists() && jpgFile.length() > 0

    fun photoBytes(): ByteArray? = if (hasPhoto()) runCatching { jpgFile.readBytes() }.getOrNull() else null

    /** Сжатая текстовая копия фото. */
    fun thumbText(): String? = runCatching { thumbFile.readText().trim() }.getOrNull()
        ?.takeIf { it.isNotEmpty() }

    fun saveThumbText(thumb: String?): Boolean = runCatching {
        dir.mkdirs()
        // Null or empty means removal, which reports true even if no file existed.
        if (thumb.isNullOrEmpty()) {
            if (thumbFile.exists()) thumbFile.delete()
            true
        } else {
            val tmp = File(dir, "profile_thumb.txt.tmp")
            tmp.writeText(thumb.trim())
            if (thumbFile.exists()) thumbFile.delete()
            tmp.renameTo(thumbFile)
        }
    }.getOrDefault(false)

    /** Сохраняет байты фото (уже подготовленные). Атомарно. */
    fun savePhotoBytes(bytes: ByteArray): Boolean {
        // Empty input is rejected before the existing photo is touched.
        if (bytes.isEmpty()) return false
        return runCatching {
            dir.mkdirs()
            val tmp = File(dir, "profile.jpg.tmp")
            tmp.writeBytes(bytes)
            if (jpgFile.exists()) jpgFile.delete()
            // Success also requires the final length to match, so a short write reports false.
            tmp.renameTo(jpgFile) && jpgFile.exists() && jpgFile.length() == bytes.size.toLong()
        }.getOrDefault(false)
    }

    fun photoFile(): File = jpgFile
}
