package com.pritevia.app

/** Hands the result of the local reset to [onDone] on the main thread. */
internal class ResetWithTombstoneDone(val onDone: (Boolean) -> Unit, val reset: Boolean) : () -> Unit {
    /**
     * Only the local reset result is passed on; the cloud outcome is not.
     */
    override fun invoke() {
        onDone(reset)
    }
}
