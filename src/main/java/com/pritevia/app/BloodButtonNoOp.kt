package com.pritevia.app

import kotlin.jvm.internal.Lambda

// Action of the profile dialog's blood button; does nothing.
internal object BloodButtonNoOp : Lambda<Unit>(0), Function0<Unit> {
    /**
     * One shared instance serves every dialog; calling it has no effect.
     */
    override fun invoke() {}
}
