package com.pritevia.app

/** Sign into an existing account (Firebase Auth), resolve its display name (accounts.lookup), and
 *  persist the session, then poll once. [onResult] runs on the MAIN thread with the account (or
 *  null) and an error message (or null on success). */
internal class SignInTask(
    val email: String,
    val password: String,
    val onResult: (AccountInfo?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            val s = FirebaseAuthClient.signIn(SyncManager.transport, email, password)
            // Uses the fresh token from sign-in. If lookup throws, nothing is saved.
            val who = FirebaseAuthClient.lookup(SyncManager.transport, s.idToken)
            val r = SyncManager.record()
            // copy keeps the other record fields. The session is saved before success is posted
            // and before polling.
            SyncManager.syncStore.save(r.copy(
                ownerUid = s.localId, ownerEmail = s.email, displayName = who.displayName,
                idToken = s.idToken, refreshToken = s.refreshToken, tokenExpiryMs = s.expiryMs,
            ))
            SyncManager.postMain(SignInSuccess(onResult, who))
            // Polls only after the session is stored.
            SyncManager.pollNow()
        } catch (e: CloudException) {
            SyncManager.postMain(SignInFailure(onResult, e))
        } catch (_: Exception) {
            SyncManager.postMain(SignInNoConnection(onResult))
        }
    }
}
