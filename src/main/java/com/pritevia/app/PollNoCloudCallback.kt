package com.pritevia.app

/** Nothing in the cloud yet. */
internal class PollNoCloudCallback(
    private val onDone: ((String) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        // Matches the reason PollNowTask records via recordPoll for an empty cloud.
        onDone?.invoke("no-cloud-yet")
    }
}
