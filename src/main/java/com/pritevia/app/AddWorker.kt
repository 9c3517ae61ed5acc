package com.pritevia.app

/**
 * Pure helpers for the add-worker flow: next serial number, Iqama validation, and the
 * de-duplicated worker construction.
 */
object AddWorker {

    /** One greater than the highest existing serial (1 for an empty list). */
    fun nextSerial(existing: List<Worker>): Int = (existing.maxOfOrNull { it.serial } ?: 0) + 1

    /** True iff the Iqama is a plain 10-digit number (digits only, exactly 10). */
    fun isValidIqama(iqama: String?): Boolean {
        val s = iqama?.trim() ?: ""
        // Char.isDigit also accepts non-ASCII digits such as Arabic-Indic ones; surrounding
        // whitespace is ignored.
        return s.all { it.isDigit() } && s.length == 10 && s == iqama?.trim()
    }

    /** True if a worker with this Iqama is already on the list. */
    fun alreadyExists(existing: List<Worker>, iqama: String): Boolean =
        existing.any { it.iqama == iqama.trim() }

    /**
     * Build a new [Worker] from the form input, or return the validation error for the first
     * problem found: (worker, null) on success, (null, error) otherwise.
     */
    fun create(
        existing: List<Worker>,
        iqama: String,
        name: String,
        company: String?,
        projectId: String = "",
    ): Pair<Worker?, String?> {
        val iq = iqama.trim()
        // Checks run in order Iqama, name, duplicate; only the first failure is reported.
        if (!isValidIqama(iq)) return null to "Enter the 10-digit Iqama number."
        val nm = name.trim()
        if (nm.isEmpty()) return null to "Enter the worker's name."
        if (alreadyExists(existing, iq)) return null to "This Iqama number is already in the list."
        // A null or blank company becomes "Unspecified".
        val comp = company?.trim().orEmpty().ifEmpty { "Unspecified" }
        // Serial follows the current maximum, e.g. serials 3 and 7 give 8.
        return Worker(serial = nextSerial(existing), name = nm, iqama = iq, company = comp, projectId = projectId) to null
    }
}
