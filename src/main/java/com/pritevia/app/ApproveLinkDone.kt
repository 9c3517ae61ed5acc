/*
 * Reports approval success with the device label (null if no request) and no error.
 */
package com.pritevia.app

internal class ApproveLinkDone(
    private val onResult: (String?, String?) -> Unit,
    private val req: LinkRequestData?,
) : () -> Unit {
    override fun invoke() = onResult(req?.deviceLabel, null)
}
