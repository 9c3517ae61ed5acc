package com.pritevia.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Persists the last day an alert was shown.
 *  Writes via a .tmp file followed by a rename. */
class AlertStore(private val dir: File) {
    private val file get() = File(dir, "alert_last_shown.txt")

    /** The day an alert was last shown, or null. */
    fun lastShownIso(): String? = runCatching { file.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** Record that an alert was shown for [todayIso]; returns whether the write succeeded. */
    fun markShown(todayIso: String): Boolean {
        return runCatching {
            dir.mkdirs()
            val tmp = File(dir, "alert_last_shown.txt.tmp")
            tmp.writeText(todayIso)
            // One atomic rename replaces the old file; a failed rename throws, which yields false.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
            true
        }.getOrDefault(false)
    }
}
