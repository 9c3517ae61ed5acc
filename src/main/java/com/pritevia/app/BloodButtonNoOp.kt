package com.pritevia.app

// Action of the profile dialog's blood button; does nothing.
internal object BloodButtonNoOp : () -> Unit {
    /**
     * One shared instance serves every dialog; calling it has no effect.
     */
    override fun invoke() {}
}
