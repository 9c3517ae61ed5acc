package com.pritevia.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Persists the user's chosen scheme id in a single small file. */
class ThemeStore(private val dir: File) {
    private val file get() = File(dir, "theme.txt")

    /** The stored scheme id, or the default when nothing is set / it no longer exists. */
    fun loadId(): String {
        // A missing or unreadable file gives an empty id, which falls back to the default.
        val id = runCatching { file.readText() }.getOrNull()?.trim().orEmpty()
        return if (Themes.ALL.any { it.id == id }) id else Themes.DEFAULT_ID
    }

    /** The stored palette. */
    fun palette(): ThemePalette = Themes.byId(loadId())

    fun saveId(id: String): Boolean {
        val clean = if (Themes.ALL.any { it.id == id }) id else Themes.DEFAULT_ID
        // Any exception or a failed rename returns false. Unknown ids are stored as the default.
        return runCatching {
            dir.mkdirs()
            val tmp = File(dir, "theme.txt.tmp")
            tmp.writeText(clean)
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
            true
        }.getOrDefault(false)
    }
}
