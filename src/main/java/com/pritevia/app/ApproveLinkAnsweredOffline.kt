/*
 * Answers a two-part callback with a null result and the no-connection message.
 */
package com.pritevia.app

internal class ApproveLinkAnsweredOffline(private val onResult: (String?, String?) -> Unit) : () -> Unit {
    override fun invoke() = onResult(null, "No connection \u2014 check the internet and try again.")
}
