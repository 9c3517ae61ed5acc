/*
 * Reports the shared token-unavailable error message to a first-link result callback.
 */
package com.pritevia.app

internal class ApplyFirstLinkNoToken(private val onResult: (String?) -> Unit) : () -> Unit {
    override fun invoke() = onResult(SyncManager.tokenUnavailableError())
}
