package com.pritevia.app

import android.os.Handler
import android.os.Looper
import java.io.File
import java.time.LocalDate
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Wires the pure sync core and the cloud clients into the app lifecycle.
 *  Online failures never affect local work. Sync state lives in SyncStore;
 *  worker data stays in WorkerStore. Call [init] once with the files dir. */
object SyncManager {

    /**
     * Must stay in step with the "no answer in 20s" text written when the watchdog fires.
     */
    private const val LINK_WATCHDOG_MS = 20_000L
    internal const val POLL_MS = 15_000L
    /**
     * Edits closer together than this collapse into one push, because each call cancels the
     * previous post.
     */
    private const val PUSH_DEBOUNCE_MS = 600L

    const val SIGN_IN_AGAIN = "Sign in again first."

    internal lateinit var dir: File

    internal lateinit var workerStore: WorkerStore
    internal lateinit var projectStore: ProjectStore
    internal lateinit var syncStore: SyncStore

    /** The one seam through which every network call flows. JVM unit tests
     *  swap in a fake via [setTestTransport]. */
    internal var transport: HttpTransport = UrlConnectionTransport()

    internal fun setTestTransport(t: HttpTransport) { transport = t }

    /** First-link snapshot held while the user decides (memory only — a kill
     *  just re-links). */
    var pendingCloud: CloudMapper.CloudState? = null
        internal set
    var pendingDiff: CloudMapper.FirstLinkDiff? = null
        internal set

    var onSyncChanged: (() -> Unit)? = null
    var onFirstLinkNeeded: (() -> Unit)? = null

    /**
     * One thread runs all sync work, so pushes, polls and auth calls happen strictly in submission
     * order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** True while the polling cycle is scheduled. */
    internal var polling = false
    /** The Runnable currently keeping polling alive. */
    private var pollRunnable: Runnable? = null
    /** The debounced push post. */
    private var pushRunnable: Runnable? = null

    /** Guards at most one cloud poll in flight at a time; CAS-gated in [pollNow]. */
    internal val pollInFlight = AtomicBoolean(false)

    /** Why the last attempt to get a valid id token failed, or null. */
    internal var lastTokenFailure: String? = null

    /** Why the most recent link request failed. Written from the link
     *  threads, read on the main thread. */
    @Volatile
    var lastLinkDiagnostic: String? = null
        internal set

    /** Call once with context.filesDir. */
    fun init(filesDir: File) {
        // Later calls are ignored, even with a different directory.
        if (::dir.isInitialized) return
        dir = filesDir
        workerStore = WorkerStore(filesDir)
        projectStore = ProjectStore(filesDir)
        syncStore = SyncStore(filesDir)
    }

    /** Read the current persisted snapshot. */
    internal fun record(): SyncRecord = syncStore.load()

    fun isSignedIn(): Boolean = record().signedIn
    fun accountEmail(): String? = record().ownerEmail
    /**
     * Reports false when no email is stored.
     */
    fun isOwner(): Boolean = record().ownerEmail?.let { FirebaseAuthClient.isOwnerEmail(it) } ?: false

    fun syncStatusText(): String {
        val r = record()
        if (!r.signedIn) return "Not signed in"
        if (pendingCloud != null) return "Sync paused — finish linking"
        return "Signed in as ${r.ownerEmail ?: ""}"
    }

    /** Multi-line photo-sync status shown on the Sync screen. Pure text
     *  mapping over local facts; an unreadable worker list counts as empty. */
    fun photoSyncStatusText(): String {
        val r = record()
        if (!r.signedIn) return "Not signed in"
        val workers = runCatching { workerStore.load() }.getOrNull() ?: emptyList()
        return SyncEngine.photoSyncReport(
            r.ownerEmail, r.rev, r.lastCloudRev, r.lastPollAtMs,
            r.lastPollOutcome, workers, r.lastCloudThumbCount
        ).joinToString("\n")
    }

    /** Record what the last poll observed: the outcome, the cloud rev, and the
     *  count of cloud worker thumbs in hand (the previous count when no cloud
     *  state was read). */
    internal fun recordPoll(outcome: String, cc: CloudMapper.CloudState?) {
        val r = record()
        // Counts thumbs across all projects. For example, projects with 3 and 2 workers, 4 of them
        // with thumbs, give 4. With no cloud state the previous count is kept.
        val thumbs = cc?.projects
            ?.flatMap { it.workers }
            ?.count { it.photoThumb != null }
            ?: r.lastCloudThumbCount
        syncStore.save(r.copy(
            lastCloudRev = cc?.rev ?: r.lastCloudRev,
            lastPollAtMs = System.currentTimeMillis(),
            lastPollOutcome = outcome,
            lastCloudThumbCount = thumbs
        ))
    }

