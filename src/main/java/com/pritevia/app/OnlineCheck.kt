package com.pritevia.app

/**
 * Online cross-checks for Iqama validity and insurance in Saudi Arabia.
 *
 * - Iqama     → Absher
 * - Insurance → CHI
 *
 * The check page is paired with the typed Iqama number.
 */
object OnlineCheck {

    /** The check page URL for the given kind. */
    fun urlFor(kind: CheckKind): String = when (kind) {
        CheckKind.IQAMA -> "https://www.absher.sa/portal/landing.html"
        CheckKind.INSURANCE -> "https://www.chi.gov.sa/en/ServicesDirectory/pages/eservices-checkinsurance.aspx"
    }

    /** Button label for the given kind. */
    fun openLabel(kind: CheckKind): String = when (kind) {
        CheckKind.IQAMA -> "Check on Absher"
        CheckKind.INSURANCE -> "Check on CHI"
    }

    /**
     * Validate the typed number as a complete 10-digit Iqama and pair it with
     * the check page URL for [kind]. [Pair] = the action, or null + reason line.
     */
    fun prepare(kind: CheckKind, typedNumber: String?): Pair<IqamaCheck.Action?, String?> {
        // Null becomes empty, which fails validation, so null never reaches an Action.
        val ident = typedNumber?.trim() ?: ""
        if (!IqamaCheck.isValidNumber(ident)) {
            return null to "Enter the 10-digit Iqama number to check."
        }
        // The trimmed number is paired, not the raw input.
        return IqamaCheck.Action(urlFor(kind), ident) to null
    }
}
