package com.pritevia.app

internal object ApplyRevRuleNotifySecond : () -> Unit {
    /**
     * Notifies the sync listener if one is registered; otherwise does nothing.
     */
    override fun invoke() { SyncManager.onSyncChanged?.invoke() }
}
