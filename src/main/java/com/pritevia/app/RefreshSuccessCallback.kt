/*
 * Gives onResult the looked-up account with a null error string.
 */
package com.pritevia.app

internal class RefreshSuccessCallback(
    private val onResult: (AccountInfo?, String?) -> Unit,
    private val info: AccountInfo,
) : () -> Unit {
    override fun invoke() {
        onResult(info, null)
    }
}
