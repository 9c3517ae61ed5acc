/*
 * Wraps a no-argument lambda as a callable object that just forwards to it.
 */
package com.pritevia.app

internal class AnswerOnceFire(private val fire: () -> Unit) : () -> Unit {
    override fun invoke() = fire()
}
