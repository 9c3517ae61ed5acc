/*
 * Gives onResult no account and a fixed no-connection message instead.
 */
package com.pritevia.app

internal class RefreshOfflineCallback(
    private val onResult: (AccountInfo?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onResult(null, "No connection — check the internet and try again.")
    }
}
