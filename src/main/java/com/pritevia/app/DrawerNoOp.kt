package com.pritevia.app

/**
 * Single shared do-nothing callback; every use is the same instance.
 */
private object DrawerNoOp : () -> Unit {
    override fun invoke() = Unit
}
