package com.pritevia.app

// Surface a token failure as an error rather than as "not recognised".
internal class GetLinkRequestTokenFailed(private val onResult: (LinkRequestData?, String?) -> Unit) : () -> Unit {
    /**
     * Null request plus error text, kept distinct from the not-recognised case.
     */
    override fun invoke() = onResult(null, SyncManager.tokenUnavailableError())
}
