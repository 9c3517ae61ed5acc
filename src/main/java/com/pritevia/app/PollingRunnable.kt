package com.pritevia.app

/** Polls once and reschedules itself every 15 s while polling is on. */
class PollingRunnable : Runnable {
    override fun run() {
        // Checked first, so turning polling off ends the chain at the next run.
        if (!SyncManager.polling) { return }
        SyncManager.pollNow()
        SyncManager.mainHandler.postDelayed(this, SyncManager.POLL_MS)
    }
}
