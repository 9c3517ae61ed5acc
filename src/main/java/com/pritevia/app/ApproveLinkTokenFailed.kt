package com.pritevia.app

// On token failure, report it to the caller instead of swallowing it.
internal class ApproveLinkTokenFailed(private val onResult: (String?, String?) -> Unit) : () -> Unit {
    /**
     * The null label marks failure, and the error text comes from tokenUnavailableError.
     */
    override fun invoke() = onResult(null, SyncManager.tokenUnavailableError())
}
