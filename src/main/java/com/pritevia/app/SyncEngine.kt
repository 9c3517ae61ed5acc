package com.pritevia.app

import com.pritevia.app.CloudMapper.CloudState
import com.pritevia.app.CloudMapper.FirstLinkDiff
import com.pritevia.app.CloudMapper.firstLinkDiff
import com.pritevia.app.CloudMapper.matchKey
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

/**
 * Pure decisions behind Cloud Sync, kept free of disk and network so they can be unit-tested.
 * Every value type is a JVM `data class` / sealed class; SyncManager threads disk and network around these.
 */
object SyncEngine {

    /** The three outcomes of comparing this phone to the cloud. */
    enum class AdoptDecision { ADOPT, PUSH, NONE }

    /**
     * Which side wins when this phone and the cloud are compared:
     *  - cloud resetAt set and different from the local one  → ADOPT
     *  - cloud rev higher  → ADOPT
     *  - local rev higher  → PUSH
     *  - otherwise  → NONE
     */
    fun cloudAdoptDecision(
        localRev: Long,
        localResetAt: Long?,
        cloudRev: Long,
        cloudResetAt: Long?,
    ): AdoptDecision {
        // A differing reset marker wins before any rev comparison, so the cloud is adopted even
        // when this phone's rev is higher. A null cloud marker never forces adoption.
        if (cloudResetAt != null && localResetAt != cloudResetAt) return AdoptDecision.ADOPT
        if (cloudRev > localRev) return AdoptDecision.ADOPT
        if (localRev > cloudRev) return AdoptDecision.PUSH
        return AdoptDecision.NONE
    }
    /**
     * The pure convergence step.
     *
     *  - cloud resetAt differs and the cloud holds no workers  → adopt an empty worker list, wipe documents.
     *  - else  → take the cloud workers and overlay this phone's own values onto them.
     */
    fun applyRemote(
        localWorkers: List<Worker>,
        localProjects: ProjectData,
        localRev: Long,
        localResetAt: Long?,
        cloud: CloudState,
    ): AdoptResult {
        // A reset cloud that still holds workers does not return here. It falls through to the
        // merge, so wipeDocs stays false.
        if (cloud.resetAt != null && localResetAt != cloud.resetAt) {
            val empty = cloud.projects.none { it.workers.isNotEmpty() }
            if (empty) {
                // The cloud was reset and holds no workers: adopt the empty list, keep the local
                // projects, advance the marker and wipe the local documents.
                return AdoptResult(emptyList(), localProjects, cloud.rev, cloud.resetAt, true)
            }
        }
        // Merge this phone's own values onto the cloud's workers; workers the cloud does not hold
        // are not kept.
        val cloudAll = cloud.projects.flatMap { it.workers }
        // Workers held only on this phone are dropped, because the merge maps over the cloud rows.
        // Sorting by serial gives a stable order whatever the cloud's project grouping.
        val merged = overlayLocalOnly(localWorkers, cloudAll).sortedBy { it.serial }
        // Report whether the merge left any matched worker different from its cloud row, i.e. the
        // phone kept values the cloud did not have.
        val byKeyMerged = cloudAll.associateBy { matchKey(it) }
        var changed = false
        for (l in merged) {
            val c = byKeyMerged[matchKey(l)] ?: continue
            if (l.grossMonthlySalary != c.grossMonthlySalary ||
                l.joiningDateIso != c.joiningDateIso ||
                l.leaveTakenDays != c.leaveTakenDays ||
                l.leaveTakenPaidSar != c.leaveTakenPaidSar ||
                l.fileIqamaStatus != c.fileIqamaStatus ||
                l.fileInsStatus != c.fileInsStatus ||
                l.profilePhoto != c.profilePhoto ||
                l.photoThumb != c.photoThumb ||
                l.nationalIdAttachments != c.nationalIdAttachments ||
                DocType.values().any { l.doc(it).attachments != c.doc(it).attachments }) changed = true
        }
        return AdoptResult(merged, adoptProjects(localProjects, cloud), cloud.rev, cloud.resetAt, false, changed)
    }

    /** The merged layout; [overlayRestored] is true when any merged worker kept values from this
     *  phone that differ from its cloud row. */
    data class AdoptResult(
        val workers: List<Worker>,
        val projects: ProjectData,
        val rev: Long,
        val resetAt: Long?,
        val wipeDocs: Boolean,
        val overlayRestored: Boolean = false,
    )

