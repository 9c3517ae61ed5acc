/*
 * Hands onDone the reset result fixed when this was built.
 */
package com.pritevia.app

internal class ResetDoneCallback(
    private val onDone: (Boolean) -> Unit,
    private val ok: Boolean,
) : () -> Unit {
    override fun invoke() {
        onDone(ok)
    }
}
