package com.pritevia.app

/** Reports the message of the [CloudException] that stopped the password reset. */
internal class SendPasswordResetFailure(val onResult: (String?) -> Unit, val e: CloudException) : () -> Unit {
    override fun invoke() {
        // Only the exception's message reaches the caller, not the exception.
        onResult(e.message)
    }
}
