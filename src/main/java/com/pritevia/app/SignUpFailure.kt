package com.pritevia.app

/** Reports the message of the [CloudException] that stopped the signup. */
internal class SignUpFailure(val onResult: (AccountInfo?, String?) -> Unit, val e: CloudException) : () -> Unit {
    override fun invoke() {
        // The caller gets no account, only the exception's message.
        onResult(null, e.message)
    }
}
