package com.pritevia.app

/** Tells the listener that a first link is needed. */
internal object FirstLinkNeededCallback : () -> Unit {
    override fun invoke() {
        // Does nothing when no listener is set, since onFirstLinkNeeded is nullable.
        SyncManager.onFirstLinkNeeded?.invoke()
    }
}
