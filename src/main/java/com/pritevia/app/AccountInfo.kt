package com.pritevia.app

/** Core login account details. */
data class AccountInfo(val localId: String, val email: String, val emailVerified: Boolean, val displayName: String?)
