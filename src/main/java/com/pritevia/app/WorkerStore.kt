package com.pritevia.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Loads/saves the worker list as one JSON file. Hand-rolled JSON (no library). */
class WorkerStore(private val dir: File) {
    private val file: File get() = File(dir, "workers.json")

    fun load(): MutableList<Worker> {
        if (!file.exists()) return mutableListOf()
        // A corrupted or partially-written file must degrade to an empty list, not crash the
        // app on start.
        val text = runCatching { file.readText() }.getOrNull()?.trim().orEmpty()
        // Anything not wrapped in brackets is treated as no data rather than parsed.
        if (text.isEmpty() || text == "[]" || !(text.startsWith("[") && text.endsWith("]"))) return mutableListOf()
        val inner = text.substring(1, text.length - 1)
        val out = mutableListOf<Worker>()
        var depth = 0; var start = -1; var inStr = false; var escape = false
        for (i in inner.indices) {
            val c = inner[i]
            // Braces inside strings, including after an escaped quote, are ignored, so a name
            // containing "}" cannot split an object.
            if (inStr) { if (escape) escape = false else if (c == '\\') escape = true else if (c == '"') inStr = false; continue }
            when (c) {
                '"' -> inStr = true
                '{' -> { if (depth == 0) start = i; depth++ }
                '}' -> { depth--; if (depth == 0 && start >= 0) { Worker.fromJson(inner.substring(start, i + 1))?.let { out.add(it) }; start = -1 } }
            }
        }
        return out
    }

    fun save(workers: List<Worker>) {
        dir.mkdirs()
        val tmp = File(dir, "workers.json.tmp")
        // Writing to the temp file first means a failed write leaves the existing workers.json
        // untouched.
        tmp.writeText("[" + workers.joinToString(",") { it.toJson() } + "]")
        // One atomic rename replaces the old file: workers.json never goes missing, and a failed
        // rename throws and leaves it as it was.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
    }

    fun exists(): Boolean = file.exists()
}