    // -------------------- plumbing --------------------

    private fun runBackground(work: () -> Unit) {
        executor.execute {
            try { work() } catch (e: Exception) {
                mainHandler.post { }
            }
        }
    }

    /** Runs link work on its own daemon thread so a hung request cannot block
     *  the sync executor. */
    private fun runLink(work: () -> Unit) {
        // Link work runs on its own thread rather than the executor. A hung link request cannot
        // stall queued pushes or polls.
        val thread = Thread {
            try { work() } catch (e: Throwable) {
                mainHandler.post { }
            }
        }
        thread.isDaemon = true
        thread.start()
    }

    /** Delivers [fire] on the main thread unless the link was already answered. */
    internal fun answerOnce(answered: AtomicBoolean, fire: () -> Unit) {
        // The worker thread and the watchdog share this flag. Whichever flips it first delivers
        // the only answer, and the later one is dropped.
        if (answered.compareAndSet(false, true)) {
            safePost(AnswerOnceFire(fire))
        }
    }

    /** Answers with [onTimeout] if nothing else answered within the watchdog time. */
    private fun startLinkWatchdog(onTimeout: () -> Unit): AtomicBoolean {
        val answered = AtomicBoolean(false)
        val thread = Thread {
            try {
                Thread.sleep(LINK_WATCHDOG_MS)
            } catch (e: InterruptedException) {
                return@Thread
            }
            // A real answer that arrives after this flip is dropped by answerOnce, so the caller
            // gets exactly one callback.
            if (answered.compareAndSet(false, true)) {
                lastLinkDiagnostic = "no answer in 20s"
                safePost(LinkWatchdogTimeout(onTimeout))
            }
        }
        thread.isDaemon = true
        thread.start()
        return answered
    }

    internal fun refreshFailedDiagnostic(startedMs: Long): String {
        // The client's detail is appended only when it has one; a missing token failure shows as
        // "?".
        val detail = FirebaseAuthClient.lastRefreshFailureDetail?.let { " · $it" } ?: ""
        return "refresh failed (${lastTokenFailure ?: "?"}$detail) · ${elapsedSecs(startedMs)}"
    }

    /** Elapsed time since [startedMs], rounded to tenths of a second. */
    internal fun elapsedSecs(startedMs: Long): String {
        // Rounds to the nearest tenth. For example, 1234 ms gives (1234 + 50) / 100 = 12, shown as
        // "1.2s", and 1250 ms gives 13, shown as "1.3s".
        val tenths = (System.currentTimeMillis() - startedMs + 50) / 100
        return "${tenths / 10}.${tenths % 10}s"
    }

    internal fun postMain(work: () -> Unit): Boolean = mainHandler.post(work)

    /** Post [work] to the main thread, swallowing anything it throws. */
    internal fun safePost(work: () -> Unit): Boolean =
        mainHandler.post { try { work() } catch (e: Exception) { } }

    /**
     * These three failures cannot clear up by retrying; only a new sign-in helps. "refresh-failed"
     * is treated as a connection problem instead.
     */
    private fun sessionDead(): Boolean =
        lastTokenFailure == "no-token" ||
            lastTokenFailure == "no-refresh-token" ||
            lastTokenFailure == "refresh-token-rejected"

    internal fun tokenUnavailableError(): String =
        if (sessionDead()) SIGN_IN_AGAIN
        else "No connection — the sign-in check could not run; your workers are safe on the phone."

