package com.pritevia.app

import java.io.File

/**
 * Deletes a worker: removes their saved documents folder, then drops them from the roster.
 */
object DeleteWorker {
    /** Returns the roster without [serial]. The folder is deleted first and its result IGNORED - a
     *  missing folder (an undocumented worker) is exactly as valid a delete as a documented one. */
    fun delete(workers: List<Worker>, baseDir: File, serial: Int): List<Worker> {
        File(File(baseDir, "docs"), serial.toString()).deleteRecursively()
        // Drops every worker with this serial, not only the first; an unknown serial returns the
        // roster unchanged.
        return workers.filter { it.serial != serial }
    }
}
