package com.pritevia.app

import java.time.LocalDate

/** Expired-document summary the start screen reads (Iqama-only counts). */
object ExpiryAlerts {
    data class Counts(val expired: Int, val expiring30: Int)

    /** Count workers whose IQAMA has expired / expires within 30 days - one per worker, charging only
     *  his Iqama. */
    fun counts(workers: List<Worker>, today: LocalDate): Counts {
        /**
         * Only the Iqama is counted, so a worker counts at most once per bucket whatever his other
         * documents say.
         */
        val d = Dashboard.buckets(workers, DocType.IQAMA, today)
        return Counts(expired = d.expired, expiring30 = d.expiring30)
    }

    /** The workers behind [counts]=.expired, most-overdue first; workers without a usable Iqama
     *  date sort last. Iqama-only, like the counts it explains. */
    fun expiredWorkers(workers: List<Worker>, today: LocalDate): List<Worker> =
        ExpiredFilter.expiredByType(workers, DocType.IQAMA, today)

    /**
     * Whether the once-a-day prompt should fire. [lastShownIso] is the persisted calendar day of
     * the last prompt (null = never): show only when it isn't today - i.e. the first visit today.
     */
    fun shouldShow(lastShownIso: String?, today: LocalDate): Boolean = lastShownIso != today.toString()
}
