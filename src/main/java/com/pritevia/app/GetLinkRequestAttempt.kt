/*
 * Runs one link-request lookup: it gets a valid ID token, fetches the link request, stores a short
 * diagnostic in SyncManager.lastLinkDiagnostic, then reports through SyncManager.answerOnce with
 * the shared answered flag.
 */
package com.pritevia.app

import java.util.concurrent.atomic.AtomicBoolean

/** Never reaches onResult directly: every callback goes through SyncManager.answerOnce. */
internal class GetLinkRequestAttempt(
    private val token: String,
    private val startedMs: Long,
    private val answered: AtomicBoolean,
    private val onResult: (LinkRequestData?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            // Read before validIdToken runs, so the diagnostic can tell "token ok" from "token
            // refreshed".
            val tokenWasFresh = !SyncEngine.isTokenExpired(
                SyncManager.record().tokenExpiryMs, System.currentTimeMillis(),
            )
            // This local shadows the token property, so the link token is passed below as
            // this.token.
            val token = SyncManager.validIdToken(1)
            if (token == null) {
                SyncManager.lastLinkDiagnostic = SyncManager.refreshFailedDiagnostic(startedMs)
                SyncManager.answerOnce(answered, GetLinkRequestTokenFailed(onResult))
                return
            }
            val request = FirestoreClient.getLinkRequest(SyncManager.transport, token, this.token)
            val status = FirestoreClient.lastLinkHttpCode
            // A missing HTTP code shows as "?".
            SyncManager.lastLinkDiagnostic = "${if (tokenWasFresh) "token ok" else "token refreshed"} " +
                    "· GET ${status ?: "?"} · ${SyncManager.elapsedSecs(startedMs)}"
            SyncManager.answerOnce(answered, GetLinkRequestResult(onResult, request))
        } catch (e: Throwable) {
            SyncManager.lastLinkDiagnostic = "error ${e.javaClass.simpleName} · ${SyncManager.elapsedSecs(startedMs)}"
            SyncManager.answerOnce(answered, GetLinkOfflineCallback(onResult))
        }
    }
}
