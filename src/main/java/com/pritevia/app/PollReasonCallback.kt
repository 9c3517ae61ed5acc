/*
 * Hands its stored reason string to onDone, if onDone exists.
 */
package com.pritevia.app

internal class PollReasonCallback(
    private val onDone: ((String) -> Unit)?,
    private val reason: String,
) : () -> Unit {
    override fun invoke() {
        onDone?.invoke(reason)
    }
}
