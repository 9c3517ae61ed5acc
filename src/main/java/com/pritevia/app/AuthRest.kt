package com.pritevia.app

/** Returns the Content-Type header value (case-insensitive lookup), defaulting to application/json. */
fun contentTypeFor(headers: Map<String, String>): String =
    headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value ?: "application/json"
