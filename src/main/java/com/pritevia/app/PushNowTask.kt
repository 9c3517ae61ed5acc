package com.pritevia.app

import java.time.LocalDate

/**
 * Upload the local state.
 */
internal class PushNowTask(
    private val record: SyncRecord,
    private val uid: String,
) : () -> Unit {
    override fun invoke() {
        try {
            val token = SyncManager.validIdToken()
            if (token == null) {
                // A token failure is only recorded; nothing is uploaded and no callback runs.
                SyncManager.recordPoll(SyncManager.lastTokenFailure ?: "sign-in-expired", null)
                return
            }
            val workers = SyncManager.workerStore.load()
            val projects = SyncManager.projectStore.load()
            // Maps from the passed record snapshot; with no current project the id is "default".
            val mapped = CloudMapper.stateToWeb(
                workers = workers,
                projects = projects,
                currentId = Projects.current(projects)?.id ?: "default",
                shell = record.shell,
                importDates = record.importDates,
                rev = record.rev,
                resetAt = record.resetAt,
                today = LocalDate.now(),
                userPhotoThumb = ProfileData(SyncManager.dir).thumbText(),
            )
            FirestoreClient.putCloudState(SyncManager.transport, token, uid, mapped)
            // The cloud now holds the snapshot's rev; an edit made during the upload keeps its newer
            // rev for its own push.
            SyncManager.syncStore.save(SyncManager.record().copy(lastCloudRev = record.rev))
        } catch (e: Exception) {
            // Any failure leaves lastCloudRev unchanged and records "error" as the poll outcome.
            SyncManager.recordPoll("error", null)
        }
    }
}
