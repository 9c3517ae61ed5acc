package com.pritevia.app

import java.net.URLEncoder

/**
 * Accounts over the public Identity Toolkit and Secure Token REST APIs. Failures throw
 * [CloudException] with a message for the user and the service's error code.
 */
object FirebaseAuthClient {
    private const val API_KEY = "your-api-key"
    private const val ACCOUNTS = "https://identitytoolkit.googleapis.com/v1/accounts"
    private const val TOKEN = "https://securetoken.googleapis.com/v1/token?key=$API_KEY"

    /** Codes after which a refresh token can never work again. */
    private val TERMINAL = setOf(
        "TOKEN_EXPIRED", "USER_DISABLED", "USER_NOT_FOUND", "INVALID_REFRESH_TOKEN",
        "INVALID_GRANT_TYPE", "MISSING_REFRESH_TOKEN", "PROJECT_NUMBER_MISMATCH",
    )

    /** What the last failed [refresh] answered, or null. */
    @Volatile
    var lastRefreshFailureDetail: String? = null
        private set

    fun signUp(t: HttpTransport, email: String, password: String, name: String): AuthTokens = tokens(
        post(t, "$ACCOUNTS:signUp?key=$API_KEY", mapOf(
            "email" to email.trim(), "password" to password, "displayName" to name.trim(), "returnSecureToken" to true)))

    fun signIn(t: HttpTransport, email: String, password: String): AuthTokens = tokens(
        post(t, "$ACCOUNTS:signInWithPassword?key=$API_KEY", mapOf(
            "email" to email.trim(), "password" to password, "returnSecureToken" to true)))

    fun lookup(t: HttpTransport, idToken: String): AccountInfo {
        val users = post(t, "$ACCOUNTS:lookup?key=$API_KEY", mapOf("idToken" to idToken))["users"] as? List<*>
        val u = Json.strMap(users?.firstOrNull())
        return AccountInfo(
            u["localId"] as? String ?: throw CloudException("The account was not found.", "USER_NOT_FOUND"),
            u["email"] as? String ?: "",
            u["emailVerified"] as? Boolean ?: false,
            u["displayName"] as? String,
        )
    }

    fun refresh(t: HttpTransport, refreshToken: String): AuthTokens {
        val form = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
        val r = t.request("POST", TOKEN, form, mapOf("Content-Type" to "application/x-www-form-urlencoded"))
        val m = Json.obj(r.body) ?: emptyMap()
        if (r.code !in 200..299) {
            val e = failure(r.code, m)
            lastRefreshFailureDetail = "HTTP ${r.code} ${e.code ?: ""}".trim()
            throw e
        }
        lastRefreshFailureDetail = null
        return AuthTokens(
            idToken = m["id_token"] as String,
            refreshToken = m["refresh_token"] as? String ?: refreshToken,
            localId = m["user_id"] as? String ?: "",
            email = "",
            expiryMs = expiry(m["expires_in"]),
        )
    }

    fun sendVerification(t: HttpTransport, idToken: String) {
        post(t, "$ACCOUNTS:sendOobCode?key=$API_KEY", mapOf("requestType" to "VERIFY_EMAIL", "idToken" to idToken))
    }

    fun sendPasswordReset(t: HttpTransport, email: String) {
        post(t, "$ACCOUNTS:sendOobCode?key=$API_KEY", mapOf("requestType" to "PASSWORD_RESET", "email" to email.trim()))
    }

    fun isTerminalRefreshFailure(code: String?): Boolean = code in TERMINAL

    /** True for a well-formed account email (something@domain). */
    fun isOwnerEmail(email: String): Boolean = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email.trim())

    private fun post(t: HttpTransport, url: String, body: Map<String, Any?>): Map<String, Any?> {
        val r = t.request("POST", url, Json.write(body), mapOf("Content-Type" to "application/json"))
        val m = Json.obj(r.body) ?: emptyMap()
        if (r.code !in 200..299) throw failure(r.code, m)
        return m
    }

    private fun tokens(m: Map<String, Any?>) = AuthTokens(
        idToken = m["idToken"] as String,
        refreshToken = m["refreshToken"] as String,
        localId = m["localId"] as String,
        email = m["email"] as? String ?: "",
        expiryMs = expiry(m["expiresIn"]),
    )

    private fun expiry(expiresIn: Any?): Long =
        System.currentTimeMillis() + 1000L * ((expiresIn as? String)?.toLongOrNull() ?: 3600L)

    /** The service's error code ("WEAK_PASSWORD : …" keeps only the code) and a message for the user. */
    private fun failure(http: Int, m: Map<String, Any?>): CloudException {
        val raw = Json.strMap(m["error"])["message"] as? String
        val code = raw?.substringBefore(" :")?.trim()
        val msg = when {
            code == null -> "The cloud answered HTTP $http."
            code in setOf("INVALID_PASSWORD", "EMAIL_NOT_FOUND", "INVALID_LOGIN_CREDENTIALS") -> "Incorrect email or password."
            code == "EMAIL_EXISTS" -> "An account already exists for that email."
            code == "INVALID_EMAIL" || code == "MISSING_EMAIL" -> "That email address is not valid."
            code == "WEAK_PASSWORD" || code == "MISSING_PASSWORD" -> "The password needs at least 6 characters."
            code.startsWith("TOO_MANY_ATTEMPTS") -> "Too many attempts. Try again later."
            code == "USER_DISABLED" -> "This account is disabled."
            code in TERMINAL || code == "INVALID_ID_TOKEN" -> SyncManager.SIGN_IN_AGAIN
            else -> "The cloud refused the request ($code)."
        }
        return CloudException(msg, code)
    }
}
