package com.pritevia.app

import java.time.LocalDate

/**
 * Dashboard counting rules - pure logic only.
 *
 * Classification precedence: a set verdict overrides the record date. Only an unset verdict falls back
 * to the record date, and only with no date to fall back on do the CSV's own status columns get
 * consulted.
 */
object Dashboard {

    /** [type] maps to the CSV's own status columns (Iqama/Insurance) when a worker has no record date
     *  for it; other types have no CSV columns, so NOT CHECKED means "nothing recorded". */
    fun classify(w: Worker, type: DocType, today: LocalDate): DocClass {
        val rec = w.doc(type)
        // A verified record decides on its own status, ignoring any record date or CSV column;
        // every status other than EXPIRED counts as VALID.
        if (rec.verified) {
            return if (rec.status == DocStatus.EXPIRED) DocClass.EXPIRED else DocClass.VALID
        }
        // A missing or unparseable date gives null, and the elvis then returns from classify with
        // the CSV-column result.
        val days = Dates.daysLeft(w.expiryOnRecord(type), today)
            // the CSV's own status columns are consulted ONLY here, never above a date
            ?: return when (type) {
                DocType.IQAMA -> if (w.fileIqamaStatus.equals("Valid", true)) DocClass.VALID
                                 else if (w.fileIqamaStatus.equals("Expired", true)) DocClass.EXPIRED else DocClass.NOT_CHECKED
                DocType.INSURANCE -> if (w.fileInsStatus.equals("Valid", true)) DocClass.VALID
                                     else if (w.fileInsStatus.equals("Expired", true)) DocClass.EXPIRED else DocClass.NOT_CHECKED
                else -> DocClass.NOT_CHECKED
            }
        // A document expiring today (0 days) is still VALID; only a negative count is EXPIRED.
        return if (days < 0) DocClass.EXPIRED else DocClass.VALID
    }

    /** Record expiry date inside `withinDays` (0..withinDays - already expired is the EXPIRED bucket). */
    fun isExpiring(w: Worker, type: DocType, today: LocalDate, withinDays: Long): Boolean {
        val days = Dates.daysLeft(w.expiryOnRecord(type), today) ?: return false
        // Example: 10 days left with withinDays 30 is true, -1 is false. An unset date never
        // counts as expiring, even when the CSV column says Valid.
        return days in 0..withinDays
    }

    /** Counts over the given workers - for one doc type when one is picked, for every type without it.
     *  The 30/60/90 expiring counts are exclusive: each document lands in the nearest window only. */
    fun buckets(workers: List<Worker>, type: DocType?, today: LocalDate): Buckets {
        // With no type picked, each worker adds one count per DocType entry, so the totals are
        // workers × types.
        val types = type?.let { listOf(it) } ?: DocType.entries
        var e = 0; var d30 = 0; var d60 = 0; var d90 = 0; var valid = 0; var nc = 0; var verified = 0
        for (w in workers) for (dt in types) {
            // Counted apart from the class, so verified overlaps the other counts.
            if (w.doc(dt).verified) verified++
            when (classify(w, dt, today)) {
                DocClass.EXPIRED -> e++
                DocClass.NOT_CHECKED -> nc++
                DocClass.VALID -> {
                    valid++
                    if (isExpiring(w, dt, today, 30)) d30++
                    else if (isExpiring(w, dt, today, 60)) d60++
                    else if (isExpiring(w, dt, today, 90)) d90++
                }
            }
        }
        return Buckets(e, d30, d60, d90, valid, nc, verified)
    }

    /** One entry per company group (sorted), each with the buckets of every document type. */
    fun byCompany(workers: List<Worker>, today: LocalDate): Map<String, Map<DocType, Buckets>> =
        workers.map { it.companyGroup() }.distinct().sorted().associateWith { company ->
            val scope = workers.filter { it.companyGroup() == company }
            // Each company gets one Buckets per single type; there is no all-types entry.
            DocType.entries.associateWith { buckets(scope, it, today) }
        }
}