    /** A usable id token, refreshing it (with backoff) when expired. Returns
     *  null and sets [lastTokenFailure] when none can be had. One caller at a
     *  time: a link thread waits for the executor's refresh, then reads its token. */
    @Synchronized
    internal fun validIdToken(maxRefreshAttempts: Int = 3): String? {
        val r = record()
        val idToken = r.idToken
        if (idToken == null) {
            lastTokenFailure = "no-token"
            return null
        }
        if (!SyncEngine.isTokenExpired(r.tokenExpiryMs, System.currentTimeMillis())) {
            lastTokenFailure = null
            return idToken
        }
        val refreshToken = r.refreshToken
        if (refreshToken == null) {
            lastTokenFailure = "no-refresh-token"
            return null
        }
        // Backoff with the default 3 attempts sleeps 500 ms after the first failure, 1000 ms after
        // the second, and never after the last, so at most 1.5 s of waiting. With one attempt
        // there is no sleep at all.
        for (i in 0 until maxRefreshAttempts) {
            try {
                val tokens = FirebaseAuthClient.refresh(transport, refreshToken)
                // Both tokens are stored, since the refresh may hand back a new refresh token as
                // well. The record is read again, so fields saved during the refresh stay.
                syncStore.save(record().copy(
                    idToken = tokens.idToken, refreshToken = tokens.refreshToken, tokenExpiryMs = tokens.expiryMs
                ))
                lastTokenFailure = null
                return tokens.idToken
            } catch (e: CloudException) {
                // A terminal refresh failure ends the loop at once, without the remaining attempts
                // or their sleeps.
                if (FirebaseAuthClient.isTerminalRefreshFailure(e.code)) {
                    lastTokenFailure = "refresh-token-rejected"
                    return null
                }
                if (i < maxRefreshAttempts - 1) Thread.sleep((i + 1) * 500L)
            } catch (e: Exception) {
                if (i < maxRefreshAttempts - 1) Thread.sleep((i + 1) * 500L)
            }
        }
        lastTokenFailure = "refresh-failed"
        return null
    }

    // -------------------- auth --------------------

    /** Sign in online. Invokes [onResult] on the main thread. */
    fun signIn(email: String, password: String, onResult: (AccountInfo?, String?) -> Unit) {
        runBackground(SignInTask(email, password, onResult))
    }

    fun signUp(email: String, password: String, name: String, onResult: (AccountInfo?, String?) -> Unit) {
        runBackground(SignUpTask(email, password, name, onResult))
    }

    /** Re-send the verification email for the signed-in account. */
    fun sendVerification(onResult: (String?) -> Unit) {
        runBackground(SendVerificationTask(onResult))
    }

    /** Email a password-reset link for [email]. */
    fun sendPasswordReset(email: String, onResult: (String?) -> Unit) {
        runBackground(SendPasswordResetTask(email, onResult))
    }

    /** Refresh the synced account identity (email + verification). */
    fun refreshAccount(onResult: (AccountInfo?, String?) -> Unit) {
        runBackground(RefreshAccountTask(onResult))
    }

    /** Clear only the sync account; local data is untouched. */
    fun signOut() {
        // Timers are stopped first, so no scheduled poll or push fires after the account fields
        // are cleared.
        stopPolling()
        cancelPendingPush()
        val rec = record()
        syncStore.save(
            rec.copy(
                ownerEmail = null, ownerUid = null, displayName = null,
                idToken = null, refreshToken = null, tokenExpiryMs = null,
                // The next sign-in, maybe to another account, links afresh: none of this account's
                // cloud state stays.
                rev = 0, resetAt = null, firstLinkDone = false,
                shell = emptyMap(), importDates = emptyMap(), lastCloudRev = 0
            )
        )
        pendingCloud = null; pendingDiff = null
    }

    // -------------------- push --------------------

    /** Called by app flows after any local mutation. Debounces local edits into
     *  one push and bumps the local rev. */
    fun noteLocalChange() {
        // If the sync record cannot be read, the change is not counted and no push is scheduled.
        val r = try { record() } catch (e: Exception) { return }
        if (!r.signedIn) return
        // While a first-link choice is pending, rev is not bumped and nothing is scheduled.
        if (pendingCloud != null) return  // diverged: don't push until relinked
        // Rev grows once per call, not once per push. For example, three edits within 600 ms raise
        // rev by 3 and send one push.
        syncStore.save(r.copy(rev = r.rev + 1))
        pushRunnable?.let { mainHandler.removeCallbacks(it) }
        pushRunnable = Runnable { pushNow() }
        mainHandler.postDelayed(pushRunnable!!, PUSH_DEBOUNCE_MS)
    }

    /** Cancel pending debounced push without marking state. */
    private fun cancelPendingPush() {
        pushRunnable?.let { mainHandler.removeCallbacks(it) }
        pushRunnable = null
    }

    /** Push the current local state to the account doc. */
    fun pushNow() {
        // The snapshot is taken on the calling thread, and its rev is the one the pushed document
        // reports.
        val rec = try { record() } catch (e: Exception) { return }
        if (!rec.signedIn) return
        // Never push before the first-link decision, or this phone overwrites the cloud unasked.
        if (!rec.firstLinkDone) return
        val uid = rec.ownerUid ?: return
        runBackground(PushNowTask(rec, uid))
    }

    // -------------------- poll / adopt --------------------

