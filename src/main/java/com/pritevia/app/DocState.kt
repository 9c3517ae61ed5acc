/*
 * Holds one document's expiry, check status, verification flag and attached files.
 */
package com.pritevia.app

data class DocState(
    val expiryIso: String? = null,
    val status: DocStatus = DocStatus.NOT_CHECKED,
    val verified: Boolean = false,
    val checkedIso: String? = null,
    val source: String? = null,
    val extra: String? = null,
    val attachments: List<Attachment> = emptyList(),
)
