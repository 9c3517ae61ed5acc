package com.pritevia.app

/**
 * Resolves which photo a worker should show, with a clear precedence and an honest
 * fallback, for both the list thumbnail and the detail header photo.
 *
 *   1. a custom profile photo, if one has been set (profile folder)
 *   2. otherwise the first image-format (jpg/png) Iqama attachment
 *   3. otherwise name initials
 *
 * A PDF can never be shown as a photo, so PDF-only attachments are excluded from the
 * photo pick and reported instead.
 */
object WorkerPhoto {
    data class Resolved(val source: Source, val attachment: Attachment?, val folder: String?)
    /**
     * SYNCED is never returned by resolve; only displaySource produces it, from the stored
     * thumbnail.
     */
    enum class Source { CUSTOM, IQAMA, SYNCED, INITIALS }

    /** The first image-format Iqama attachment, or null when there is none usable. */
    fun iqamaPhoto(w: Worker): Attachment? =
        w.doc(DocType.IQAMA).attachments
            .firstOrNull { it.mime == "image/jpeg" || it.mime == "image/png" }

    /** True when Iqama attachments exist but none is an image — admit no preview is possible. */
    fun iqamaDocIsPdfOnly(w: Worker): Boolean {
        val atts = w.doc(DocType.IQAMA).attachments
        // An empty attachment list gives false, so "no Iqama scan at all" is not reported as
        // PDF-only.
        return atts.isNotEmpty() && iqamaPhoto(w) == null
    }

    /**
     * A custom photo always wins over an Iqama image. The folder string is paired with the
     * attachment so callers can locate the file.
     */
    fun resolve(w: Worker): Resolved = when {
        w.profilePhoto != null -> Resolved(Source.CUSTOM, w.profilePhoto, "PROFILE")
        iqamaPhoto(w) != null -> Resolved(Source.IQAMA, iqamaPhoto(w), "IQAMA")
        else -> Resolved(Source.INITIALS, null, null)
    }

    /** Which source the worker's current tile thumbnail comes from (for the label). */
    fun displaySource(w: Worker): Source {
        val r = resolve(w)
        // A miss with a last-known thumbnail still shows a photo.
        return if (r.source == Source.INITIALS && !w.photoThumb.isNullOrBlank()) Source.SYNCED
        else r.source
    }

    fun sourceLabel(source: Source): String = when (source) {
        Source.CUSTOM -> "Custom photo"
        Source.IQAMA -> "Iqama photo"
        Source.SYNCED -> "Synced photo"
        Source.INITIALS -> "No photo yet"
    }
}
