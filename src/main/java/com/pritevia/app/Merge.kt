package com.pritevia.app

/**
 * Merges an imported worker list into the existing roster.
 */
object Merge {
    data class Result(val workers: List<Worker>, val updated: Int, val added: Int, val kept: Int)

    /** Iqama is the primary key. An incoming worker with an Iqama that is not
     *  found falls back to the serial, but only matches an existing worker
     *  without an Iqama; an incoming worker without an Iqama is matched by
     *  serial. Matched workers are merged in place, unmatched ones appended. */
    fun merge(existing: List<Worker>, incoming: List<Worker>): Result {
        val out = existing.toMutableList()
        /**
         * One flag per existing worker; appended workers get true, so they never count as kept.
         */
        val touched = MutableList(out.size) { false }
        val byIqama = HashMap<String, Int>()
        val bySerial = HashMap<Int, Int>()
        for ((i, w) in out.withIndex()) {
            // If existing workers share an Iqama or serial, the later index wins.
            w.iqama?.let { byIqama[it] = i }
            bySerial[w.serial] = i
        }
        var updated = 0
        var added = 0
        for (w in incoming) {
            val iq = w.iqama
            val idx = if (iq != null) {
                // The serial fallback only claims a worker without an Iqama, so workers with two
                // different Iqamas and the same serial never merge.
                byIqama[iq] ?: bySerial[w.serial]?.takeIf { out[it].iqama == null }
            } else {
                bySerial[w.serial]
            }
            if (idx == null) {
                out.add(w)
                touched.add(true)
                // Index new workers so later incoming duplicates merge into them instead of being
                // appended again.
                w.iqama?.let { byIqama[it] = out.lastIndex }
                bySerial[w.serial] = out.lastIndex
                added++
            } else {
                // A worker matched by several incoming entries counts as updated once; each entry
                // still merges in order.
                val wasTouched = touched[idx]
                out[idx] = mergeWorker(out[idx], w)
                // A serial match gives the worker the incoming Iqama: index it, so a later entry with
                // that Iqama merges here too.
                iq?.let { byIqama[it] = idx }
                if (!wasTouched) {
                    touched[idx] = true
                    updated++
                }
            }
        }
        /**
         * Existing workers no incoming entry matched. Example: 5 existing and 3 matched gives kept
         * 2.
         */
        val kept = touched.count { !it }
        /**
         * Sorting only at the end keeps the indices in byIqama and bySerial valid during the loop.
         */
        return Result(out.sortedBy { it.serial }, updated, added, kept)
    }

    private fun mergeWorker(old: Worker, nw: Worker): Worker {
        val docs = mutableMapOf<DocType, DocState>()
        for (t in DocType.entries) {
            val o = old.doc(t)
            val n = nw.doc(t)
            // Verified documents are kept as they are; others take the imported data.
            val merged = if (o.verified) o else o.copy(
                expiryIso = n.expiryIso ?: o.expiryIso,
                status = DocStatus.NOT_CHECKED,
                extra = n.extra,
            )
            docs[t] = merged
        }
        return old.copy(
            name = nw.name,
            iqama = nw.iqama ?: old.iqama,
            company = nw.company,
            dobIso = nw.dobIso ?: old.dobIso,
            passportNo = nw.passportNo ?: old.passportNo,
            docs = docs,
            fileIqamaStatus = nw.fileIqamaStatus ?: old.fileIqamaStatus,
            fileInsStatus = nw.fileInsStatus ?: old.fileInsStatus,
            nationality = nw.nationality ?: old.nationality,
            nationalIdNo = nw.nationalIdNo ?: old.nationalIdNo,
            nationalIdAttachments = old.nationalIdAttachments,
            bloodGroup = nw.bloodGroup ?: old.bloodGroup,
            // These fields are always kept from the existing record.
            mobileNumber = old.mobileNumber,
            grossMonthlySalary = old.grossMonthlySalary,
            joiningDateIso = old.joiningDateIso,
            leaveTakenDays = old.leaveTakenDays,
            leaveTakenPaidSar = old.leaveTakenPaidSar,
            profilePhoto = old.profilePhoto,
        )
    }
}
