/*
 * Gives onResult no account and the error from SyncManager.tokenUnavailableError, read when it
 * runs.
 */
package com.pritevia.app

internal class RefreshTokenUnavailableCallback(
    private val onResult: (AccountInfo?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onResult(null, SyncManager.tokenUnavailableError())
    }
}
