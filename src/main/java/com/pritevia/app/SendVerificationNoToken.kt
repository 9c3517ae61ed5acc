package com.pritevia.app

/** Reports that no valid ID token was available to send the verification email. */
internal class SendVerificationNoToken(val onResult: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        // Message comes from SyncManager and is evaluated on the main thread.
        onResult(SyncManager.tokenUnavailableError())
    }
}
