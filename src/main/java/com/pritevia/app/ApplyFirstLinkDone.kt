/*
 * Completion callback that notifies sync listeners, then reports success as null.
 */
package com.pritevia.app

internal class ApplyFirstLinkDone(private val onResult: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        SyncManager.onSyncChanged?.invoke()
        onResult(null)
    }
}
