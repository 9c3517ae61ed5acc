package com.pritevia.app

import java.time.LocalDate

/**
 * Translates between the phone's [Worker]/[ProjectData] model and the web's string-keyed
 * JSON shape (plain maps and lists), in both directions.
 *
 *   - `workerToWeb(w)` emits the web contract keys for a worker.
 *   - web worker keys the phone doesn't model ride along in `webExtra` on the way in and are
 *     re-emitted verbatim on the way out.
 */
object CloudMapper {

    /** API docKey ("iqama"/"insurance"/"passport"/"licence") ↔ phone [DocType]. */
    val WEB_DOC_KEY: Map<DocType, String> = mapOf(
        DocType.IQAMA to "iqama",
        DocType.INSURANCE to "insurance",
        DocType.PASSPORT to "passport",
        DocType.LICENCE to "licence",
    )

    // Worker top-level keys that are NOT free web fields (phone models them directly).
    private val MAPPED_WEB_KEYS = setOf(
        "serial", "name", "iqama", "iqamaMissing", "company", "dob",
        "nationality", "bloodGroup", "mobile", "grossMonthlySalary", "joiningISO",
        "leaveTakenDays", "leaveTakenPaidSar", "passportNo", "nationalIdNo",
        "fileIqamaStatus", "fileInsStatus", "docs", "photoThumb",
    )
    // Worker keys written and read by their own dedicated code, never through `webExtra`.
    private val PHONE_ONLY_KEYS = setOf("projectId", "profilePhoto", "nationalIdAttachments")

    /** Stable phone↔web worker identity: iqama when present, else the worker's serial. */
    fun matchKey(w: Worker): String = w.iqama?.let { "iq:$it" } ?: "serial:${w.serial}"

    // ── worker-level translation ─────────────────────────────────────────────

    /** Derive the web traffic-light status for one doc: a verified doc reports its
     *  [DocStatus]; otherwise its expiry vs today; otherwise the worker's file status for
     *  that doc; else "nodata". */
    fun webStatusOf(w: Worker, type: DocType, today: LocalDate): String {
        val d = w.doc(type)
        // A verified doc reports its stored status even when the expiry says otherwise, and
        // NOT_CHECKED gives "nodata" without falling back to the expiry.
        if (d.verified) {
            return when (d.status) {
                DocStatus.VALID -> "valid"
                DocStatus.EXPIRED -> "expired"
                DocStatus.NOT_CHECKED -> "nodata"
            }
        }
        // Reached only for an unverified doc. An expiry of today gives 0 days left and counts as
        // "valid"; yesterday gives -1 and "expired".
        Dates.daysLeft(d.expiryIso, today)?.let { left ->
            return if (left >= 0) "valid" else "expired"
        }
        val filed = when (type) {
            DocType.IQAMA -> w.fileIqamaStatus
            DocType.INSURANCE -> w.fileInsStatus
            else -> null
        }
        return when {
            // Case-insensitive, so "VALID" matches; a null file status or any other text gives
            // "nodata". Passport and licence never use a file status.
            filed.equals("Valid", true) -> "valid"
            filed.equals("Expired", true) -> "expired"
            else -> "nodata"
        }
    }

