package com.pritevia.app

import android.content.Intent
import com.pritevia.app.TestSupport.click
import com.pritevia.app.TestSupport.days
import com.pritevia.app.TestSupport.edit
import com.pritevia.app.TestSupport.texts
import com.pritevia.app.TestSupport.waitUntil
import com.pritevia.app.TestSupport.worker
import com.pritevia.cloudstub.CloudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate

/** Account, sync, polling, first link, device link, the signed-in reset and sync now against the local cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private lateinit var cloud: CloudStandIn
    private val files: File get() = RuntimeEnvironment.getApplication().filesDir
    private val store get() = WorkerStore(files)
    private fun record() = SyncStore(files).load()

    @Before
    fun setUp() {
        cloud = CloudStandIn().start()
        System.setProperty(UrlConnectionTransport.CLOUD_PROPERTY, cloud.url)
        TestSupport.resetSync()
        store.save(listOf(worker(1, "Ali Hassan", "2000000001", "PCT", iqamaExpiry = days(30))))
    }

    @After
    fun tearDown() {
        SyncManager.onBackground()
        SyncManager.setTestTransport(UrlConnectionTransport())
        cloud.stop()
        System.clearProperty(UrlConnectionTransport.CLOUD_PROPERTY)
    }

    /** The phone's account, created through SyncManager as the account screen does. */
    private fun signUp(email: String = "sara@example.com") {
        var done = false
        SyncManager.signUp(email, "secret1", "Sara") { _, err -> assertEquals(null, err); done = true }
        waitUntil { done && cloudState() != null }
        var polled = false
        SyncManager.pollNow { polled = true }
        waitUntil { polled && record().firstLinkDone }
    }

    private fun cloudState(): CloudMapper.CloudState? {
        val fields = cloud.document("users/${record().ownerUid}/data/main") ?: return null
        @Suppress("UNCHECKED_CAST")
        return CloudMapper.stateFromWeb(FirestoreValues.fromFields(fields)["state"] as Map<String, Any?>)
    }

    private fun cloudNames() = cloudState()?.projects?.flatMap { it.workers }?.map { it.name }?.sorted()

    @Test
    fun accountScreenCreatesSignsInAndOutAndReportsErrors() {
        val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val root = { a.window.decorView }
        edit(root(), "Full name").setText("Sara")
        edit(root(), "Email").setText("sara@example.com")
        edit(root(), "Password").setText("secret1")
        click(a, "Create account")
        waitUntil { texts(a).contains("Account created for sara@example.com") }
        assertTrue(texts(a).contains("Signed in as sara@example.com"))
        click(a, "Refresh account")
        waitUntil { texts(a).contains("sara@example.com · Sara · email not verified") }
        click(a, "Resend verification email")
        waitUntil { texts(a).contains("Verification email sent.") }
        waitUntil { texts(a).any { "Verdict: " in it } }
        click(a, "Sign out")
        assertTrue(texts(a).contains("Not signed in"))
        edit(root(), "Email").setText("sara@example.com")
        edit(root(), "Password").setText("wrong-one")
        click(a, "Sign in")
        waitUntil { texts(a).contains("Incorrect email or password.") }
        edit(root(), "Password").setText("secret1")
        click(a, "Sign in")
        waitUntil { texts(a).contains("Signed in as sara@example.com") && record().signedIn }
        click(a, "Sign out")
        edit(root(), "Email").setText("sara@example.com")
        click(a, "Email me a password reset link")
        waitUntil { texts(a).contains("If that email has an account, a reset link is on its way.") }
    }

    @Test
    fun phoneChangesReachTheStoreAndNewerCloudStatesAreAdopted() {
        signUp()
        waitUntil { cloudNames() == listOf("Ali Hassan") }
        val real = UrlConnectionTransport()
        SyncManager.setTestTransport(object : HttpTransport {
            override fun request(method: String, url: String, body: String?, headers: Map<String, String>): HttpTransport.Response {
                // Another edit lands while the upload runs; its own push would come later.
                if (method == "PATCH") SyncStore(files).save(record().copy(rev = record().rev + 1))
                return real.request(method, url, body, headers)
            }
        })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, "Add worker")
        val box = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        edit(box, "Iqama number (10 digits)").setText("2000000002")
        edit(box, "Full name").setText("Bilal Khan")
        click(box, "Add worker")
        waitUntil { cloudNames() == listOf("Ali Hassan", "Bilal Khan") && record().lastCloudRev == cloudState()!!.rev }
        SyncManager.setTestTransport(real)
        assertEquals(cloudState()!!.rev + 1, record().rev)

        val state = cloudState()!!
        val remote = worker(7, "Remote Ravi", "2000000007", "Acme")
        val newer = CloudMapper.stateToWeb(store.load() + remote, ProjectStore(files).load(), "default",
            emptyMap(), emptyMap(), state.rev + 5, null, LocalDate.now())
        FirestoreClient.putCloudState(UrlConnectionTransport(), record().idToken!!, record().ownerUid!!, newer)
        click(main, "Sync now")
        // The adopt saves the workers first, then the record with the cloud's rev.
        waitUntil { record().rev == state.rev + 5 }
        assertTrue(store.load().any { it.name == "Remote Ravi" })
        waitUntil { texts(main).contains("Acme (1)") }
        click(main, "Sync now")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Already up to date" }
    }

    @Test
    fun pollRepeatsEvery15SecondsOnlyWhileInFront() {
        signUp()
        val reads = java.util.concurrent.atomic.AtomicInteger()
        val real = UrlConnectionTransport()
        SyncManager.setTestTransport(object : HttpTransport {
            override fun request(method: String, url: String, body: String?, headers: Map<String, String>): HttpTransport.Response {
                if (method == "GET" && url.endsWith("/data/main")) reads.incrementAndGet()
                return real.request(method, url, body, headers)
            }
        })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val resumedAt = android.os.SystemClock.uptimeMillis()
        waitUntil { reads.get() == 1 && !SyncManager.pollInFlight.get() }
        val looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
        looper.idleFor(java.time.Duration.ofMillis(resumedAt + 14_000 - android.os.SystemClock.uptimeMillis()))
        Thread.sleep(300)
        assertEquals(1, reads.get())
        looper.idleFor(java.time.Duration.ofMillis(1_500))
        waitUntil { reads.get() == 2 }
        main.pause()
        looper.idleFor(java.time.Duration.ofSeconds(40))
        Thread.sleep(300)
        assertEquals(2, reads.get())
    }

    @Test
    fun firstLinkChoiceMergesPhoneAndCloud() {
        // This phone was linked to another account before.
        signUp("other@example.com")
        SyncManager.signOut()
        val t = UrlConnectionTransport()
        val laptop = FirebaseAuthClient.signUp(t, "owner@example.com", "secret1", "Owner")
        FirestoreClient.putCloudState(t, laptop.idToken, laptop.localId, CloudMapper.stateToWeb(
            listOf(worker(5, "Cloud Carl", "2000000005", "Acme")), Projects.defaultData(), "default",
            emptyMap(), emptyMap(), 3, null, LocalDate.now()))
        var needed = false
        SyncManager.onFirstLinkNeeded = { needed = true }
        SyncManager.signIn("owner@example.com", "secret1") { _, _ -> }
        waitUntil { needed }
        // Put off, the choice still keeps this phone's edits out of the cloud.
        SyncManager.deferFirstLink()
        SyncManager.noteLocalChange()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        var polled = false
        SyncManager.pollNow { polled = true }
        waitUntil { polled }
        assertEquals(listOf("Cloud Carl"), cloudNames())
        val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        assertTrue(texts(a).contains("1 workers only on this phone, 1 only in the cloud.\n• phone: Ali Hassan\n• cloud: Cloud Carl"))
        click(a, "Merge both")
        waitUntil { texts(a).contains("Linked with the cloud") }
        assertEquals(listOf("Ali Hassan", "Cloud Carl"), store.load().map { it.name })
        waitUntil { cloudNames() == listOf("Ali Hassan", "Cloud Carl") }
        assertTrue(record().firstLinkDone)
    }

    @Test
    fun typedLinkCodeIsLookedUpAndApproved() {
        signUp()
        val token = "0123456789abcdef0123456789ABCDEF"
        val path = "linkRequests/${token.lowercase()}"
        cloud.putDocument(path, FirestoreValues.toFields(mapOf(
            "deviceUid" to "laptop-1", "deviceLabel" to "Office laptop", "status" to "pending")))
        val a = Robolectric.buildActivity(LinkScanActivity::class.java).setup().get()
        edit(a.window.decorView, "32-letter code").setText("abc")
        click(a, "Approve this code")
        assertTrue(texts(a).contains(a.getString(R.string.link_bad_code)))
        edit(a.window.decorView, "32-letter code").setText("https://x.test/link?linkreq=$token")
        click(a, "Approve this code")
        waitUntil { texts(a).contains("Link Office laptop to this account?") }
        click(a, "Approve")
        waitUntil { a.isFinishing }
        val doc = FirestoreValues.fromFields(cloud.document(path))
        assertEquals(listOf("approved", record().ownerUid, "sara@example.com", "laptop-1"),
            listOf(doc["status"], doc["uid"], doc["ownerEmail"], doc["deviceUid"]))
    }

    @Test
    fun expiredTokenIsRefreshedAndARejectedRefreshAsksToSignInAgain() {
        signUp()
        val before = record().idToken
        cloud.expireIdTokens()
        SyncStore(files).save(record().copy(tokenExpiryMs = 0))
        var outcome: String? = null
        SyncManager.pollNow { outcome = it }
        waitUntil { outcome != null }
        assertEquals("uptodate", SyncEngine.pollOutcomeClass(outcome))
        assertNotEquals(before, record().idToken)
        SyncStore(files).save(record().copy(tokenExpiryMs = 0, refreshToken = "rt-unknown"))
        var err: String? = null
        SyncManager.sendVerification { err = it }
        waitUntil { err != null }
        assertEquals(SyncManager.SIGN_IN_AGAIN, err)
        assertEquals("HTTP 400 INVALID_REFRESH_TOKEN", FirebaseAuthClient.lastRefreshFailureDetail)
    }

    @Test
    fun signedInResetWritesATombstoneToTheCloud() {
        signUp()
        waitUntil { cloudNames() == listOf("Ali Hassan") }
        var ok: Boolean? = null
        SyncManager.resetWithTombstone { ok = it }
        waitUntil { ok != null }
        assertEquals(true, ok)
        assertTrue(store.load().isEmpty())
        val state = cloudState()!!
        assertEquals(listOf<String>(), cloudNames())
        assertEquals(record().resetAt, state.resetAt)
        assertEquals(record().rev, state.rev)
    }
}
