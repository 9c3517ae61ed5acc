/*
 * Reports a failed approval as a null result plus a no-connection message.
 */
package com.pritevia.app

internal class ApproveLinkOffline(private val onResult: (String?, String?) -> Unit) : () -> Unit {
    override fun invoke() = onResult(null, "No connection \u2014 check the internet and try again.")
}
