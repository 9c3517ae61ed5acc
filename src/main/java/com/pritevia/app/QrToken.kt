package com.pritevia.app

/**
 * Parses the link token from a scanned QR: a 32-character hex string, embedded either
 * as a `linkreq=<token>` query parameter or given as a bare token.
 *
 * Pure Kotlin, no Android dependencies.
 */
object QrToken {

    /**
     * linkreq must start the text or follow ? or &, and exactly 32 hex digits must end at & or the
     * end, so "xlinkreq=" or a 33-digit value fails.
     */
    private val LINKREQ = Regex("(?:^|[?&])linkreq=([0-9a-fA-F]{32})(?:&|$)")
    private val BARE = Regex("^[0-9a-fA-F]{32}$")

    /**
     * Extract the token from scanned [text], lowercased, or null when [text] isn't a
     * recognisable token. It accepts a `linkreq` parameter or a bare 32-hex token; anything else
     * (plain text, a short/long hex run, non-hex) is rejected.
     */
    fun parse(text: String?): String? {
        val s = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Lowercasing makes upper- and lower-case scans of one token equal.
        LINKREQ.find(s)?.let { return it.groupValues[1].lowercase() }
        if (BARE.matches(s)) return s.lowercase()
        return null
    }
}
