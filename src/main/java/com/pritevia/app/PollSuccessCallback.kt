package com.pritevia.app

/** Handled — report the recorded outcome, see PollOutcomeCallback. */
internal class PollSuccessCallback(
    private val onDone: ((String) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        // Behaves exactly like PollOutcomeCallback; a null onDone makes it a no-op.
        onDone?.invoke(SyncManager.record().lastPollOutcome ?: "error")
    }
}
