/*
 * Answers onResult with no link data and the no-connection message.
 */
package com.pritevia.app

internal class GetLinkAnsweredCallback(
    private val onResult: (LinkRequestData?, String) -> Unit,
) : () -> Unit {
    override fun invoke() = onResult(
        null,
        "No connection — check the internet and try again.",
    )
}
