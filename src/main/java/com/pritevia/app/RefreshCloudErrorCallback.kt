/*
 * Gives onResult no account and the cloud exception's message as the error.
 */
package com.pritevia.app

internal class RefreshCloudErrorCallback(
    private val onResult: (AccountInfo?, String?) -> Unit,
    private val e: CloudException,
) : () -> Unit {
    override fun invoke() {
        onResult(null, e.message)
    }
}
