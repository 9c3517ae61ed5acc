package com.pritevia.app

// Pass the exact cloud error message through to the caller.
internal class ApproveLinkCloudError(
    private val onResult: (String?, String?) -> Unit,
    private val e: CloudException,
) : () -> Unit {
    /**
     * The label is null, and the message is null if the exception carries none.
     */
    override fun invoke() = onResult(null, e.message)
}
