/*
 * Approves a device-link request off the main thread. It gets an ID token, records the approval in
 * Firestore under the owner's uid, email and name, then re-reads the request to get its device
 * label. The outcome goes to the caller through answerOnce with the shared answered flag. Every
 * branch also sets lastLinkDiagnostic with the elapsed time.
 */
package com.pritevia.app

import java.util.concurrent.atomic.AtomicBoolean

internal class ApproveLinkTask(
    private val startedMs: Long,
    private val answered: AtomicBoolean,
    private val token: String,
    private val onResult: (String?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            // Checked before validIdToken so the diagnostic can tell whether a token refresh was
            // needed.
            val expired = SyncEngine.isTokenExpired(SyncManager.record().tokenExpiryMs, System.currentTimeMillis())
            val tok = SyncManager.validIdToken(1)
            val rec = SyncManager.record()
            // A missing owner uid is handled like a token failure, because the approval call needs
            // it.
            if (tok == null || rec.ownerUid == null) {
                SyncManager.lastLinkDiagnostic = SyncManager.refreshFailedDiagnostic(startedMs)
                SyncManager.answerOnce(answered, ApproveLinkTokenFailed(onResult)); return
            }
            FirestoreClient.approveLinkRequest(
                SyncManager.transport, tok, token, rec.ownerUid, rec.ownerEmail.orEmpty(), rec.displayName.orEmpty()
            )
            val approved = FirestoreClient.getLinkRequest(SyncManager.transport, tok, token)   // fresh: the device label for the confirmation
            SyncManager.lastLinkDiagnostic = "${if (expired) "token refreshed" else "token ok"} · " +
                "approve GET ${FirestoreClient.lastLinkHttpCode ?: "?"} · ${SyncManager.elapsedSecs(startedMs)}"
            SyncManager.answerOnce(answered, ApproveLinkDone(onResult, approved))
        } catch (e: CloudException) {
            SyncManager.lastLinkDiagnostic = "approve error ${e.javaClass.simpleName} · ${SyncManager.elapsedSecs(startedMs)}"
            SyncManager.answerOnce(answered, ApproveLinkCloudError(onResult, e))
        } catch (e: Throwable) {
            SyncManager.lastLinkDiagnostic = "error ${e.javaClass.simpleName} · ${SyncManager.elapsedSecs(startedMs)}"
            SyncManager.answerOnce(answered, ApproveLinkOffline(onResult))
        }
    }
}
