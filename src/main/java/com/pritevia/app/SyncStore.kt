package com.pritevia.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Persistence for the single cloud-sync account record in `sync.json`. Writes go to a temp file that is then renamed.
 */
class SyncStore(private val dir: File) {
    private val syncFile: File get() = File(dir, "sync.json")

    fun load(): SyncRecord {
        if (!syncFile.exists()) return SyncRecord()
        // A read failure or a blank file yields a default record, the same as a missing file.
        val raw = runCatching { syncFile.readText() }.getOrNull()?.trim().orEmpty()
        if (raw.isEmpty()) return SyncRecord()
        val o = Json.obj(raw) ?: return SyncRecord() // unparseable → empty record
        // Safe casts turn a missing or wrongly typed field into null or its default instead of
        // throwing; any Number is accepted, so 3.0 loads as rev 3.
        return SyncRecord(
            ownerUid = o["ownerUid"] as? String,
            ownerEmail = o["ownerEmail"] as? String,
            displayName = o["displayName"] as? String,
            idToken = o["idToken"] as? String,
            refreshToken = o["refreshToken"] as? String,
            tokenExpiryMs = (o["tokenExpiryMs"] as? Number)?.toLong(),
            rev = (o["rev"] as? Number)?.toLong() ?: 0,
            resetAt = (o["resetAt"] as? Number)?.toLong(),
            firstLinkDone = o["firstLinkDone"] as? Boolean ?: false,
            shell = Json.strMap(o["shell"]),
            importDates = Json.strMap(o["importDates"]).mapValues { it.value as? String },
            lastCloudRev = (o["lastCloudRev"] as? Number)?.toLong() ?: 0,
            lastPollAtMs = (o["lastPollAtMs"] as? Number)?.toLong(),
            lastPollOutcome = o["lastPollOutcome"] as? String,
            lastCloudThumbCount = (o["lastCloudThumbCount"] as? Number)?.toInt() ?: 0,
        )
    }

    /** Save via temp file, then replace the existing file by renaming. */
    fun save(r: SyncRecord) {
        dir.mkdirs()
        // Keys must match those read in load, or the value is dropped on the next load.
        val map = linkedMapOf<String, Any?>(
            "ownerUid" to r.ownerUid, "ownerEmail" to r.ownerEmail, "displayName" to r.displayName, "idToken" to r.idToken,
            "refreshToken" to r.refreshToken, "tokenExpiryMs" to r.tokenExpiryMs, "rev" to r.rev, "resetAt" to r.resetAt,
            "firstLinkDone" to r.firstLinkDone, "shell" to r.shell, "importDates" to r.importDates,
            "lastCloudRev" to r.lastCloudRev, "lastPollAtMs" to r.lastPollAtMs, "lastPollOutcome" to r.lastPollOutcome,
            "lastCloudThumbCount" to r.lastCloudThumbCount,
        )
        val tmp = File(dir, "sync.json.tmp")
        tmp.writeText(Json.write(map))
        // One atomic rename replaces the old file: sync.json never goes missing, and a failed
        // rename throws and leaves it as it was.
        Files.move(tmp.toPath(), syncFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
    }

    fun exists(): Boolean = syncFile.exists()
}
