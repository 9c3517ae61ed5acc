package com.pritevia.app

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Date parsing and display helpers. Today is the device's local date.
 */
object Dates {
    private val ISO = DateTimeFormatter.ISO_LOCAL_DATE
    private val MONTHS = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /** Parse a CSV date. Accepted: ISO (2026-06-18), and day-month-year with '-' or '/' where the month
     *  is a number or a short month name (18-06-2026, 18/06/2026, 18-Jun-2026). The year is taken as
     *  written, so a two-digit year is read literally. Returns null for anything unparseable. */
    fun parse(iso: String?): LocalDate? {
        if (iso == null) return null
        val s = iso.trim()
        if (s.isEmpty()) return null
        // The return inside runCatching exits parse on success; an ISO failure falls through to
        // the day-month-year forms.
        runCatching { return LocalDate.parse(s, ISO) }
        val parts = s.split("-", "/")
        return runCatching {
            if (parts.size != 3) return@runCatching null
            val d = parts[0].toInt()
            // An unknown month name gives indexOfFirst -1, plus 1 is 0, which the range check
            // rejects; "Jun" gives 5 + 1 = 6.
            val mo = parts[1].toIntOrNull() ?: (MONTHS.indexOfFirst { it.equals(parts[1], true) } + 1)
            val y = parts[2].toInt()
            // A non-number day or year, or an impossible date like 31-02-2026, throws here and
            // runCatching turns it into null.
            if (mo !in 1..12) null else LocalDate.of(y, mo, d)
        }.getOrNull()
    }

    fun isValidIso(iso: String): Boolean = parse(iso) != null

    fun todayIso(): String = LocalDate.now().toString()

    /** Days from [today] to [expiryIso]: negative = expired. Null for an unparseable or unset date. */
    fun daysLeft(expiryIso: String?, today: LocalDate): Long? =
        parse(expiryIso)?.let { ChronoUnit.DAYS.between(today, it) }

    /** ISO → "18-Jun-2026". Unparseable input is returned unchanged (null becomes ""). */
    fun display(iso: String?): String {
        val d = parse(iso) ?: return iso.orEmpty()
        return "%02d-%s-%04d".format(d.dayOfMonth, MONTHS[d.monthValue - 1], d.year)
    }

    /** Excel serial day number (epoch 1899-12-30) → ISO date; null outside 1..60000. */
    fun fromExcelSerial(serial: Double): String? {
        if (serial < 1 || serial > 60000) return null
        return runCatching {
            // toLong drops the fraction (time of day): 45000.75 adds 45000 days. Serial 1 gives
            // 1899-12-31.
            LocalDate.of(1899, 12, 30).plusDays(serial.toLong()).toString()
        }.getOrNull()
    }
}
