/*
 * Holds cloud-sync account and poll state as an immutable value whose defaults (nulls, zeros,
 * empty maps) let a blank record stand for no account.
 */
package com.pritevia.app

data class SyncRecord(
    val ownerUid: String? = null,
    val ownerEmail: String? = null,
    val displayName: String? = null,
    val idToken: String? = null,
    val refreshToken: String? = null,
    val tokenExpiryMs: Long? = null,
    val rev: Long = 0,
    val resetAt: Long? = null,
    val firstLinkDone: Boolean = false,
    val shell: Map<String, Any?> = emptyMap(),      // metadata shell from the last push
    val importDates: Map<String, String?> = emptyMap(),   // importId -> date string at last push
    val lastCloudRev: Long = 0,
    val lastPollAtMs: Long? = null,
    val lastPollOutcome: String? = null,
    val lastCloudThumbCount: Int = 0,
) {
    /**
     * Needs both uid and id token; expiry and refresh token are ignored, so an expired token still
     * counts as signed in.
     */
    val signedIn: Boolean get() = ownerUid != null && idToken != null
}
