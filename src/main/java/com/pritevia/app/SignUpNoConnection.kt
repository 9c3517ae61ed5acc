package com.pritevia.app

/** Reports any other signup failure as a connection problem. */
internal class SignUpNoConnection(val onResult: (AccountInfo?, String?) -> Unit) : () -> Unit {
    override fun invoke() {
        // Fixed text with no account; the underlying exception is dropped.
        onResult(null, "No connection — check the internet and try again.")
    }
}
