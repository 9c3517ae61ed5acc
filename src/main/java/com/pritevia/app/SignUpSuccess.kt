package com.pritevia.app

/** Reports the newly created account (no error). */
internal class SignUpSuccess(val onResult: (AccountInfo?, String?) -> Unit, val info: AccountInfo) : () -> Unit {
    override fun invoke() {
        // No error message means the signup succeeded.
        onResult(info, null)
    }
}