    /** This phone's safety net against a pull that would otherwise drop local data: for every incoming
     *  worker matched to a local one, the phone's photos, ID attachments and document attachments are
     *  kept, and the detail fields are filled from the phone where the cloud sent none. */
    fun overlayLocalOnly(local: List<Worker>, incoming: List<Worker>): List<Worker> {
        /**
         * With duplicate match keys, associateBy keeps the last worker for each key.
         */
        val localByKey = local.associateBy { matchKey(it) }
        return incoming.map { i ->
            val l = localByKey[matchKey(i)] ?: return@map i
            var w = i
            // Photos the phone holds replace the cloud's.
            if (l.profilePhoto != null) w = w.copy(profilePhoto = l.profilePhoto)
            if (l.photoThumb != null) w = w.copy(photoThumb = l.photoThumb)
            // A phone that holds ID attachments keeps them.
            if (l.nationalIdAttachments.isNotEmpty()) w = w.copy(nationalIdAttachments = l.nationalIdAttachments)
            // Application details (salary/leave/file): where the cloud slot is empty but this phone
            // holds a value, keep this phone's.
            if (w.grossMonthlySalary == null && l.grossMonthlySalary != null) {
                w = w.copy(grossMonthlySalary = l.grossMonthlySalary)
            }
            if (w.joiningDateIso == null && l.joiningDateIso != null) {
                w = w.copy(joiningDateIso = l.joiningDateIso)
            }
            // Zero counts as an empty slot here, so a cloud value of 0 is replaced by any non-zero
            // local count.
            if (w.leaveTakenDays == 0 && l.leaveTakenDays != 0) {
                w = w.copy(leaveTakenDays = l.leaveTakenDays)
            }
            if (w.leaveTakenPaidSar == null && l.leaveTakenPaidSar != null) {
                w = w.copy(leaveTakenPaidSar = l.leaveTakenPaidSar)
            }
            if (w.fileIqamaStatus == null && l.fileIqamaStatus != null) {
                w = w.copy(fileIqamaStatus = l.fileIqamaStatus)
            }
            if (w.fileInsStatus == null && l.fileInsStatus != null) {
                w = w.copy(fileInsStatus = l.fileInsStatus)
            }
            // This reads w after the field copies above. Each document keeps the cloud's other
            // state, and only its attachments may come from this phone.
            val fixed = LinkedHashMap<DocType, DocState>()
            for (t in DocType.values()) {
                val ld = l.doc(t)
                val cd = w.doc(t)
                // The phone's attachments for a document win over the cloud's whenever it has any.
                if (ld.attachments.isNotEmpty()) {
                    fixed[t] = cd.copy(attachments = ld.attachments)
                } else {
                    fixed[t] = cd
                }
            }
            w.copy(docs = fixed)
        }
    }

    /** Adopt the cloud's photo thumbnail onto each local worker, matched by [matchKey], when the
     *  local worker has neither a thumbnail nor a profile photo. No other field is touched. */
    fun adoptMissingThumbs(local: List<Worker>, cloudWorkers: List<Worker>): List<Worker> {
        val cloudByKey = cloudWorkers.associateBy { matchKey(it) }
        return local.map { w ->
            val c = cloudByKey[matchKey(w)]
            // A worker with a profile photo never takes the cloud thumb, even when its own thumb
            // is null.
            if (c?.photoThumb != null && w.photoThumb == null && w.profilePhoto == null) {
                w.copy(photoThumb = c.photoThumb)
            } else {
                w
            }
        }
    }