    fun pollNow(onDone: ((String) -> Unit)? = null) {
        // Early exits call onDone on the caller's thread. Once the poll runs, onDone is posted to
        // the main thread.
        val rec = try { record() } catch (e: Exception) { null }
        if (rec == null) {
            if (onDone != null) {
                try { onDone("error") } catch (e: Exception) { }
            }
            return
        }
        if (!rec.signedIn) { onDone?.invoke("not-signed-in"); return }
        val uid = rec.ownerUid
        if (uid == null) { onDone?.invoke("not-signed-in"); return }
        // One poll in flight: the timer and a user's tap must not race.
        if (!pollInFlight.compareAndSet(false, true)) {
            // Reports the busy poll without starting another; the running poll still answers its
            // own caller.
            safePost { onDone?.invoke("poll in flight") }
            return
        }
        runBackground(PollNowTask(uid, onDone))
    }

    internal fun handleCloudState(cc: CloudMapper.CloudState) {
        val r = record()
        val wl = workerStore.load()
        val pl = projectStore.load()
        if (!r.firstLinkDone) {
            // Fresh sign-in on this phone: compare local and cloud workers.
            val remote = cc.projects.flatMap { it.workers }
            val decision = SyncEngine.decideFirstLink(wl, remote, LocalDate.now())
            if (decision is SyncEngine.FirstLink.Equal) {
                applyRevRule(cc, wl, pl, markLinked = true)
            } else if (decision is SyncEngine.FirstLink.NeedsChoice) {
                // While held here, noteLocalChange stops pushing and the status text reports that
                // sync is paused.
                pendingCloud = cc; pendingDiff = decision.diff
                // keep rev so a later push can be compared against it
                syncStore.save(record().copy(
                    shell = cc.shell, importDates = cc.projects.associate { it.name to it.importDate },
                    lastCloudRev = cc.rev
                ))
                recordPoll("first-link-needed", cc)
                safePost(FirstLinkNeededCallback)
            }
            return
        }
        applyRevRule(cc, wl, pl, markLinked = false)
    }

    private fun applyRevRule(
        cc: CloudMapper.CloudState,
        wl: List<Worker>,
        pl: ProjectData,
        markLinked: Boolean
    ) {
        val r = record()
        when (SyncEngine.cloudAdoptDecision(r.rev, r.resetAt, cc.rev, cc.resetAt)) {
            SyncEngine.AdoptDecision.ADOPT -> {
                val res = SyncEngine.applyRemote(wl, pl, r.rev, r.resetAt, cc)
                workerStore.save(res.workers)
                projectStore.save(res.projects)
                // Deletes the whole docs folder under the files dir when the cloud copy says so.
                if (res.wipeDocs) File(dir, "docs").deleteRecursively()
                // Saved before recordPoll, which re-reads the record and would otherwise copy the
                // old rev.
                syncStore.save(r.copy(
                    rev = res.rev, resetAt = res.resetAt,
                    firstLinkDone = markLinked || r.firstLinkDone,
                    shell = cc.shell,
                    importDates = cc.projects.associate { it.name to it.importDate },
                    lastCloudRev = cc.rev
                ))
                recordPoll("adopted rev ${cc.rev}", cc)
                // Pull the owner's cloud-stored profile photo thumb into the
                // local file (silent — no push).
                adoptUserPhotoThumb(cc)
                // Restored local fields must reach the cloud on the next push.
                if (res.overlayRestored) noteLocalChange()
                safePost(ApplyRevRuleNotifyAdopted)
            }
            SyncEngine.AdoptDecision.PUSH -> {
                // Never push before the first-link decision.
                if (!(r.firstLinkDone || markLinked)) return
                // firstLinkDone is persisted before the push is queued.
                if (markLinked) syncStore.save(record().copy(firstLinkDone = true))
                adoptMissingThumbs(cc, wl)
                adoptUserPhotoThumb(cc)
                pushNow()
                // Records "pushed" at once. pushNow only queues its work behind this task on the
                // single executor, so on success "pushed rev N" later replaces this outcome.
                recordPoll("pushed", cc)
            }
            SyncEngine.AdoptDecision.NONE -> {
                if (markLinked) syncStore.save(record().copy(firstLinkDone = true))
                adoptMissingThumbs(cc, wl)
                // Signals only for the profile thumb; adoptMissingThumbs signals on its own when
                // worker thumbs change.
                if (adoptUserPhotoThumb(cc)) safePost(ApplyRevRuleNotifyUserThumb)
                recordPoll("up-to-date", cc)
            }
        }
    }

