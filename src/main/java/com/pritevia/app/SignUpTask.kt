package com.pritevia.app

/** Create a Firebase account (signup), resolve its display name (accounts.lookup), and persist the
 *  session — same as signing in. [onResult] runs on the MAIN thread with the account (or null) and
 *  an error message (or null on success). */
internal class SignUpTask(
    val email: String,
    val password: String,
    val name: String,
    val onResult: (AccountInfo?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            val s = FirebaseAuthClient.signUp(SyncManager.transport, email, password, name)
            // If lookup throws after signup, nothing is saved locally and the failure is reported.
            val who = FirebaseAuthClient.lookup(SyncManager.transport, s.idToken)
            val r = SyncManager.record()
            // Same fields as sign-in; copy keeps the rest of the record. The session is saved
            // before success is posted.
            SyncManager.syncStore.save(r.copy(
                ownerUid = s.localId, ownerEmail = s.email, displayName = who.displayName,
                idToken = s.idToken, refreshToken = s.refreshToken, tokenExpiryMs = s.expiryMs,
            ))
            SyncManager.postMain(SignUpSuccess(onResult, who))
            // Polls only after the new session is stored.
            SyncManager.pollNow()
        } catch (e: CloudException) {
            SyncManager.postMain(SignUpFailure(onResult, e))
        } catch (_: Exception) {
            SyncManager.postMain(SignUpNoConnection(onResult))
        }
    }
}
