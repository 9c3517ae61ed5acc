/*
 * Runs ResetData.reset on SyncManager.dir when invoked and passes its result to onDone.
 */
package com.pritevia.app

internal class ResetResultCallback(
    private val onDone: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDone(ResetData.reset(SyncManager.dir))
    }
}
