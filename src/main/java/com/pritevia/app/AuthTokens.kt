package com.pritevia.app

/** Auth tokens for a signed-in user. */
data class AuthTokens(
    val idToken: String,
    val refreshToken: String,
    val localId: String,
    val email: String,
    /** Absolute epoch millis when [idToken] expires. */
    val expiryMs: Long,
)
