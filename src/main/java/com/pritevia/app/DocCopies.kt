package com.pritevia.app

/**
 * Tracks which document copies a worker has attached: the four document types plus the country ID.
 */
object DocCopies {
    val TOTAL = 5

    data class CopyStatus(val label: String, val attached: Boolean, val count: Int)

    /** One entry per document copy, with whether it has attachments and how many. */
    fun statuses(w: Worker): List<CopyStatus> =
        listOf(
            CopyStatus("Iqama", w.doc(DocType.IQAMA).attachments.isNotEmpty(), w.doc(DocType.IQAMA).attachments.size),
            CopyStatus("Insurance", w.doc(DocType.INSURANCE).attachments.isNotEmpty(), w.doc(DocType.INSURANCE).attachments.size),
            CopyStatus("Passport", w.doc(DocType.PASSPORT).attachments.isNotEmpty(), w.doc(DocType.PASSPORT).attachments.size),
            CopyStatus("Driving Licence", w.doc(DocType.LICENCE).attachments.isNotEmpty(), w.doc(DocType.LICENCE).attachments.size),
            CopyStatus("Country ID", w.nationalIdAttachments.isNotEmpty(), w.nationalIdAttachments.size),
        )

    fun attachedCount(w: Worker): Int = statuses(w).count { it.attached }
}
