package com.pritevia.app

/** Sends a fresh verification email to the signed-in account. [onResult] runs on the MAIN thread:
 *  null on success, else an error message. */
internal class SendVerificationTask(val onResult: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        try {
            val idToken = SyncManager.validIdToken()
            // Without a token, no request is sent, and the method returns after posting.
            if (idToken == null) { SyncManager.postMain(SendVerificationNoToken(onResult)); return }
            FirebaseAuthClient.sendVerification(SyncManager.transport, idToken)
            SyncManager.postMain(SendVerificationSuccess(onResult))
        } catch (e: CloudException) {
            SyncManager.postMain(SendVerificationFailure(onResult, e))
        } catch (_: Exception) {
            // Any non-CloudException, including one from validIdToken, is reported as a connection
            // problem.
            SyncManager.postMain(SendVerificationNoConnection(onResult))
        }
    }
}
