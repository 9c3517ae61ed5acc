package com.pritevia.app

/** Sends the Firebase password-reset email to [email]. [onResult] runs on the main thread:
 *  null on success, else an error message. Mirrors [SendVerificationTask]. */
internal class SendPasswordResetTask(
    val email: String,
    val onResult: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            FirebaseAuthClient.sendPasswordReset(SyncManager.transport, email)
            SyncManager.postMain(SendPasswordResetSuccess(onResult))
        } catch (e: CloudException) {
            // A CloudException hands its message to the caller.
            SyncManager.postMain(SendPasswordResetFailure(onResult, e))
        } catch (_: Exception) {
            // Any other exception is shown as a connection problem.
            SyncManager.postMain(SendPasswordResetNoConnection(onResult))
        }
    }
}
