package com.pritevia.app

/** One colour scheme: its id, display name, a short description of its look, and its colour tokens.
 *  `bg` is the screen background, `card` the surface, `ink` the heading text,
 *  `muted` the secondary text. */
data class ThemePalette(
    val id: String,
    val name: String,
    val look: String,
    val bg: Int, val card: Int, val ink: Int, val muted: Int, val line: Int,
    val accent: Int, val accentDeep: Int, val orange: Int,
    val blue: Int, val blueDark: Int, val soft: Int, val primaryBtn: Int,
    val valid: Int, val expired: Int, val amber: Int, val notChecked: Int,
)
