package com.pritevia.app

import java.time.LocalDate

/**
 * Pure predicate: does a worker belong to the company group and match the chosen
 * document status? DocType is optional — null means any document type.
 */
object WorkerFilter {
    fun matches(w: Worker, companyGroup: String?, type: DocType?, status: StatusFilter, today: LocalDate): Boolean {
        if (companyGroup != null && w.companyGroup() != companyGroup) return false
        // ALL skips the document checks, so any worker in the group matches.
        if (status == StatusFilter.ALL) return true
        // With no type chosen, one document in the given status is enough for a match.
        val choices = if (type == null) DocType.values().toList() else listOf(type)
        for (dt in choices) {
            val mine = when (status) {
                StatusFilter.EXPIRED -> Dashboard.classify(w, dt, today) == DocClass.EXPIRED
                // Uses isExpiring with a 30-day window, not classify.
                StatusFilter.EXPIRING30 -> Dashboard.isExpiring(w, dt, today, 30)
                StatusFilter.NOT_CHECKED -> Dashboard.classify(w, dt, today) == DocClass.NOT_CHECKED
                StatusFilter.VALID -> Dashboard.classify(w, dt, today) == DocClass.VALID
                // Never reached because of the early return; it is listed so the when covers every
                // value.
                StatusFilter.ALL -> true
            }
            if (mine) return true
        }
        return false
    }
}
