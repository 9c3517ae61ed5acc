package com.pritevia.app

/** The Iqama expiry check: a valid typed number paired with the official page. */
object IqamaCheck {
    data class Action(val url: String, val numberToPaste: String)

    fun isValidNumber(s: String?): Boolean = AddWorker.isValidIqama(s)

    fun prepare(text: String?): Pair<Action?, String?> = OnlineCheck.prepare(CheckKind.IQAMA, text)
}
