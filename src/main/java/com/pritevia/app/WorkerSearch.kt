package com.pritevia.app

import java.time.LocalDate

/**
 * Pure-data search + ordering, separated from the UI so the matching and the
 * urgency-first sort are deterministic. The UI only collects a text query and a
 * Today value and renders result rows.
 */
object WorkerSearch {
    /** Matches a worker's name (case-insensitively) OR Iqama number. Whitespace-trimmed. */
    fun matches(w: Worker, query: String): Boolean {
        val q = query.trim()
        if (q.isEmpty()) return false
        // Only the name match ignores case. The Iqama match is exact substring.
        return w.name.contains(q, ignoreCase = true) || (w.iqama ?: "").contains(q)
    }

    /**
     * Urgency-first order: expired before eligible-soon before not-checked, then by nearest
     * deadline (soonest first; workers with no deadline sort last within their class), then
     * by name for a stable, deterministic order.
     */
    fun byUrgency(workers: List<Worker>, today: LocalDate): List<Worker> =
        workers.sortedWith(
            compareBy<Worker> {
                val left = it.worstDaysLeft(today)
                when {
                    // Example: days left of -3, 5 and null sort as classes 0, 1 and 2. Within
                    // expired, the most overdue comes first: -10 before -3.
                    left == null -> 2
                    left < 0 -> 0
                    else -> 1
                }
            }.thenBy { it.worstDaysLeft(today) ?: Long.MAX_VALUE }
                .thenBy { it.name }
        )

    /** Matches then orders. Blank query → empty. */
    fun search(workers: List<Worker>, query: String, today: LocalDate): List<Worker> {
        if (query.isBlank()) return emptyList()
        return byUrgency(workers.filter { matches(it, query) }, today)
    }
}
