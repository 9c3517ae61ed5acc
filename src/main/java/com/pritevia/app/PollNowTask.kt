package com.pritevia.app

/** GET the cloud record and merge it; report the hand-back once handled. */
internal class PollNowTask(
    private val uid: String,
    private val onDone: ((String) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        try {
            val token = SyncManager.validIdToken()
            if (token == null) {
                // Falls back to "sign-in-expired" when no specific token failure was recorded.
                val reason = SyncManager.lastTokenFailure ?: "sign-in-expired"
                SyncManager.recordPoll(reason, null)
                SyncManager.safePost(PollReasonCallback(onDone, reason))
                return
            }
            val rawCloud = FirestoreClient.getCloudState(SyncManager.transport, token, uid)
            if (rawCloud == null) {
                // Empty cloud: before the first link the local state is marked
                // for upload; after it, the local state is pushed again.
                SyncManager.recordPoll("no-cloud-yet", null)
                // Both branches are skipped while pendingCloud is set, so only the callback fires.
                if (SyncManager.pendingCloud == null && !SyncManager.record().firstLinkDone) {
                    // Nothing in the cloud to choose against, so this phone links at once.
                    SyncManager.syncStore.save(SyncManager.record().copy(firstLinkDone = true))
                    SyncManager.noteLocalChange()
                } else if (SyncManager.pendingCloud == null && SyncManager.record().firstLinkDone) {
                    SyncManager.pushNow()
                }
                SyncManager.safePost(PollNoCloudCallback(onDone))
                return
            }
            // Only a readable state is merged; null from stateFromWeb is reported as error.
            val map = CloudMapper.stateFromWeb(rawCloud)
            if (map != null) {
                SyncManager.handleCloudState(map)
                SyncManager.safePost(PollSuccessCallback(onDone))
            } else {
                // An unreadable cloud state counts as an error.
                SyncManager.recordPoll("error", null)
                SyncManager.safePost(PollCloudErrorCallback(onDone))
            }
        } catch (e: Exception) {
            SyncManager.recordPoll("error", null)
            SyncManager.safePost(PollErrorCallback(onDone))
        } finally {
            // Runs on every path, including early returns, so the next poll can start.
            SyncManager.pollInFlight.set(false)
        }
    }
}
