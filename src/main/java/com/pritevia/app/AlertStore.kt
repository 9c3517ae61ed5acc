package com.pritevia.app

import java.io.File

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
            // Delete first, since File.renameTo may refuse to overwrite; meanwhile lastShownIso
            // returns null.
            if (file.exists()) file.delete()
            // The rename result is returned; any exception yields false.
            tmp.renameTo(file)
        }.getOrDefault(false)
    }
}
