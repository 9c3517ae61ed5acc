/*
 * Looks up the account with a valid ID token, saves its display name to the sync record, then
 * posts a result callback to the main thread.
 */
package com.pritevia.app

/** Looks up the account and stores its display name. */
internal class RefreshAccountTask(
    private val onResult: (AccountInfo?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            val token = SyncManager.validIdToken()
            if (token == null) {
                SyncManager.postMain(RefreshTokenUnavailableCallback(onResult))
                return
            }
            val info = FirebaseAuthClient.lookup(SyncManager.transport, token)
            // Saved before posting, so onResult sees the stored name.
            SyncManager.syncStore.save(SyncManager.record().copy(displayName = info.displayName))
            SyncManager.postMain(RefreshSuccessCallback(onResult, info))
        } catch (e: CloudException) {
            // Caught before Exception so cloud errors keep their own message.
            SyncManager.postMain(RefreshCloudErrorCallback(onResult, e))
        } catch (e: Exception) {
            SyncManager.postMain(RefreshOfflineCallback(onResult))
        }
    }
}