    /** Phone [Worker] → the web worker JSON shape (string keys). */
    fun workerToWeb(w: Worker, today: LocalDate): Map<String, Any?> = buildMap {
        // Written as Long; workerFromWeb accepts any Number and narrows it back to Int.
        put("serial", w.serial.toLong())
        put("name", w.name)
        put("iqama", w.iqama)
        put("iqamaMissing", w.iqamaMissing)
        put("company", w.company)
        put("dob", w.dobIso)
        put("nationality", w.nationality)
        put("bloodGroup", w.bloodGroup)
        // "" when the phone has no mobile number.
        put("mobile", w.mobileNumber ?: "")
        put("grossMonthlySalary", w.grossMonthlySalary)
        // `joiningISO` prefers the phone's join date, then the one kept in webExtra.
        put("joiningISO", w.joiningDateIso ?: w.webExtra["joiningISO"])
        put("leaveTakenDays", w.leaveTakenDays.toLong())
        put("leaveTakenPaidSar", w.leaveTakenPaidSar)
        put("passportNo", w.passportNo)
        put("nationalIdNo", w.nationalIdNo)
        put("fileIqamaStatus", w.fileIqamaStatus)
        put("fileInsStatus", w.fileInsStatus)
        put("docs", buildMap {
            for (t in DocType.values()) {
                val d = w.doc(t)
                // getValue throws for a DocType missing from WEB_DOC_KEY, so a new DocType needs
                // an entry there before any worker is written or read.
                put(WEB_DOC_KEY.getValue(t), buildMap<String, Any?> {
                    put("expiry", d.expiryIso)
                    put("status", webStatusOf(w, t, today))
                    put("verified", d.verified)
                    put("checked", d.checkedIso)
                    put("source", d.source)
                    put("note", d.extra)
                    // Emitted only when present.
                    if (d.attachments.isNotEmpty()) {
                        put("attachments", d.attachments.map { attachmentToMap(it) })
                    }
                })
            }
        })
        // Worker-level extras that aren't modelled fields, re-emitted verbatim.
        for ((k, v) in w.webExtra) if (k !in MAPPED_WEB_KEYS && k !in PHONE_ONLY_KEYS) put(k, v)
        // Keys from PHONE_ONLY_KEYS, emitted under the same keys workerFromWeb reads.
        put("projectId", w.projectId)
        w.profilePhoto?.let { put("profilePhoto", attachmentToMap(it)) }
        // Small per-worker photo thumbnail; absent when the worker has none.
        w.photoThumb?.let { put("photoThumb", it) }
        if (w.nationalIdAttachments.isNotEmpty()) {
            put("nationalIdAttachments", w.nationalIdAttachments.map { attachmentToMap(it) })
        }
    }

    private fun attachmentToMap(a: Attachment): Map<String, Any?> = mapOf(
        "fileName" to a.fileName,
        "displayName" to a.displayName,
        "mime" to a.mime,
        "sizeBytes" to a.sizeBytes,
    )

    private fun attachmentFromMap(raw: Any?): Attachment? {
        // Only the Map type is checked here; key and value types are erased and not verified.
        val m = raw as? Map<String, Any?> ?: return null
        // fileName and mime are required; a missing displayName falls back to fileName and a
        // missing size to 0.
        val fileName = m["fileName"] as? String ?: return null
        val mime = m["mime"] as? String ?: return null
        return Attachment(
            fileName = fileName,
            displayName = m["displayName"] as? String ?: fileName,
            mime = mime,
            sizeBytes = (m["sizeBytes"] as? Number)?.toLong() ?: 0L,
        )
    }

    private fun attachmentsFromList(raw: Any?): List<Attachment> =
        (raw as? List<*>)?.mapNotNull { attachmentFromMap(it) } ?: emptyList()

