/*
 * Per-status counts; the total adds only valid, expired and notChecked, leaving out the expiring
 * and verified counts.
 */
package com.pritevia.app

data class Buckets(val expired: Int, val expiring30: Int, val expiring60: Int, val expiring90: Int, val valid: Int, val notChecked: Int, val verified: Int) {
    val total get() = valid + expired + notChecked
}