    /** Adopt the cloud copy's `userPhotoThumb` into the local profile thumb
     *  when [SyncEngine.adoptUserPhotoThumb] says so. Returns true when the
     *  local thumb changed. Never pushes. */
    internal fun adoptUserPhotoThumb(cc: CloudMapper.CloudState): Boolean {
        val prof = ProfileData(dir)
        val next = SyncEngine.adoptUserPhotoThumb(prof.hasPhoto(), prof.thumbText(), cc.userPhotoThumb)
        // An unchanged thumb is not written and reports false.
        if (next == prof.thumbText()) return false
        return prof.saveThumbText(next)
    }

    /** Fill local workers' missing thumbs from the cloud copy. Saves and
     *  signals a UI refresh only when something changed. */
    private fun adoptMissingThumbs(cc: CloudMapper.CloudState, wl: List<Worker>) {
        val cloudWorkers = cc.projects.flatMap { it.workers }
        val adopted = SyncEngine.adoptMissingThumbs(wl, cloudWorkers)
        // Compared with List.equals, so a save happens only when some element differs.
        if (adopted != wl) {
            workerStore.save(adopted)
            safePost(AdoptMissingThumbsNotify)
        }
    }

    fun applyFirstLinkChoice(choice: CloudMapper.FirstLinkChoice, onResult: (String?) -> Unit) {
        // The snapshot lives only in memory. After a restart, deferFirstLink or signOut it is
        // null, and the caller is answered on its own thread.
        val cloudSnap = pendingCloud ?: run {
            onResult("Nothing to link — sign in again."); return
        }
        runBackground(ApplyFirstLinkChoiceTask(choice, cloudSnap, onResult))
    }

    /**
     * Clears memory only. firstLinkDone stays false, so the next poll asks for the first-link
     * choice again.
     */
    fun deferFirstLink() {
        pendingCloud = null
        pendingDiff = null
    }

    /** Clear the account's data: stamp a tombstone above both revs so every
     *  linked phone adopts the cleared state. Signed out, only the local data
     *  is reset. Reports whether the local reset succeeded. */
    fun resetWithTombstone(onDone: (Boolean) -> Unit) {
        // Drops any debounced push still waiting, so data from before the reset is not sent after
        // it.
        cancelPendingPush()
        val r = record()
        val uid = r.ownerUid
        if (r.signedIn && uid != null) {
            val resetAt = System.currentTimeMillis()
            // The new rev sits above both local and last-seen cloud revs. For example, rev 7 and
            // lastCloudRev 12 give 13.
            val newRev = 1L + maxOf(r.rev, r.lastCloudRev)
            runBackground(ResetWithTombstoneTask(r, newRev, resetAt, onDone))
            return
        }
        // Signed out: only the local data is reset.
        postMain(ResetResultCallback(onDone))
    }

    // -------------------- link request --------------------

    /** Read the pending link request for [token]. A watchdog answers if the
     *  request hangs. */
    fun getLinkRequest(token: String, onResult: (LinkRequestData?, String?) -> Unit) {
        val startedMs = System.currentTimeMillis()
        // The watchdog starts before the worker thread, so a hang at any step, including the token
        // refresh, still yields an answer.
        val answered = startLinkWatchdog(GetLinkAnsweredCallback(onResult))
        runLink(GetLinkRequestAttempt(token, startedMs, answered, onResult))
    }

    /** Approve the link request for [token]. A watchdog answers if the
     *  request hangs. */
    fun approveLinkRequest(token: String, onResult: (String?, String?) -> Unit) {
        val startedMs = System.currentTimeMillis()
        val answered = startLinkWatchdog(ApproveLinkAnsweredOffline(onResult))
        runLink(ApproveLinkTask(startedMs, answered, token, onResult))
    }

    // -------------------- foreground poll --------------------

    fun onForeground() {
        // Polls once at once, then every POLL_MS while in the foreground.
        if (!record().signedIn) return
        pollNow()
        startPolling()
    }

    fun onBackground() {
        stopPolling()
    }

    /** Schedule the repeating poll. */
    private fun startPolling() {
        // Repeated onForeground calls do not stack a second polling cycle.
        if (polling) return
        polling = true
        val r = PollingRunnable()
        pollRunnable = r
        mainHandler.postDelayed(r, POLL_MS)
    }

    private fun stopPolling() {
        polling = false
        pollRunnable?.let { mainHandler.removeCallbacks(it) }
        pollRunnable = null
    }
}
