/*
 * Fires SyncManager.onSyncChanged when a listener is registered; otherwise does nothing.
 */
package com.pritevia.app

internal object AdoptMissingThumbsNotify : () -> Unit { override fun invoke() { SyncManager.onSyncChanged?.invoke() } }
