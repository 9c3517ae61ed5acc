package com.pritevia.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Reads and writes the project registry to `projects.json` in [dir].
 *
 * Every [save] writes the entire registry: it is serialised to a temp file first,
 * and the temp file is renamed over the old file.
 */
class ProjectStore(private val dir: File) {

    private val file: File get() = File(dir, "projects.json")

    /** Load the registry, or return the seeded default if none has been saved yet. */
    fun load(): ProjectData {
        if (!file.exists()) return Projects.defaultData()
        // A read error or a blank file is treated like a missing file, so load returns the seed
        // instead of throwing.
        val text = runCatching { file.readText() }.getOrNull()?.trim().orEmpty()
        if (text.isEmpty()) return Projects.defaultData()
        val root = Json.obj(text) ?: return Projects.defaultData()

        // Entries with a wrong type or a missing id or name are dropped one at a time, so the rest
        // of the list still loads.
        val projects = (root["projects"] as? List<*>)?.mapNotNull { e ->
            val o = e as? Map<*, *> ?: return@mapNotNull null
            val id = o["id"] as? String ?: return@mapNotNull null
            val name = o["name"] as? String ?: return@mapNotNull null
            Project(id, name)
        }.orEmpty()

        val contractors = (root["contractors"] as? List<*>)?.mapNotNull { e ->
            val o = e as? Map<*, *> ?: return@mapNotNull null
            val id = o["id"] as? String ?: return@mapNotNull null
            val pid = o["projectId"] as? String ?: return@mapNotNull null
            val name = o["name"] as? String ?: return@mapNotNull null
            // A missing or unknown kind makes valueOf throw; runCatching turns that into one
            // skipped contractor rather than a failed load.
            val kind = runCatching {
                ContractorKind.valueOf(o["kind"] as? String ?: "")
            }.getOrNull() ?: return@mapNotNull null
            Contractor(id, pid, name, kind)
        }.orEmpty()

        // An empty project list is unusable — fall back to the seed.
        return if (projects.isEmpty()) Projects.defaultData() else
            ProjectData(projects, contractors, root["currentId"] as? String ?: projects.first().id)
    }

    /** Persist the registry via a temp file that is renamed over the live file. */
    fun save(data: ProjectData) {
        dir.mkdirs()
        val json = buildString {
            append("{\"currentId\":").append(Json.escNull(data.currentId))
            append(",\"projects\":[")
            append(data.projects.joinToString(",") { p ->
                "{\"id\":${Json.esc(p.id)},\"name\":${Json.esc(p.name)}}"
            })
            append("],\"contractors\":[")
            append(data.contractors.joinToString(",") { c ->
                "{\"id\":${Json.esc(c.id)},\"projectId\":${Json.esc(c.projectId)}," +
                    "\"name\":${Json.esc(c.name)},\"kind\":\"${c.kind.name}\"}"
            })
            append("]}")
        }
        // The temp name is fixed, so two saves into the same dir at once would write the same
        // file.
        val tmp = File(dir, "projects.json.tmp")
        tmp.writeText(json)            // write the complete new file first
        // One atomic rename swaps it in: the old file stays until then, and a failed rename throws.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * True only after the first save; load still returns the seed when this is false.
     */
    fun exists(): Boolean = file.exists()
}
