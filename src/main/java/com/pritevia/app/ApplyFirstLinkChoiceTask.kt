package com.pritevia.app

import java.io.File

/**
 * Applies the user's first-link choice between phone and cloud data. onResult gets null on success
 * or an error message.
 */
internal class ApplyFirstLinkChoiceTask(
    private val choice: CloudMapper.FirstLinkChoice,
    private val cloud: CloudMapper.CloudState,
    private val onResult: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            val tok = SyncManager.validIdToken()
            val uid = SyncManager.record().ownerUid
            // Without a token or owner uid nothing is written, and the caller receives the token
            // error.
            if (tok == null || uid == null) { SyncManager.postMain(ApplyFirstLinkNoToken(onResult)); return }
            val phoneWorkers = SyncManager.workerStore.load()
            val data = SyncManager.projectStore.load()
            when (choice) {
                CloudMapper.FirstLinkChoice.CLOUD -> {
                    // Adopt the cloud's data verbatim (a deliberate overwrite), using the same applyRemote
                    // mapping as cross-device pulls, and take the cloud's rev.
                    val result = SyncEngine.applyRemote(phoneWorkers, data, SyncManager.record().rev, SyncManager.record().resetAt, cloud)
                    // Any serial that existed on this phone but is no longer in the cloud is gone, so
                    // delete its docs dir here; workerStore.save below does not do that.
                    val keptSerials = result.workers.map { it.serial }.toSet()
                    for (w in phoneWorkers) {
                        if (!keptSerials.contains(w.serial)) File(File(SyncManager.dir, "docs"), w.serial.toString()).deleteRecursively()
                    }
                    SyncManager.workerStore.save(result.workers); SyncManager.projectStore.save(result.projects)
                    // This runs after the per-serial deletes, so wipeDocs clears every serial's
                    // docs.
                    if (result.wipeDocs) File(SyncManager.dir, "docs").deleteRecursively()
                    SyncManager.syncStore.save(
                        SyncManager.record().copy(
                            rev = result.rev, resetAt = result.resetAt, firstLinkDone = true,
                            shell = cloud.shell,
                            // Record what the cloud holds: each project's import date and the cloud's rev.
                            importDates = cloud.projects.associate { p -> p.name to p.importDate },
                            lastCloudRev = cloud.rev,
                        )
                    )
                    // Bring down the adopted photo's thumb now.
                    SyncManager.adoptUserPhotoThumb(cloud)
                }
                CloudMapper.FirstLinkChoice.PHONE -> {
                    // Phone overwrites the cloud, but cloud-only extra fields are overlaid onto the
                    // phone's workers so they survive.
                    val accepted = cloud.projects.flatMap { it.workers }
                    SyncManager.workerStore.save(CloudMapper.overlayWebExtra(phoneWorkers, accepted))
                    // Overwriting the cloud: take rev+1 so this phone's saves win.
                    SyncManager.syncStore.save(SyncManager.record().copy(rev = cloud.rev + 1, firstLinkDone = true))
                    SyncManager.adoptUserPhotoThumb(cloud)
                    // The push runs after the bumped rev is saved, so it carries that rev. For
                    // example, cloud rev 7 leads to a phone rev of 8.
                    SyncManager.pushNow()
                }
                CloudMapper.FirstLinkChoice.MERGE -> {
                    // Merge also takes cloud rev + 1 and then pushes, the same as the PHONE
                    // choice.
                    val merged = CloudMapper.mergeFirstLink(phoneWorkers, cloud.projects.flatMap { it.workers }, choice)
                    SyncManager.workerStore.save(merged)
                    SyncManager.syncStore.save(SyncManager.record().copy(rev = cloud.rev + 1, firstLinkDone = true))
                    SyncManager.adoptUserPhotoThumb(cloud)
                    SyncManager.pushNow()
                }
            }
            // The pending cloud state and diff are cleared only when no step above threw. After a
            // failure they stay for a retry.
            SyncManager.pendingCloud = null; SyncManager.pendingDiff = null
            SyncManager.safePost(ApplyFirstLinkDone(onResult))
        } catch (e: Exception) { SyncManager.postMain(ApplyFirstLinkOffline(onResult)) }
    }
}
