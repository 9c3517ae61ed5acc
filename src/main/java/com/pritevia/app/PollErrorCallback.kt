/*
 * Reports the poll outcome "error" to onDone when one is given.
 */
package com.pritevia.app

/** Poll failed. */
internal class PollErrorCallback(
    private val onDone: ((String) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        onDone?.invoke("error")
    }
}
