package com.pritevia.app

/**
 * Decode Firestore's REST JSON into plain Kotlin values (and back, to encode writes).
 *
 * Firestore's REST API wraps every value in a type envelope — `{ "stringValue": "x" }`,
 * `{ "integerValue": "5" }` (note: int64 comes back as a JSON *string*), `{ "booleanValue": true }`,
 * `{ "mapValue": { "fields": {…} } }`, `{ "arrayValue": { "values": […] } }`, `{ "nullValue": null }`,
 * `{ "timestampValue": "…" }`.
 *
 * [fromValue] unwraps that into plain Strings/Boolean/Long/Double/Map/List. [toValue] is the
 * inverse, so the app can write the `{v, state, updatedAt}` document and the link-request approval.
 *
 * No network, no Android.
 */
object FirestoreValues {
    /** A document's full JSON string → its fields (as plain values), or null if invalid or without `fields`. */
    fun decodeDocument(json: String): Map<String, Any?>? {
        val root = Json.obj(json) ?: return null
        // A document with no fields key returns null, not an empty map, so callers treat it as
        // absent.
        if (!root.containsKey("fields")) return null
        return fromFields(root["fields"])
    }

    /** `{ fieldName: typedValue, … }` → `{ fieldName: plain, … }`. */
    fun fromFields(fields: Any?): Map<String, Any?> {
        val m = fields as? Map<*, *> ?: return emptyMap()
        val out = LinkedHashMap<String, Any?>()
        // Non-string keys are dropped. LinkedHashMap keeps the fields in the order they were
        // received.
        for ((k, v) in m) if (k is String) out[k] = fromValue(v)
        return out
    }

    /** One typed value → a plain Kotlin value. Unknown/absent envelopes → null. */
    fun fromValue(value: Any?): Any? {
        val env = value as? Map<*, *> ?: return null
        return when {
            // Tested by key presence because nullValue holds JSON null, which a plain lookup
            // cannot tell apart from a missing key.
            env.containsKey("nullValue") -> null
            env.containsKey("stringValue") -> env["stringValue"] as? String
            env.containsKey("booleanValue") -> env["booleanValue"] as? Boolean
            env.containsKey("integerValue") -> {
                // Firestore sends int64 as a string. Whole numbers → Long, anything else
                // parseable → Double.
                val raw = env["integerValue"]
                (raw as? String)?.toLongOrNull() ?: (raw as? String)?.toDoubleOrNull()
            }
            // Normalised to Double whatever Number type the JSON parser produced.
            env.containsKey("doubleValue") -> (env["doubleValue"] as? Number)?.toDouble()
            env.containsKey("timestampValue") -> env["timestampValue"] as? String
            env.containsKey("mapValue") -> {
                // These `return`s exit fromValue directly. A mapValue with no fields decodes to an
                // empty map through fromFields.
                val mv = env["mapValue"] as? Map<*, *> ?: return emptyMap<String, Any?>()
                fromFields(mv["fields"])
            }
            env.containsKey("arrayValue") -> {
                val av = env["arrayValue"] as? Map<*, *> ?: return emptyList<Any?>()
                // A missing values list decodes as an empty list.
                val values = av["values"] as? List<*> ?: return emptyList<Any?>()
                values.map { fromValue(it) }
            }
            else -> null
        }
    }

    /** Plain Kotlin value → a typed Firestore value (for writes). Numbers → double/int; map/list nest. */
    fun toValue(v: Any?): Map<String, Any?> = when (v) {
        // Int and Long become decimal strings, matching how integerValue is read back. Other
        // Number types become doubles, and unknown types are written as their toString() string.
        null -> mapOf("nullValue" to null)
        is Boolean -> mapOf("booleanValue" to v)
        is Int -> mapOf("integerValue" to v.toString())
        is Long -> mapOf("integerValue" to v.toString())
        is Double -> mapOf("doubleValue" to v)
        is Float -> mapOf("doubleValue" to v.toDouble())
        is Number -> mapOf("doubleValue" to v.toDouble())
        is String -> mapOf("stringValue" to v)
        is Map<*, *> -> mapOf("mapValue" to mapOf("fields" to toFields(v)))
        is List<*> -> mapOf("arrayValue" to mapOf("values" to v.map { toValue(it) }))
        else -> mapOf("stringValue" to v.toString())
    }

    /** `{ "fields": toFields(m) }` from a plain map (the document body for a PATCH/POST). */
    fun encodeDocument(fields: Map<String, Any?>): String = Json.write(mapOf("fields" to toFields(fields)))

    /** A plain map → `{ name: typedValue, … }`. */
    fun toFields(m: Map<*, *>): Map<String, Any?> =
        m.entries.filter { it.key is String }.associate { it.key as String to toValue(it.value) }

    /** A JSON timestamp (ISO-8601) → the typed `timestampValue` envelope. */
    fun timestampValue(isoUtc: String): Map<String, Any?> = mapOf("timestampValue" to isoUtc)
}
