package com.pritevia.app

/** Reports the poll outcome stored in the sync record. */
internal class PollOutcomeCallback(
    private val onDone: ((String) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        // Reads the record at invoke time, so it reports the latest outcome.
        onDone?.invoke(SyncManager.record().lastPollOutcome ?: "error")
    }
}
