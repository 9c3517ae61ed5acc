package com.pritevia.app

import java.time.LocalDate
import java.util.Locale

/**
 * The ticker feed. Leads with the aggregate compliance summary, then lists the
 * expired documents by name (most overdue first), e.g. "<name> — Iqama expired <date>".
 */
object Ticker {

    data class Item(
        val name: String,
        /** Short document label for the ticker, see [docLabel]. */
        val docLabel: String,
        val expiryIso: String?,
        val daysOverdue: Long,
    )

    fun docLabel(type: DocType): String = when (type) {
        DocType.IQAMA -> "Iqama"
        DocType.INSURANCE -> "Medical insurance"
        DocType.PASSPORT -> "Passport"
        DocType.LICENCE -> "Driving licence"
    }

    /**
     * Locale.US keeps the comma grouping whatever the device locale, e.g. 2417 becomes "2,417".
     */
    private fun fmt(n: Int): String = String.format(Locale.US, "%,d", n)

    /** "Overall: 794 of 2,417 documents valid · 1623 expired · 64 expiring soon" */
    fun leadingSummary(workers: List<Worker>, today: LocalDate): String {
        val o = Dashboard.buckets(workers, null, today)
        return "Overall: ${o.valid} of ${fmt(o.total)} documents valid · " +
            "${o.expired} expired · ${o.expiring30} expiring soon"
    }

    /**
     * Every expired worker document, most overdue first, across every [DocType].
     * A missing days-left value counts as 0 days overdue.
     */
    fun expiredItems(workers: List<Worker>, today: LocalDate): List<Item> = buildList {
        for (w in workers) {
            for (type in DocType.values()) {
                // Only the classification decides inclusion; days left is used only for ordering
                // and display.
                if (Dashboard.classify(w, type, today) != DocClass.EXPIRED) continue
                val daysLeft = Dates.daysLeft(w.expiryOnRecord(type), today) ?: 0L
                // Overdue days are the negated days left, so an expiry 12 days ago (daysLeft -12)
                // gives 12, and sorting descending puts the longest-overdue first. An expired
                // document with no days-left value gets 0 and sorts after every dated one.
                add(Item(w.name, docLabel(type), w.expiryOnRecord(type), -daysLeft))
            }
        }
    }.sortedByDescending { it.daysOverdue }

    /** One ticker entry; a `null` expiry date is shown as "date not recorded". */
    fun itemText(item: Item): String {
        val date = item.expiryIso?.let { Dates.display(it) } ?: "date not recorded"
        return "${item.name} — ${item.docLabel} expired $date"
    }

    /** The scrolling text, or just the leading summary when nothing has expired. */
    fun text(workers: List<Worker>, today: LocalDate): String {
        val items = expiredItems(workers, today)
        // The summary always leads, and the separator is added only when items follow, so no
        // trailing bullet appears.
        if (items.isEmpty()) return leadingSummary(workers, today)
        return leadingSummary(workers, today) + "   •   " +
            items.joinToString("   •   ") { itemText(it) }
    }

    /** The short heading for a document type. */
    fun label(type: DocType): String = when (type) {
        DocType.INSURANCE -> "Expired Insurance"
        else -> "Expired Iqamas" // every other type
    }

    /** The expired documents of a single [type], most overdue first — no mixing with others. */
    fun expiredItemsFor(
        workers: List<Worker>,
        today: LocalDate,
        type: DocType,
    ): List<Item> = workers
        .filter { Dashboard.classify(it, type, today) == DocClass.EXPIRED }
        .map { w ->
            val daysLeft = Dates.daysLeft(w.expiryOnRecord(type), today) ?: 0L
            Item(w.name, docLabel(type), w.expiryOnRecord(type), -daysLeft)
        }
        .sortedByDescending { it.daysOverdue }

    /**
     * One type's scrolling text — only that document's expired workers after the leading
     * aggregate summary; or just the summary when that type has nothing expired.
     */
    fun textFor(workers: List<Worker>, today: LocalDate, type: DocType): String {
        val items = expiredItemsFor(workers, today, type)
        // The leading summary still covers all workers and documents, not just the requested type.
        if (items.isEmpty()) return leadingSummary(workers, today)
        return leadingSummary(workers, today) + "   •   " +
            items.joinToString("   •   ") { itemText(it) }
    }
}
