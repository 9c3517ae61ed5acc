/*
 * Passes a fetched link request to the callback, adding a not-recognised error only when it is
 * null.
 */
package com.pritevia.app

internal class GetLinkRequestResult(
    private val onResult: (LinkRequestData?, String?) -> Unit,
    private val req: LinkRequestData?,
) : () -> Unit {
    override fun invoke() = onResult(req, if (req == null) "That link is not recognised \u2014 it may have expired." else null)
}
