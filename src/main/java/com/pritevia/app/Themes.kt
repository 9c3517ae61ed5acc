package com.pritevia.app

/**
 * Alternative colour schemes the user can switch to at runtime.
 *
 * Convention for each palette:
 *   - accent   = the brand primary colour,
 *   - orange   = the call-to-action colour,
 *   - blue     = the calm information colour,
 *   - valid/expired = the status colours; amber = the caution step between.
 */
object Themes {

    /**
     * Must equal an id in ALL, because ThemeStore returns it for missing or unknown ids.
     */
    const val DEFAULT_ID = "safety"

    /** Deep safety green as the brand, safety orange as the call to action. */
    val SAFETY = ThemePalette(
        id = "safety", name = "Safety Green",
        look = "Deep safety green · safety orange · steel blue",
        bg = 0xFFEEF3EE.toInt(), card = 0xFFFFFFFF.toInt(), ink = 0xFF152219.toInt(),
        muted = 0xFF5D7263.toInt(), line = 0xFFD9E5DC.toInt(),
        accent = 0xFF0C5A36.toInt(), accentDeep = 0xFF0A3D27.toInt(),
        orange = 0xFFF26A1B.toInt(), blue = 0xFF1668B4.toInt(),
        blueDark = 0xFF0F4D87.toInt(), soft = 0xFFE3F2E8.toInt(), primaryBtn = 0xFF0A3D27.toInt(),
        valid = 0xFF0C5A36.toInt(), expired = 0xFFB4232A.toInt(), amber = 0xFF8A5A00.toInt(),
        notChecked = 0xFF616161.toInt(),
    )

    /** Deep ocean blue brand with a coral call to action. */
    val OCEAN = ThemePalette(
        id = "ocean", name = "Ocean Blue",
        look = "Deep sea blue · coral · teal",
        bg = 0xFFEAF3FA.toInt(), card = 0xFFFFFFFF.toInt(), ink = 0xFF122A3A.toInt(),
        muted = 0xFF59707F.toInt(), line = 0xFFD3E3EE.toInt(),
        accent = 0xFF0E6DB3.toInt(), accentDeep = 0xFF0B4A73.toInt(),
        orange = 0xFFFF7A59.toInt(), blue = 0xFF0D9488.toInt(),
        blueDark = 0xFF0B7268.toInt(), soft = 0xFFE1F0FA.toInt(), primaryBtn = 0xFF0B4A73.toInt(),
        valid = 0xFF0E6DB3.toInt(), expired = 0xFFB4232A.toInt(), amber = 0xFF8A5A00.toInt(),
        notChecked = 0xFF616161.toInt(),
    )

    /** Warm rose/sunset brand with an amber call to action and a teal calm colour. */
    val SUNSET = ThemePalette(
        id = "sunset", name = "Sunset Rose",
        look = "Deep rose · sunset amber · teal",
        bg = 0xFFFAF1EC.toInt(), card = 0xFFFFFFFF.toInt(), ink = 0xFF2C1620.toInt(),
        muted = 0xFF7E5F6A.toInt(), line = 0xFFEED9D1.toInt(),
        accent = 0xFFA4133C.toInt(), accentDeep = 0xFF5C1030.toInt(),
        orange = 0xFFF58A1F.toInt(), blue = 0xFF1D7A74.toInt(),
        blueDark = 0xFF145550.toInt(), soft = 0xFFFBE8EF.toInt(), primaryBtn = 0xFF5C1030.toInt(),
        valid = 0xFFA4133C.toInt(), expired = 0xFFB4232A.toInt(),
        amber = 0xFF8A5A00.toInt(), notChecked = 0xFF616161.toInt(),
    )

    /** Royal violet brand with a gold call to action and a steel calm colour. */
    val ROYAL = ThemePalette(
        id = "royal", name = "Royal Gold",
        look = "Royal violet · gold · steel blue",
        bg = 0xFFF2EFFA.toInt(), card = 0xFFFFFFFF.toInt(), ink = 0xFF231736.toInt(),
        muted = 0xFF6F6390.toInt(), line = 0xFFDDD5EF.toInt(),
        accent = 0xFF5B2EA6.toInt(), accentDeep = 0xFF341761.toInt(),
        orange = 0xFFE8A812.toInt(), blue = 0xFF2F7FC4.toInt(),
        blueDark = 0xFF1F5C94.toInt(), soft = 0xFFEFE8FB.toInt(), primaryBtn = 0xFF341761.toInt(),
        valid = 0xFF5B2EA6.toInt(), expired = 0xFFB4232A.toInt(),
        amber = 0xFF8A5A00.toInt(), notChecked = 0xFF616161.toInt(),
    )

    /**
     * Ids must be unique, because byId returns the first match.
     */
    val ALL: List<ThemePalette> = listOf(SAFETY, OCEAN, SUNSET, ROYAL)

    /**
     * Unknown ids fall back to SAFETY, the same scheme as DEFAULT_ID.
     */
    fun byId(id: String): ThemePalette = ALL.firstOrNull { it.id == id } ?: SAFETY

    // ---- WCAG contrast (sRGB) ----
    private fun lumChannel(c: Int): Double {
        val s = c / 255.0
        // Converts an sRGB channel to linear light, with a straight segment below 0.03928. Channel
        // 255 gives 1.0, 0 gives 0, and 128 gives about 0.216.
        return if (s <= 0.03928) s / 12.92 else Math.pow((s + 0.055) / 1.055, 2.4)
    }

    private fun luminance(argb: Int): Double {
        // Alpha bits are ignored, so a translucent colour is measured as if it were opaque.
        val r = lumChannel((argb shr 16) and 0xFF)
        val g = lumChannel((argb shr 8) and 0xFF)
        val b = lumChannel(argb and 0xFF)
        // Relative luminance runs from 0 (black) to 1 (white), with green weighted most.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** WCAG contrast ratio between two opaque colours (1 .. 21). */
    fun contrastRatio(fg: Int, bg: Int): Double {
        val l1 = luminance(fg)
        val l2 = luminance(bg)
        // Argument order does not matter because the lighter colour is always the numerator.
        val hi = maxOf(l1, l2)
        val lo = minOf(l1, l2)
        // The 0.05 offset keeps the ratio finite. White on black gives 1.05 / 0.05 = 21, and equal
        // colours give 1.
        return (hi + 0.05) / (lo + 0.05)
    }

    /** Readable = body text ≥ 4.5:1, large text ≥ 3:1. */
    fun readable(fg: Int, bg: Int, largeText: Boolean = false): Boolean =
        contrastRatio(fg, bg) >= if (largeText) 3.0 else 4.5
}
