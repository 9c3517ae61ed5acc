// Stand-in for the hosted cloud the app talks to, which cannot be had here: one small local HTTP
// server that plays both the sign-in service (Identity Toolkit and Secure Token REST calls: a plain
// account store with opaque tokens) and the document store (users/{uid}/data/main and
// linkRequests/{token}: GET, PATCH and masked PATCH, each checked against the Bearer token).
// Point the app at it with -Dpritevia.cloud.url=http://127.0.0.1:PORT. Run alone: see README.
package com.pritevia.cloudstub

import com.pritevia.app.Json
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

class CloudStandIn(port: Int = 0) {
    private class Account(val uid: String, val email: String, val password: String, val displayName: String?)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val accounts = LinkedHashMap<String, Account>()
    private val idTokens = HashMap<String, Pair<String, Long>>()
    private val refreshTokens = HashMap<String, String>()
    private val docs = HashMap<String, Map<String, Any?>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init { server.createContext("/") { ex -> synchronized(this) { handle(ex) } } }

    fun start(): CloudStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    /** The stored fields (Firestore-typed values) of the document at [path], or null. */
    @Synchronized
    fun document(path: String): Map<String, Any?>? = docs[path]

    /** Writes a whole document, as another device would. */
    @Synchronized
    fun putDocument(path: String, fields: Map<String, Any?>) { docs[path] = fields }

