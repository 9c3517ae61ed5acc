package com.pritevia.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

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
        // One atomic rename replaces the old file, so a name file exists at every moment; a failed
        // rename throws and reports false.
        Files.move(tmp.toPath(), nameFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
        true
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
            Files.move(tmp.toPath(), thumbFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
            true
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
            Files.move(tmp.toPath(), jpgFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
            // Success also requires the final length to match, so a short write reports false.
            jpgFile.exists() && jpgFile.length() == bytes.size.toLong()
        }.getOrDefault(false)
    }

    fun photoFile(): File = jpgFile
}
