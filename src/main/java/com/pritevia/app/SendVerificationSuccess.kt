package com.pritevia.app

/** Reports a sent verification email (no error). */
internal class SendVerificationSuccess(val onResult: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        // Null tells the caller the verification email was sent.
        onResult(null)
    }
}