    /** Ends every id token now, so the next call must refresh. */
    @Synchronized
    fun expireIdTokens() = idTokens.replaceAll { _, v -> v.first to 0L }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val path = ex.requestURI.rawPath
        val query = pairs(ex.requestURI.rawQuery ?: "")
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, out) = try {
            when {
                path.startsWith("/v1/accounts:") -> accounts(path.substringAfter(':'), Json.obj(body) ?: emptyMap())
                path == "/v1/token" -> refresh(pairs(body).toMap())
                path.startsWith("/v1/projects/") && "/documents/" in path -> documents(
                    method, path, path.substringAfter("/documents/"), query.filter { it.first == "updateMask.fieldPaths" }.map { it.second },
                    ex.requestHeaders.getFirst("Authorization"), body)
                else -> error(404, "NOT_FOUND")
            }
        } catch (e: Exception) {
            error(400, "INVALID_ARGUMENT")
        }
        val bytes = Json.write(out).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(code: Int, message: String): Pair<Int, Map<String, Any?>> =
        code to mapOf("error" to mapOf("code" to code, "message" to message))

    /** The name=value pairs of a query string or a form body, decoded, repeats kept. */
    private fun pairs(text: String): List<Pair<String, String>> = text.split("&").filter { it.contains("=") }
        .map { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun issue(a: Account): Map<String, Any?> {
        val id = "id-" + UUID.randomUUID().toString().replace("-", "")
        val refresh = "rt-" + UUID.randomUUID().toString().replace("-", "")
        idTokens[id] = a.uid to System.currentTimeMillis() + 3_600_000
        refreshTokens[refresh] = a.uid
        return mapOf("localId" to a.uid, "email" to a.email, "displayName" to a.displayName,
            "idToken" to id, "refreshToken" to refresh, "expiresIn" to "3600")
    }

    private fun uidOf(idToken: String?): String? =
        idTokens[idToken]?.takeIf { it.second > System.currentTimeMillis() }?.first

    private fun accounts(action: String, req: Map<String, Any?>): Pair<Int, Map<String, Any?>> {
        val email = (req["email"] as? String)?.trim()?.lowercase()
        val password = req["password"] as? String
        return when (action) {
            "signUp" -> when {
                email == null || !email.contains('@') -> error(400, "INVALID_EMAIL")
                password == null || password.length < 6 -> error(400, "WEAK_PASSWORD : Password should be at least 6 characters")
                accounts.containsKey(email) -> error(400, "EMAIL_EXISTS")
                else -> {
                    val a = Account(UUID.randomUUID().toString().replace("-", "").take(28), email, password, req["displayName"] as? String)
                    accounts[email] = a
                    200 to issue(a)
                }
            }
            "signInWithPassword" -> {
                val a = accounts[email]
                when {
                    a == null -> error(400, "EMAIL_NOT_FOUND")
                    a.password != password -> error(400, "INVALID_PASSWORD")
                    else -> 200 to issue(a) + ("registered" to true)
                }
            }
            "lookup" -> {
                val uid = uidOf(req["idToken"] as? String) ?: return error(400, "INVALID_ID_TOKEN")
                val a = accounts.values.first { it.uid == uid }
                // emailVerified is always false here, even after VERIFY_EMAIL, whereas the real
                // service reports the account's actual status.
                200 to mapOf("users" to listOf(mapOf(
                    "localId" to a.uid, "email" to a.email, "emailVerified" to false, "displayName" to a.displayName)))
            }
            "sendOobCode" -> when (req["requestType"]) {
                "VERIFY_EMAIL" -> {
                    // No mail is sent for either request type: VERIFY_EMAIL and PASSWORD_RESET
                    // only echo an email, where the real service emails a link.
                    val uid = uidOf(req["idToken"] as? String) ?: return error(400, "INVALID_ID_TOKEN")
                    200 to mapOf("email" to accounts.values.first { it.uid == uid }.email)
                }
                "PASSWORD_RESET" -> if (email == null) error(400, "MISSING_EMAIL") else 200 to mapOf("email" to email)
                else -> error(400, "INVALID_REQ_TYPE")
            }
            else -> error(404, "NOT_FOUND")
        }
    }

    private fun refresh(req: Map<String, String>): Pair<Int, Map<String, Any?>> {
        if (req["grant_type"] != "refresh_token") return error(400, "INVALID_GRANT_TYPE")
        val old = req["refresh_token"] ?: return error(400, "MISSING_REFRESH_TOKEN")
        val uid = refreshTokens[old] ?: return error(400, "INVALID_REFRESH_TOKEN")
        val t = issue(accounts.values.first { it.uid == uid })
        refreshTokens.remove(old)
        return 200 to mapOf("id_token" to t["idToken"], "access_token" to t["idToken"], "refresh_token" to t["refreshToken"],
            "expires_in" to "3600", "token_type" to "Bearer", "user_id" to uid)
    }

    private fun documents(
        method: String, fullPath: String, path: String, mask: List<String>, auth: String?, body: String,
    ): Pair<Int, Map<String, Any?>> {
        val uid = uidOf(auth?.removePrefix("Bearer ")) ?: return error(401, "UNAUTHENTICATED")
        // Access follows fixed rules: a caller may use only their own users/{uid} subtree or any
        // top-level linkRequests document. Firestore would instead apply the project's security
        // rules.
        val allowed = (path.startsWith("users/") && path.split("/").getOrNull(1) == uid) ||
            (path.startsWith("linkRequests/") && path.count { it == '/' } == 1)
        if (!allowed) return error(403, "PERMISSION_DENIED")
        val name = fullPath.removePrefix("/v1/")
        when (method) {
            "GET" -> {}
            "PATCH" -> {
                val fields = Json.strMap((Json.obj(body) ?: return error(400, "INVALID_ARGUMENT"))["fields"])
                docs[path] = if (mask.isEmpty()) fields else LinkedHashMap(docs[path] ?: emptyMap()).apply {
                    for (f in mask) if (fields.containsKey(f)) put(f, fields[f]) else remove(f)
                }
            }
            else -> return error(405, "METHOD_NOT_ALLOWED")
        }
        val fields = docs[path] ?: return error(404, "NOT_FOUND")
        // Both times are the moment of the response and are not stored, unlike Firestore, which
        // keeps them per document.
        val now = Instant.now().toString()
        return 200 to mapOf("name" to name, "fields" to fields, "createTime" to now, "updateTime" to now)
    }
}

/** Runs the stand-in alone: `main [port]` (8090 unless given). */
fun main(args: Array<String>) {
    val cloud = CloudStandIn(args.firstOrNull()?.toInt() ?: 8090).start()
    println("Cloud stand-in listening on ${cloud.url}")
}
