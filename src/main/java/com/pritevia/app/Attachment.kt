package com.pritevia.app

/** A file attachment with its display label, MIME type and size. */
data class Attachment(
    val fileName: String,
    val displayName: String,
    val mime: String,
    val sizeBytes: Long,
)
