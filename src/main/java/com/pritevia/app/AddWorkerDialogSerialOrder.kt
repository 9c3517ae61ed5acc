package com.pritevia.app

/** Orders workers by serial, ascending. */
internal class AddWorkerDialogSerialOrder : Comparator<Worker> {
    /**
     * Equal serials compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Worker, b: Worker): Int = compareValues(a.serial, b.serial)
}
