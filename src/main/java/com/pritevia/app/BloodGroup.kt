package com.pritevia.app

/** The eight ABO/Rh blood groups. */
object BloodGroup {
    val ALL = listOf("A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-")

    fun isValid(s: String?): Boolean = s in ALL
}
