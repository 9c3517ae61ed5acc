/*
 * Reports a fixed no-connection message to a first-link result callback.
 */
package com.pritevia.app

internal class ApplyFirstLinkOffline(private val onResult: (String?) -> Unit) : () -> Unit {
    override fun invoke() = onResult("No connection \u2014 check the internet and try again.")
}
