/*
 * A shared callback that does nothing, for places that need a () -> Unit handler.
 */
package com.pritevia.app

internal object DrawerNoOp : () -> Unit {
    override fun invoke() = Unit
}