    /** Web worker JSON → phone [Worker]; fields absent on the web get safe defaults.
     *  Returns null if not a worker. */
    fun workerFromWeb(m: Map<String, Any?>): Worker? {
        // Without a numeric serial or a string name the worker is rejected, and stateFromWeb drops
        // it. toInt truncates a fractional serial, e.g. 12.7 becomes 12.
        val serial = (m["serial"] as? Number)?.toInt() ?: return null
        val name = m["name"] as? String ?: return null
        val docs = LinkedHashMap<DocType, DocState>()
        val docsJson = m["docs"] as? Map<String, Any?> ?: emptyMap()
        for (t in DocType.values()) {
            val node = docsJson[WEB_DOC_KEY.getValue(t)] as? Map<String, Any?>
            // Only a verified doc carries the web status; anything else is NOT_CHECKED.
            val verified = node?.get("verified") as? Boolean ?: false
            val s = node?.get("status") as? String
            // An unverified doc's web status is discarded here; workerToWeb recomputes it from the
            // expiry or the file status.
            val status = when {
                verified && s == "valid" -> DocStatus.VALID
                verified && s == "expired" -> DocStatus.EXPIRED
                else -> DocStatus.NOT_CHECKED
            }
            docs[t] = DocState(
                expiryIso = node?.get("expiry") as? String,
                status = status,
                verified = verified,
                checkedIso = node?.get("checked") as? String,
                source = node?.get("source") as? String,
                extra = node?.get("note") as? String,
                // Absent → empty.
                attachments = attachmentsFromList(node?.get("attachments")),
            )
        }
        val unknown = LinkedHashMap<String, Any?>()
        // Mapped and phone-only keys are kept out of webExtra because workerToWeb re-emits
        // webExtra after the modelled fields, where a stale copy would overwrite the fresh value.
        for ((k, v) in m) if (k !in MAPPED_WEB_KEYS && k !in PHONE_ONLY_KEYS) unknown[k] = v
        // "" normalises to null.
        val mobile = (m["mobile"] as? String)?.takeIf { it.isNotEmpty() }
        val nationalIdNo = m["nationalIdNo"] as? String
        // Absent → empty.
        val nationalIdAttachments = attachmentsFromList(m["nationalIdAttachments"])
        // A blood group that fails BloodGroup.isValid becomes null and, being a mapped key, is not
        // kept in webExtra either, so it is gone on the next write.
        val bloodGroup = (m["bloodGroup"] as? String)?.takeIf { BloodGroup.isValid(it) }
        val grossMonthlySalary = (m["grossMonthlySalary"] as? Number)?.toLong()
        val joiningDateIso = m["joiningISO"] as? String
        val leaveTakenDays = (m["leaveTakenDays"] as? Number)?.toInt() ?: 0
        val leaveTakenPaidSar = (m["leaveTakenPaidSar"] as? Number)?.toLong()
        val profilePhoto = attachmentFromMap(m["profilePhoto"])
        // Absent on the web → null.
        val photoThumb = m["photoThumb"] as? String
        return Worker(
            serial = serial,
            name = name,
            iqama = m["iqama"] as? String,
            company = m["company"] as? String ?: "Unknown",
            projectId = m["projectId"] as? String ?: "",
            dobIso = m["dob"] as? String,
            passportNo = m["passportNo"] as? String,
            docs = docs,
            iqamaMissing = m["iqamaMissing"] as? Boolean ?: (m["iqama"] == null),
            fileIqamaStatus = m["fileIqamaStatus"] as? String,
            fileInsStatus = m["fileInsStatus"] as? String,
            nationality = m["nationality"] as? String,
            nationalIdNo = nationalIdNo,
            nationalIdAttachments = nationalIdAttachments,
            bloodGroup = bloodGroup,
            mobileNumber = mobile,
            grossMonthlySalary = grossMonthlySalary,
            joiningDateIso = joiningDateIso,
            leaveTakenDays = leaveTakenDays,
            leaveTakenPaidSar = leaveTakenPaidSar,
            profilePhoto = profilePhoto,
            photoThumb = photoThumb,
            webExtra = unknown,
        )
    }

    // ── state-level translation ──────────────────────────────────────────────

    /** Phone state → web `state` object. [shell] carries the extra top-level keys
     *  (theme/layout/alertsEnabled/lastAlertDate/userName) copied in first. */
    fun stateToWeb(
        workers: List<Worker>,
        projects: ProjectData,
        currentId: String,
        shell: Map<String, Any?>,
        importDates: Map<String, String?>,
        rev: Long,
        resetAt: Long?,
        today: LocalDate,
        userPhotoThumb: String? = null,
    ): Map<String, Any?> = buildMap {
        // The shell goes in first so the puts below override it; a "v" carried in the shell from
        // stateFromWeb is always replaced by 1.
        putAll(shell)
        put("v", 1L)
        var currentIndex = 0
        val projectMaps = projects.projects.mapIndexed { i, p ->
            // Workers without a project belong to the "default" project.
            val workersOfP = workers.filter { it.projectId == p.id || (it.projectId.isEmpty() && p.id == "default") }
            // If currentId matches no project, currentIndex stays 0 and the first project is
            // reported as current.
            if (p.id == currentId) currentIndex = i
            buildMap<String, Any?> {
                put("name", p.name)
                put("workers", workersOfP.map { workerToWeb(it, today) })
                // Import dates are looked up by project name, not by id.
                put("importDate", importDates[p.name])
            }
        }
        put("projects", projectMaps)
        put("current", currentIndex.toLong())
        put("rev", rev)
        if (resetAt != null) put("resetAt", resetAt)
        // Account-level avatar thumbnail, only when present.
        if (userPhotoThumb != null) put("userPhotoThumb", userPhotoThumb)
    }

