package com.pritevia.app

import java.time.LocalDate

/** Best-effort cloud wipe, then the offline tombstone and the local reset. It does not re-pull or
 *  merge and does not clear the tombstone. [onDone] runs on the main thread with whether the
 *  *local* reset succeeded. */
internal class ResetWithTombstoneTask(
    private val record: SyncRecord,
    private val tombRev: Long,
    private val now: Long,
    private val onDone: (Boolean) -> Unit,
) : () -> Unit {
    /**
     * The cloud wipe only runs with a valid ID token. The tombstone save and local reset below
     * always run, even when the cloud write throws.
     */
    override fun invoke() {
        try {
            SyncManager.validIdToken()?.let { idToken ->
                val local = SyncManager.projectStore.load()
                // With no current project, the cloud document is keyed to "default".
                val pid = Projects.current(local)?.id ?: "default"
                val doc = CloudMapper.stateToWeb(
                    emptyList(), local, pid,
                    record.shell, record.importDates, tombRev, now, LocalDate.now(),
                )
                FirestoreClient.putCloudState(SyncManager.transport, idToken, record.ownerUid!!, doc)
            }
        } catch (_: Exception) {
            // Best-effort: fall through to the offline tombstone below.
        }
        // Reads the record fresh and saves the tombstone before the local reset, so it persists
        // even if the reset returns false.
        SyncManager.syncStore.save(SyncManager.record().copy(rev = tombRev, resetAt = now))
        val reset = ResetData.reset(SyncManager.dir)
        SyncManager.postMain(ResetWithTombstoneDone(onDone, reset))
    }
}
