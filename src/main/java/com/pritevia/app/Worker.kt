/*
 * Worker is an immutable record of one employee and the state of each of its documents. It answers
 * expiry questions by passing each DocType's expiry through Dates.daysLeft and taking the smallest
 * result. It also round-trips itself through a hand-built JSON string: toJson writes every field
 * under the property names that fromJson reads back. fromJson falls back to a default for a
 * missing or mistyped value, and returns null only when Json.obj gives nothing or serial or name
 * can't be read. Both directions walk DocType.values(), so every type ends up with a docs entry.
 */
package com.pritevia.app

import java.time.LocalDate

/**
 * One DocCheck employee. The docs map defaults to an entry for every [DocType].
 */
data class Worker(
    val serial: Int,
    val name: String,
    val iqama: String?,
    val company: String,
    // Project code
    val projectId: String = "",
    // Optional DOB + passport.
    val dobIso: String? = null,
    val passportNo: String? = null,
    val docs: Map<DocType, DocState> = DocType.values().associateWith { DocState() },
    val iqamaMissing: Boolean = false,
    val fileIqamaStatus: String? = null,
    val fileInsStatus: String? = null,
    val nationality: String? = null,
    val nationalIdNo: String? = null,
    val nationalIdAttachments: List<Attachment> = emptyList(),
    val bloodGroup: String? = null,
    // Mobile + salary + joining + leave snapshot.
    val mobileNumber: String? = null,
    val grossMonthlySalary: Long? = null,
    val joiningDateIso: String? = null,
    val leaveTakenDays: Int = 0,
    val leaveTakenPaidSar: Long? = null,
    // Headshot attachment + a small thumbnail string. Both NULL when there
    // is no photo.
    val profilePhoto: Attachment? = null,
    val photoThumb: String? = null,
    // Passthrough map of extra fields, kept verbatim.
    val webExtra: Map<String, Any?> = emptyMap(),
) {
    /** The state for a type, or a default state when the map has none. */
    fun doc(type: DocType): DocState = docs[type] ?: DocState()

    /** The grouping company. */
    fun companyGroup(): String = company

    /** The expiry to count down for a type. */
    fun expiryOnRecord(type: DocType): String? = doc(type).expiryIso

    /** Worst (lowest) days-left across all document types, or null if none
     *  carries an expiry. */
    fun worstDaysLeft(today: LocalDate): Long? =
        DocType.values().mapNotNull { Dates.daysLeft(expiryOnRecord(it), today) }.minOrNull()

    /** True when any document type is already past its expiry date. */
    fun hasExpiredDocument(today: LocalDate): Boolean {
        // worstDaysLeft is null when no type has an expiry that Dates.daysLeft can count.
        val worst = worstDaysLeft(today)
        // A null worst becomes Long.MAX_VALUE, so a worker with no countable expiry reads as not
        // expired. A worst of -3 gives true, and a worst of 0 (expiring today) gives false.
        return (worst ?: Long.MAX_VALUE) < 0
    }

    // Serialize the native model to a JSON string (the cached worker list).
    fun toJson(): String {
        // The JSON is built by plain appends, so each string must pass through Json.esc or
        // Json.escNull, and numbers and booleans are appended bare, for the result to stay valid
        // JSON.
        return buildString {
            append("{")
            append("\"serial\":").append(serial).append(',')
            append("\"name\":").append(Json.esc(name)).append(',')
            append("\"iqama\":").append(Json.escNull(iqama)).append(',')
            append("\"company\":").append(Json.esc(company)).append(',')
            append("\"projectId\":").append(Json.esc(projectId)).append(',')
            append("\"dobIso\":").append(Json.escNull(dobIso)).append(',')
            append("\"passportNo\":").append(Json.escNull(passportNo)).append(',')
            append("\"iqamaMissing\":").append(iqamaMissing).append(',')
            append("\"fileIqamaStatus\":").append(Json.escNull(fileIqamaStatus)).append(',')
            append("\"fileInsStatus\":").append(Json.escNull(fileInsStatus)).append(',')
            append("\"nationality\":").append(Json.escNull(nationality)).append(',')
            append("\"nationalIdNo\":").append(Json.escNull(nationalIdNo)).append(',')
            append("\"bloodGroup\":").append(Json.escNull(bloodGroup)).append(',')
            append("\"mobileNumber\":").append(Json.escNull(mobileNumber)).append(',')
            // A nullable Long is written as a bare number or the literal null, never quoted, so
            // fromJson's Number cast reads it back.
            append("\"grossMonthlySalary\":")
                .append(if (grossMonthlySalary != null) grossMonthlySalary.toString() else "null").append(',')
            append("\"joiningDateIso\":").append(Json.escNull(joiningDateIso)).append(',')
            append("\"leaveTakenDays\":").append(leaveTakenDays).append(',')
            append("\"leaveTakenPaidSar\":")
                .append(if (leaveTakenPaidSar != null) leaveTakenPaidSar.toString() else "null").append(',')
            // The photo is written inline with the four keys parseAttachment expects. A missing
            // photo becomes JSON null, which parseAttachment turns back into null.
            append("\"profilePhoto\":")
                .append(
                    if (profilePhoto != null)
                        "{\"fileName\":${Json.esc(profilePhoto.fileName)},\"displayName\":${Json.esc(profilePhoto.displayName)},\"mime\":${Json.esc(profilePhoto.mime)},\"sizeBytes\":${profilePhoto.sizeBytes}}"
                    else "null"
                ).append(',')
            append("\"photoThumb\":").append(Json.escNull(photoThumb)).append(',')
            // Attachments use the same four-key shape as the photo, so parseAttachments can read
            // each entry back.
            append("\"nationalIdAttachments\":[")
                .append(nationalIdAttachments.joinToString(",") { att ->
                    "{\"fileName\":${Json.esc(att.fileName)},\"displayName\":${Json.esc(att.displayName)},\"mime\":${Json.esc(att.mime)},\"sizeBytes\":${att.sizeBytes}}"
                })
                .append("],")
            // Each DocType is written through doc(t), so a type missing from the map still appears
            // with default state. The status is written by enum name inside quotes without
            // escaping.
            append("\"docs\":{")
                .append(DocType.values().joinToString(",") { t ->
                    val d = doc(t)
                    "\"${t.name}\":{" +
                        "\"expiryIso\":${Json.escNull(d.expiryIso)}," +
                        "\"status\":\"${d.status.name}\"," +
                        "\"verified\":${d.verified}," +
                        "\"checkedIso\":${Json.escNull(d.checkedIso)}," +
                        "\"source\":${Json.escNull(d.source)}," +
                        "\"extra\":${Json.escNull(d.extra)}," +
                        "\"attachments\":[${d.attachments.joinToString(",") { a ->
                            "{\"fileName\":${Json.esc(a.fileName)},\"displayName\":${Json.esc(a.displayName)},\"mime\":${Json.esc(a.mime)},\"sizeBytes\":${a.sizeBytes}}"
                        }}]" +
                        "}"
                })
            // This closes the docs object and adds the comma that webExtra needs, because webExtra
            // is the last field.
            append("},")
            // webExtra goes through Json.write, and fromJson reads it back with Json.strMap.
            append("\"webExtra\":").append(Json.write(webExtra))
            append("}")
        }
    }

    // These parsers are stateless and used by fromJson to turn loosely typed parsed JSON into
    // attachments.
    companion object {
        fun parseAttachment(raw: Any?): Attachment? {
            // Input that is not a map gives no attachment rather than an error.
            val m = raw as? Map<*, *> ?: return null
            // A return in the argument list ends the whole call before any Attachment is built.
            // fileName and mime must be strings, displayName falls back to fileName and then to
            // "", and a missing or non-numeric sizeBytes becomes 0.
            return Attachment(
                fileName = m["fileName"] as? String ?: return null,
                displayName = m["displayName"] as? String ?: (m["fileName"] as? String ?: ""),
                mime = m["mime"] as? String ?: return null,
                sizeBytes = (m["sizeBytes"] as? Number)?.toLong() ?: 0L,
            )
        }

        /**
         * A non-list gives an empty list, and a bad entry is dropped instead of failing the list.
         * For example, [{fileName:"a",mime:"x"},{fileName:"b"}] yields one attachment with
         * displayName "a" and sizeBytes 0.
         */
        fun parseAttachments(raw: Any?): List<Attachment> {
            val arr = raw as? List<*> ?: return emptyList()
            return arr.mapNotNull { item ->
                val m = item as? Map<*, *> ?: return@mapNotNull null
                Attachment(
                    fileName = m["fileName"] as? String ?: return@mapNotNull null,
                    displayName = m["displayName"] as? String ?: (m["fileName"] as? String ?: ""),
                    mime = m["mime"] as? String ?: return@mapNotNull null,
                    sizeBytes = (m["sizeBytes"] as? Number)?.toLong() ?: 0L,
                )
            }
        }

        // Rebuild a Worker from its cached JSON string; null ⇒ treat as absent.
        fun fromJson(raw: String): Worker? {
            // When Json.obj gives nothing for the input, the whole Worker is treated as absent.
            val j = Json.obj(raw) ?: return null
            // serial and name are the only fields whose absence rejects the record. A non-integral
            // serial is truncated by toInt.
            val serial = (j["serial"] as? Number)?.toInt() ?: return null
            val name = j["name"] as? String ?: return null
            val company = j["company"] as? String ?: ""
            // A missing docs object leaves every type with default state.
            val docsJ = j["docs"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
            val docs = mutableMapOf<DocType, DocState>()
            for (t in DocType.values()) {
                val d = docsJ[t.name] as? Map<*, *>
                val attachments = parseAttachments(d?.get("attachments"))
                // A type absent from docs gets DocState() defaults. The attachments parsed above
                // are then unused, and for a null d they are an empty list anyway.
                docs[t] = if (d == null) DocState() else DocState(
                    expiryIso = d["expiryIso"] as? String,
                    status = runCatching {
                        // An unrecognised or missing status makes valueOf throw. runCatching
                        // absorbs that and the status becomes NOT_CHECKED.
                        DocStatus.valueOf(d["status"] as? String ?: "")
                    }.getOrDefault(DocStatus.NOT_CHECKED),
                    verified = d["verified"] as? Boolean ?: false,
                    checkedIso = d["checkedIso"] as? String,
                    source = d["source"] as? String,
                    extra = d["extra"] as? String,
                    attachments = attachments,
                )
            }
            // Numbers arrive as Number and are narrowed with toInt or toLong. leaveTakenDays falls
            // back to 0, while grossMonthlySalary and leaveTakenPaidSar stay null when absent,
            // matching how toJson wrote them.
            return Worker(
                serial = serial,
                name = name,
                iqama = j["iqama"] as? String,
                company = company,
                projectId = j["projectId"] as? String ?: "",
                dobIso = j["dobIso"] as? String,
                passportNo = j["passportNo"] as? String,
                docs = docs,
                iqamaMissing = j["iqamaMissing"] as? Boolean ?: false,
                fileIqamaStatus = j["fileIqamaStatus"] as? String,
                fileInsStatus = j["fileInsStatus"] as? String,
                nationality = j["nationality"] as? String,
                nationalIdNo = j["nationalIdNo"] as? String,
                nationalIdAttachments = parseAttachments(j["nationalIdAttachments"]),
                // Only a valid blood group is kept.
                bloodGroup = (j["bloodGroup"] as? String)?.takeIf { BloodGroup.isValid(it) },
                mobileNumber = j["mobileNumber"] as? String,
                grossMonthlySalary = (j["grossMonthlySalary"] as? Number)?.toLong(),
                joiningDateIso = j["joiningDateIso"] as? String,
                leaveTakenDays = (j["leaveTakenDays"] as? Number)?.toInt() ?: 0,
                leaveTakenPaidSar = (j["leaveTakenPaidSar"] as? Number)?.toLong(),
                profilePhoto = parseAttachment(j["profilePhoto"]),
                photoThumb = j["photoThumb"] as? String,
                webExtra = Json.strMap(j["webExtra"]),
            )
        }
    }
}
