package com.pritevia.app

/** Reports any other failure of the password reset as a connection problem. */
internal class SendPasswordResetNoConnection(val onResult: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        // Fixed text; the underlying exception is not passed on.
        onResult("No connection — check the internet and try again.")
    }
}
