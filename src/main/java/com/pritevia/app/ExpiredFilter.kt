package com.pritevia.app

import java.time.LocalDate

/** The expired list of one document type and its per-company filter. */
object ExpiredFilter {

    /** Workers whose [type] document is expired, most overdue first; undated ones last. */
    fun expiredByType(workers: List<Worker>, type: DocType, today: LocalDate): List<Worker> =
        workers.filter { Dashboard.classify(it, type, today) == DocClass.EXPIRED }
            .sortedBy { Dates.daysLeft(it.expiryOnRecord(type), today) ?: Long.MAX_VALUE }

    /** Only the workers of the chosen company groups; null or empty keeps every worker. */
    fun filter(list: List<Worker>, groups: Set<String>?): List<Worker> =
        if (groups.isNullOrEmpty()) list else list.filter { it.companyGroup() in groups }

    /** The company groups present in [list], sorted. */
    fun groupsIn(list: List<Worker>): List<String> = list.map { it.companyGroup() }.distinct().sorted()
}
