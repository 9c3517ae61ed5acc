package com.pritevia.app

/** Reports any other sign-in failure as a connection problem. */
internal class SignInNoConnection(val onResult: (AccountInfo?, String?) -> Unit) : () -> Unit {
    override fun invoke() {
        // Fixed text with no account; the underlying exception is dropped.
        onResult(null, "No connection — check the internet and try again.")
    }
}
