package com.pritevia.app

/** One pairing request as read from `linkRequests/{token}`. */
data class LinkRequestData(
    val token: String,
    val deviceUid: String,
    val deviceLabel: String?,
    val status: String,
    val uid: String?,
    val ownerEmail: String?,
    val expiresAtMs: Long?,
)
