package com.pritevia.app

/**
 * REST client for the Firestore documents the sync needs, over plain HTTPS.
 *
 * Document paths:
 *
 *   users/{uid}/data/main          — the whole app state  ({ v, state, updatedAt })
 *   linkRequests/{token}           — one record per pairing, keyed by the lowercased token
 *
 * Every call carries the owner's Firebase ID token as a Bearer header. Throws [CloudException]
 * on failed writes and failed state reads; a missing document is a normal `null` result.
 *
 * The HTTP is injected as an [HttpTransport].
 */
object FirestoreClient {
    private const val BASE =
        "https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents"

    /** HTTP status of the most recent [getLinkRequest] call (null if it never ran or is still
     *  waiting for a response). */
    @Volatile
    var lastLinkHttpCode: Int? = null
        private set

    /** Read the owner's cloud state map, or null if they have none yet. */
    fun getCloudState(transport: HttpTransport, idToken: String, ownerUid: String): Map<String, Any?>? {
        // ownerUid is placed into the path as given, so it must already be a single valid path
        // segment.
        val url = "$BASE/users/$ownerUid/data/main"
        val r = transport.request("GET", url, null, mapOf("Authorization" to "Bearer $idToken"))
        // 404 means the owner has no state document yet. It returns null like an empty result,
        // while any other non-2xx status throws.
        if (r.code == 404) return null
        if (r.code !in 200..299) throw CloudException("Could not read the cloud data (HTTP ${r.code}).")
        // A body that is not valid JSON or has no fields also reads as "no state". A state field
        // that is not a map gives null as well.
        val doc = FirestoreValues.decodeDocument(r.body) ?: return null
        @Suppress("UNCHECKED_CAST")
        return doc["state"] as? Map<String, Any?>
    }

    /** Write the full state map to the owner's cloud doc, with v=1 and the current time as updatedAt. */
    fun putCloudState(transport: HttpTransport, idToken: String, ownerUid: String, state: Map<String, Any?>) {
        // Instant.toString gives ISO-8601 UTC ending in Z, the form a timestampValue carries.
        val now = java.time.Instant.now().toString()
        // v is passed as a Long so it encodes as integerValue "1" rather than a double.
        val body = "{\"fields\":{\"v\":" + Json.write(FirestoreValues.toValue(1L)) +
            ",\"state\":" + Json.write(FirestoreValues.toValue(state)) +
            ",\"updatedAt\":" + Json.write(FirestoreValues.timestampValue(now)) + "}}"
        // With no updateMask, this PATCH replaces every field of the document, so v, state and
        // updatedAt are always written together.
        val r = transport.request("PATCH", "$BASE/users/$ownerUid/data/main", body,
            mapOf("Authorization" to "Bearer $idToken"))
        if (r.code !in 200..299) throw CloudException("Could not save to the cloud (HTTP ${r.code}).")
    }

    /** Fetch a link request by token, or null if the read fails or the record has no deviceUid. */
    fun getLinkRequest(transport: HttpTransport, idToken: String, token: String): LinkRequestData? {
        // Cleared before the request so that if the transport throws, the code stays null instead
        // of keeping the previous call's status.
        lastLinkHttpCode = null
        // The token is lowercased here and in approveLinkRequest, so "AbC" and "abc" address the
        // same record.
        val t = token.lowercase()
        val r = transport.request("GET", "$BASE/linkRequests/$t", null,
            mapOf("Authorization" to "Bearer $idToken"))
        lastLinkHttpCode = r.code
        if (r.code !in 200..299) return null
        val doc = FirestoreValues.decodeDocument(r.body) ?: return null
        // An unparseable expiresAt gives a null expiresAtMs instead of failing the whole read.
        val expiresAtIso = doc["expiresAt"] as? String
        // The `?: return null` on deviceUid exits this function, so a record without it is
        // reported like a missing one.
        return LinkRequestData(
            token = t,
            deviceUid = doc["deviceUid"] as? String ?: return null,
            deviceLabel = doc["deviceLabel"] as? String,
            status = doc["status"] as? String ?: "",
            uid = doc["uid"] as? String,
            ownerEmail = doc["ownerEmail"] as? String,
            expiresAtMs = expiresAtIso?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() },
        )
    }

    /** Approve a link request: writes the owner identity + status=approved via a masked PATCH
     *  (partial-document update — only these fields are touched). */
    fun approveLinkRequest(
        transport: HttpTransport, idToken: String, token: String,
        ownerUid: String, ownerEmail: String, ownerName: String,
    ) {
        // Keep this list in step with `fields`. A masked PATCH deletes mask fields that are absent
        // from the body and ignores body fields that are not in the mask.
        val mask = listOf("uid", "ownerEmail", "ownerName", "status", "approvedAt", "approvedBy")
            .joinToString("&") { "updateMask.fieldPaths=$it" }
        val fields = mutableMapOf<String, Any?>(
            "uid" to FirestoreValues.toValue(ownerUid),
            "ownerEmail" to FirestoreValues.toValue(ownerEmail),
            "ownerName" to FirestoreValues.toValue(ownerName),
            "status" to FirestoreValues.toValue("approved"),
            "approvedAt" to FirestoreValues.timestampValue(java.time.Instant.now().toString()),
            "approvedBy" to FirestoreValues.toValue(ownerUid),
        )
        val body = "{\"fields\":" + Json.write(fields) + "}"
        val t = token.lowercase()
        val r = transport.request("PATCH", "$BASE/linkRequests/$t?$mask", body,
            mapOf("Authorization" to "Bearer $idToken"))
        if (r.code !in 200..299) throw CloudException("Could not approve that link (HTTP ${r.code}) — it may have expired.")
    }
}
