package com.pritevia.app

/** Poll failed (unreadable cloud state). */
internal class PollCloudErrorCallback(
    private val onDone: ((String) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        // Reports the same plain "error" as PollErrorCallback; callers cannot tell them apart.
        onDone?.invoke("error")
    }
}
