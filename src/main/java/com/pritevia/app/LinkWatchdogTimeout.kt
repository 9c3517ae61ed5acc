package com.pritevia.app

/** Calls [onTimeout] when the link watchdog fires. */
internal class LinkWatchdogTimeout(private val onTimeout: () -> Unit) : () -> Unit {
    override fun invoke() {
        // No thread switch here; runs wherever the watchdog posts it.
        onTimeout()
    }
}