    fun stateFromWeb(m: Map<String, Any?>): CloudState? {
        // A state without a projects list is rejected as a whole; projects without a name are
        // skipped.
        val projJson = m["projects"] as? List<*> ?: return null
        val projects = projJson.mapNotNull { pj ->
            val pm = pj as? Map<String, Any?> ?: return@mapNotNull null
            val pName = pm["name"] as? String ?: return@mapNotNull null
            val iDate = pm["importDate"] as? String
            val ws = (pm["workers"] as? List<*>)?.mapNotNull { wj ->
                (wj as? Map<String, Any?>)?.let { workerFromWeb(Json.strMap(it)) }
            } ?: emptyList()
            CloudProject(pName, iDate, ws)
        }
        // Top-level extras copied into the shell when present.
        val shellKeys = setOf("v", "theme", "layout", "alertsEnabled", "lastAlertDate", "userName")
        val shell = LinkedHashMap<String, Any?>()
        for (k in shellKeys) if (m.containsKey(k)) shell[k] = m[k]
        return CloudState(
            rev = (m["rev"] as? Number)?.toLong() ?: 0L,
            resetAt = (m["resetAt"] as? Number)?.toLong(),
            projects = projects,
            shell = shell,
            currentIndex = (m["current"] as? Number)?.toInt() ?: 0,
            // Account-level avatar thumbnail (null when absent).
            userPhotoThumb = m["userPhotoThumb"] as? String,
        )
    }

    data class CloudProject(val name: String, val importDate: String?, val workers: List<Worker>)

    data class CloudState(
        val rev: Long,
        val resetAt: Long?,
        val projects: List<CloudProject>,
        val shell: Map<String, Any?>,
        val currentIndex: Int,
        // Account-level avatar thumbnail, or null when no photo
        val userPhotoThumb: String? = null,
    )

    // ── first-link reconciliation ────────────────────────────────────────────

    enum class FirstLinkChoice { PHONE, CLOUD, MERGE }

    data class FirstLinkDiff(
        val cloudOnly: List<Worker>,   // in cloud, not on phone (by matchKey)
        val phoneOnly: List<Worker>,   // on phone, not in cloud (by matchKey)
        val equal: Boolean,            // same key-sets AND every shared worker maps to equal cloud JSON
    )

    /** Overlay each cloud twin's webExtra (cloud values win) onto the matching phone worker by
     *  matchKey. Workers with no cloud twin, or whose twin has an empty webExtra, are untouched. */
    fun overlayWebExtra(local: List<Worker>, cloud: List<Worker>): List<Worker> {
        val byKey = cloud.associateBy(::matchKey)
        return local.map { w ->
            val cw = byKey[matchKey(w)]
            // The phone worker is returned as is when there is nothing to overlay.
            if (cw == null || cw.webExtra.isEmpty()) w
            else w.copy(webExtra = LinkedHashMap<String, Any?>().apply {
                putAll(w.webExtra)
                putAll(cw.webExtra)   // cloud values win
            })
        }
    }

    fun firstLinkDiff(local: List<Worker>, cloud: List<Worker>, today: LocalDate): FirstLinkDiff {
        // associateBy keeps the last worker for a duplicated matchKey, so earlier duplicates are
        // never compared.
        val localKeys = local.associateBy(::matchKey)
        val cloudKeys = cloud.associateBy(::matchKey)
        val cloudOnly = cloud.filter { matchKey(it) !in localKeys }
        val phoneOnly = local.filter { matchKey(it) !in cloudKeys }
        // Shared workers are compared only when neither side has a one-sided worker; otherwise
        // equal is already false.
        var equal = cloudOnly.isEmpty() && phoneOnly.isEmpty()
        if (equal) {
            // Same identities — are any shared workers NOT already cloud-identical?
            for ((k, lw) in localKeys) {
                val cw = cloudKeys[k] ?: continue
                // Both sides are rendered with the same today, so derived doc statuses compare
                // alike; any difference in the web shape, webExtra included, makes the lists
                // unequal.
                val lj = Json.write(workerToWeb(lw, today))
                val cj = Json.write(workerToWeb(cw, today))
                if (lj != cj) { equal = false; break }
            }
        }
        return FirstLinkDiff(cloudOnly, phoneOnly, equal)
    }

