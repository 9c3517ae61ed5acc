package com.pritevia.app

import java.io.File

/**
 * Full local reset of the worker data. Deletes `workers.json`, its temp file and the
 * `docs` folder; `projects.json` is not touched.
 *
 * Pure File logic, no Android dependencies.
 */
object ResetData {

    /**
     * Delete all worker files and document folders under [dir] (`projects.json` is left
     * intact). Safe to call when nothing exists. Returns true if the worker
     * set is fully cleared afterward.
     */
    fun reset(dir: File): Boolean {
        // Document folders.
        File(dir, "docs").deleteRecursively()
        // A stray temp from an interrupted worker write, if any.
        File(dir, "workers.json.tmp").takeIf { it.exists() }?.delete()
        val workers = File(dir, "workers.json")
        // A failed delete returns false before docs is checked.
        if (workers.exists() && !workers.delete()) return false
        // Rechecks both, since deleteRecursively can leave docs partly in place.
        return !workers.exists() && !File(dir, "docs").exists()
    }

    /** True when there is any worker data on device (workers.json or docs). */
    fun hasWorkerData(dir: File): Boolean =
        File(dir, "workers.json").exists() || File(dir, "docs").exists()
}
