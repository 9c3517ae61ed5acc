package com.pritevia.app

/** Reports a sent password-reset email (no error). */
internal class SendPasswordResetSuccess(val onResult: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        // Null tells the caller the email was sent.
        onResult(null)
    }
}