    /** Reconcile the phone's and the cloud's worker rows for [choice]. */
    fun mergeFirstLink(local: List<Worker>, cloud: List<Worker>, choice: FirstLinkChoice): List<Worker> {
        return when (choice) {
            // PHONE and CLOUD take one side whole, only re-sorted by serial.
            FirstLinkChoice.PHONE -> local.sortedBy { it.serial }
            FirstLinkChoice.CLOUD -> cloud.sortedBy { it.serial }
            FirstLinkChoice.MERGE -> {
                // Union by matchKey; a worker on both sides is combined by mergeSharedWorker.
                val merged = LinkedHashMap<String, Worker>()
                // Cloud rows go in first so a phone row with the same key merges into them. With
                // duplicate keys a later cloud row replaces an earlier one, and a second phone row
                // merges onto the already merged worker.
                for (cw in cloud) merged[matchKey(cw)] = cw
                for (lw in local) {
                    val k = matchKey(lw)
                    val cw = merged[k]
                    merged[k] = if (cw == null) lw else mergeSharedWorker(lw, cw)
                }
                // sortedBy is stable, so workers with the same serial keep the cloud-then-phone
                // insertion order.
                merged.values.sortedBy { it.serial }
            }
        }
    }

    /**
     * serial, name, iqama, iqamaMissing, company and both file statuses always come from the cloud
     * record.
     */
    private fun mergeSharedWorker(phone: Worker, cloud: Worker): Worker {
        // A verified phone doc wins; otherwise take the cloud's doc but keep the phone's attachments.
        val docs = LinkedHashMap<DocType, DocState>()
        for (t in DocType.values()) {
            val pd = phone.doc(t)
            val cd = cloud.doc(t)
            // An unverified phone doc takes every field from the cloud doc except attachments,
            // which always come from the phone, so cloud attachments are dropped even when the
            // phone list is empty.
            docs[t] = if (pd.verified) pd else cd.copy(attachments = pd.attachments)
        }
        // webExtra: union with cloud winning.
        val extra = LinkedHashMap<String, Any?>()
        extra.putAll(phone.webExtra)
        // Cloud values win on keys both sides hold.
        extra.putAll(cloud.webExtra)
        // Start from the cloud record; for the fields below the phone's value wins when set,
        // else the cloud's.
        return cloud.copy(
            projectId = if (phone.projectId.isNotEmpty()) phone.projectId else cloud.projectId,
            dobIso = phone.dobIso ?: cloud.dobIso,
            passportNo = phone.passportNo ?: cloud.passportNo,
            docs = docs,
            nationality = phone.nationality ?: cloud.nationality,
            nationalIdNo = phone.nationalIdNo ?: cloud.nationalIdNo,
            nationalIdAttachments = if (phone.nationalIdAttachments.isNotEmpty())
                phone.nationalIdAttachments else cloud.nationalIdAttachments,
            bloodGroup = phone.bloodGroup ?: cloud.bloodGroup,
            mobileNumber = phone.mobileNumber ?: cloud.mobileNumber,
            grossMonthlySalary = phone.grossMonthlySalary ?: cloud.grossMonthlySalary,
            joiningDateIso = phone.joiningDateIso ?: cloud.joiningDateIso,
            // A phone count of 0 counts as unset.
            leaveTakenDays = if (phone.leaveTakenDays != 0)
                phone.leaveTakenDays else cloud.leaveTakenDays,
            leaveTakenPaidSar = phone.leaveTakenPaidSar ?: cloud.leaveTakenPaidSar,
            profilePhoto = phone.profilePhoto ?: cloud.profilePhoto,
            photoThumb = phone.photoThumb ?: cloud.photoThumb,
            webExtra = extra,
        )
    }
}