    /** The Photo sync report, as its screen lines: pure assembly from the given values, so it can be
     *  pinned by tests. The verdict states where the thumbs are missing, and the poll line shows when a
     *  poll last ran and what it decided. */
    fun photoSyncReport(
        email: String?,
        localRev: Long,
        lastCloudRev: Long,
        lastPollAtMs: Long?,
        lastPollOutcome: String?,
        localWorkers: List<Worker>,
        lastCloudThumbCount: Int,
    ): List<String> {
        val localThumbs = localWorkers.count { it.photoThumb != null }
        val lines = mutableListOf<String>()
        lines += "Signed in as ${email ?: "—"}"
        lines += "Revs — this phone: $localRev · last cloud seen: $lastCloudRev"
        // SimpleDateFormat formats in the JVM's default time zone, so the time matches the phone's
        // clock.
        lines += "Last poll: " + (
            if (lastPollAtMs == null) "not run yet"
            else SimpleDateFormat("HH:mm:ss", Locale.US)
                .format(Date(lastPollAtMs)) + " — ${lastPollOutcome ?: "—"}")
        lines += "Photo thumbs — this phone: $localThumbs · cloud (last fetched): $lastCloudThumbCount"
        // The order matters. Failed-poll outcomes are checked before the thumb counts, because
        // after a failure those counts are stale and would point at the wrong side.
        lines += "Verdict: " + when {
            // No poll has run yet, so nothing can be concluded about the photos.
            lastPollAtMs == null -> "no poll has run yet — tap Sync now, then reopen this screen."
            // Sign-in and connection failures mean the phone never saw the cloud.
            lastPollOutcome == "no-token" -> "this phone has no sign-in token — sign in again on this phone; your workers are safe on the phone."
            lastPollOutcome == "no-refresh-token" -> "the phone's sign-in expired and cannot be refreshed — sign in again on this phone; your workers are safe on the phone."
            lastPollOutcome == "refresh-failed" -> "the phone's sign-in expired and the refresh failed this time (weak connection) — the phone retries it itself; sign in again only if this keeps failing. Your workers are safe on the phone."
            lastPollOutcome == "refresh-token-rejected" -> "the server rejected the phone's sign-in — sign in again on this phone; your workers are safe on the phone."
            lastPollOutcome == "error" -> "the last poll failed (no connection or sign-in expired) — the phone never saw the cloud."
            lastPollOutcome == "not-signed-in" -> "the last poll ran while signed out — sign in on this phone; your workers are safe on the phone."
            lastPollOutcome == "first-link-needed" -> "this phone and the cloud differ and are not linked yet — choose phone, cloud or merge; your workers are safe on the phone."
            // A cloud with no thumbs is reported before the local count, so the web side is named
            // first when both are zero.
            lastCloudThumbCount == 0 -> "the cloud has NO photo thumbs — the break is on the web side (laptop Account → Check photo sync)."
            localThumbs == 0 ->
                "the cloud HAS $lastCloudThumbCount thumbs but this phone has none — the phone did not adopt them; tap Sync now."
            else -> "photos agree — $localThumbs here, $lastCloudThumbCount in the cloud."
        }
        return lines
    }

    /** Maps a poll outcome to a status class name: "uptodate", "failed" or "ok". */
    fun pollOutcomeClass(outcome: String?): String = when (outcome) {
        "no-cloud-yet", "up-to-date" -> "uptodate"
        // A missing outcome is classed as failed, not ok.
        null -> "failed"
        "no-token", "no-refresh-token", "not-signed-in", "first-link-needed", "refresh-token-rejected", "refresh-failed", "error" -> "failed"
        else -> "ok"
    }

    /** Project reconciliation by name, so adopting the cloud preserves a matched project's id; cloud
     *  projects with no local match get a fresh id. */
    fun adoptProjects(local: ProjectData, cloud: CloudState): ProjectData {
        // An empty cloud project list leaves the local projects, contractors and current id
        // untouched.
        if (cloud.projects.isEmpty()) return local   // structure absent: keep what we have
        // Project names are the match key; with duplicate local names the last one wins.
        val localByName = local.projects.associateBy { it.name }
        val adopted = cloud.projects.map { cp ->
            localByName[cp.name] ?: Project(Projects.newId(), cp.name)
        }
        // An out-of-range currentIndex yields null, which falls back to the local current id and
        // then to the first adopted project. adopted is non-empty here because cloud.projects was
        // checked above.
        val curName = cloud.projects.getOrNull(cloud.currentIndex)?.name
        val curId = adopted.firstOrNull { it.name == curName }?.id ?: local.currentId ?: adopted.first().id
        return ProjectData(adopted, local.contractors, curId)
    }

    /** The first-link decision: equal → link silently; differs → the user has to choose. */
    fun decideFirstLink(local: List<Worker>, cloud: List<Worker>, today: LocalDate): FirstLink {
        val diff = firstLinkDiff(local, cloud, today)
        // Only an equal diff links silently; any difference carries the diff to the user's choice.
        return if (diff.equal) FirstLink.Equal else FirstLink.NeedsChoice(diff)
    }

    sealed class FirstLink {
        object Equal : FirstLink()
        data class NeedsChoice(val diff: FirstLinkDiff) : FirstLink()
    }

    /** The sign-in token's validity decision, with a 60-second expiry skew: `tokenExpiryMs` is the
     *  token's expiry in milliseconds, or null when unknown. A null is treated as already expired. */
    fun isTokenExpired(tokenExpiryMs: Long?, nowMs: Long): Boolean {
        if (tokenExpiryMs == null) return true
        // With the 60-second skew, an expiry of 100_000 counts as expired from nowMs 40_000
        // onward, so a token is refreshed before it lapses mid-request.
        return tokenExpiryMs - 60_000 <= nowMs
    }

    /**
     * Decide the account-photo thumbnail a download should adopt.
     * Returns the local value when this phone already has the photo, else the
     * local thumbnail if there is one, otherwise the cloud's thumbnail.
     */
    fun adoptUserPhotoThumb(localHasPhoto: Boolean, localThumb: String?, cloudThumb: String?): String? {
        // When this phone holds the photo, the cloud thumb is ignored even if the local thumb is
        // null.
        if (localHasPhoto) return localThumb
        return localThumb ?: cloudThumb
    }
}
