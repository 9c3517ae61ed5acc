/*
 * Fires SyncManager.onSyncChanged if set; same body as ApplyRevRuleNotifyAdopted.
 */
package com.pritevia.app

internal object ApplyRevRuleNotifyUserThumb : () -> Unit {
    override fun invoke() { SyncManager.onSyncChanged?.invoke() }
}
