package com.pritevia.app

/** The attempt failed — reported as no connection. */
internal class GetLinkOfflineCallback(
    private val onResult: (LinkRequestData?, String) -> Unit,
) : () -> Unit {
    /**
     * Null data signals failure; the second argument is user-facing text.
     */
    override fun invoke() = onResult(
        null,
        "No connection — check the internet and try again.",
    )
}
