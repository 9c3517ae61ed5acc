package com.pritevia.app

/** Reports the signed-in account (no error). */
internal class SignInSuccess(val onResult: (AccountInfo?, String?) -> Unit, val info: AccountInfo) : () -> Unit {
    override fun invoke() {
        // No error message means the sign-in succeeded.
        onResult(info, null)
    }
}
