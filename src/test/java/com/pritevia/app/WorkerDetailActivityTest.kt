/*
 * Drives WorkerDetailActivity and ProfileActivity under Robolectric, then checks both what the
 * screen shows and what was stored. setUp resets SyncManager and saves two workers. Serial 1 has
 * an Iqama that expired four days ago, a blood group and a birth date. Serial 2 has no Iqama
 * number and no dates. Each test opens an activity, types, clicks or answers a file pick, and
 * reloads the store to see the effect; the last test calls DocProvider through the content
 * resolver directly.
 */
package com.pritevia.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.pritevia.app.TestSupport.click
import com.pritevia.app.TestSupport.days
import com.pritevia.app.TestSupport.edit
import com.pritevia.app.TestSupport.texts
import com.pritevia.app.TestSupport.worker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File

/** The worker record, its checks and attachments, the profile, the provider. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class])
class WorkerDetailActivityTest {
    /**
     * These are getters, not fields: each use builds a new WorkerStore on the current files
     * folder, so reads made after a UI action see what the activity saved.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val files: File get() = app.filesDir
    private val store get() = WorkerStore(files)

    @Before
    fun setUp() {
        // Runs first, so that SyncManager points at this test's folder before any data is written.
        TestSupport.resetSync()
        store.save(listOf(
            worker(1, "Ali Hassan", "2000000001", "PCT", iqamaExpiry = days(-4)).copy(bloodGroup = "O+", dobIso = "1990-02-03"),
            worker(2, "Nadia", null, "Acme"),
        ))
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are ready when it
     * is returned.
     */
    private fun open(serial: Int) = Robolectric.buildActivity(WorkerDetailActivity::class.java,
        Intent(app, WorkerDetailActivity::class.java).putExtra("serial", serial)).setup().get()

    /**
     * Answers the last activity the screen started for a result, as a file picker would, with a
     * file URI to a copy in the cache folder. Call it right after the click that opened the
     * picker.
     */
    private fun pickFile(a: Activity, bytes: ByteArray, name: String) {
        val f = File(app.cacheDir, name).apply { writeBytes(bytes) }
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    /**
     * A 300 by 200 PNG, used wherever the app needs an image it can actually decode.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun recordShowsFieldsBloodGroupCopiesAndExpiryLines() {
        val t = texts(open(1))
        assertTrue(t.containsAll(listOf("Ali Hassan", "Iqama: 2000000001", "Company: PCT", "Date of birth: 03-Feb-1990",
            "Blood group: O+", "Document copies: 0 of 5", "No photo yet")))
        // The Iqama was set in setUp to expire four days before today.
        assertTrue(t.any { it.startsWith("expired · Expired") && it.endsWith("(4 days ago)") })
        // Worker 1's insurance has no date, so it reads as not checked.
        assertTrue(t.contains("not checked · No expiry date on record"))
    }

    @Test
    fun onlineChecksCopyTheNumberOpenThePageOrSayWhatIsMissing() {
        val a = open(1)
        // Five digits are refused before anything is copied or opened.
        edit(a.window.decorView, "Iqama number (10 digits)").setText("12345")
        click(a, "Check on Absher")
        assertTrue(texts(a).contains("Enter the 10-digit Iqama number to check."))
        // Spaces around the number are accepted; the clipboard below holds the trimmed number.
        edit(a.window.decorView, "Iqama number (10 digits)").setText(" 2000000001 ")
        click(a, "Check on Absher")
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("2000000001", clip.getItemAt(0).text)
        assertEquals(OnlineCheck.urlFor(CheckKind.IQAMA), shadowOf(a).nextStartedActivity.data.toString())
        // Worker 2 has no Iqama number, so the CHI check stops with the missing-Iqama text.
        val b = open(2)
        click(b, "Check on CHI")
        assertTrue(texts(b).contains(b.getString(R.string.iqama_missing)))
        // Once worker 2 has an Iqama but still no birth date, the driving licence check asks for
        // the date of birth instead.
        store.save(store.load().map { if (it.serial == 2) it.copy(iqama = "2000000002") else it })
        val c = open(2)
        click(c, "Check on Absher (driving licence)")
        assertTrue(texts(c).contains(c.getString(R.string.dob_missing)))
    }

    @Test
    fun verifiedResultIsStoredWithItsStatusAndCountsOnTheDashboard() {
        val a = open(2)
        // Two boxes share this hint. Index 1 is the one whose value ends up under INSURANCE, which
        // is what the assertions below read.
        val dates = TestSupport.find(a.window.decorView, android.widget.EditText::class.java) { it.hint == "Expiry date read on the official page" }
        // 31 February does not exist, so this input is refused with the format hint.
        dates[1].setText("31-02-2030")
        TestSupport.find(a.window.decorView, android.widget.Button::class.java) { it.text == "Save verified result" }[1].performClick()
        assertTrue(texts(a).contains("Type the date as shown, for example 18-06-2026."))
        // The month-name form is accepted and stored as 2024-01-01. Because that is before today,
        // it is saved as EXPIRED, marked verified and checked today.
        dates[1].setText("01-Jan-2024")
        TestSupport.find(a.window.decorView, android.widget.Button::class.java) { it.text == "Save verified result" }[1].performClick()
        val d = store.load().first { it.serial == 2 }.doc(DocType.INSURANCE)
        assertEquals(listOf("2024-01-01", "EXPIRED", "true", TestSupport.today.toString()),
            listOf(d.expiryIso, d.status.name, d.verified.toString(), d.checkedIso))
        // The dashboard counts the verified insurance result as one expired document.
        assertEquals(1, Dashboard.buckets(store.load(), DocType.INSURANCE, TestSupport.today).expired)
    }

    @Test
    fun pdfAttachmentPagesOpensAndIsRemoved() {
        val a = open(1)
        // The first attach button belongs to the Iqama, which is where the attachment is read from
        // below.
        TestSupport.find(a.window.decorView, android.widget.Button::class.java) { it.text == "Attach image or PDF" }.first().performClick()
        pickFile(a, TestSupport.pdf(2), "scan.pdf")
        val att = store.load().first().doc(DocType.IQAMA).attachments.single()
        assertEquals(DocFiles.PDF, att.mime)
        assertTrue(texts(a).contains("Document copies: 1 of 5"))
        click(a, "Open")
        val box = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        assertTrue(texts(box).contains("Page 1 of 2"))
        // Two presses of Next from page 1 still show page 2, because the viewer stops at the last
        // page.
        click(box, "Next")
        click(box, "Next")
        assertTrue(texts(box).contains("Page 2 of 2"))
        click(box, "Previous")
        assertTrue(texts(box).contains("Page 1 of 2"))
        // The attachment's own file, located from the worker serial, the document name and the
        // attachment. Remove must delete this file as well as the record.
        val file = DocFiles.fileFor(files, 1, "IQAMA", att)
        assertTrue(file.exists())
        click(a, "Remove")
        assertFalse(file.exists())
        assertTrue(store.load().first().doc(DocType.IQAMA).attachments.isEmpty())
    }

    @Test
    fun countryIdRefusesOtherFilesAndPhotoGetsAThumbnail() {
        val a = open(1)
        // The last attach button belongs to the national ID section.
        TestSupport.find(a.window.decorView, android.widget.Button::class.java) { it.text == "Attach image or PDF" }.last().performClick()
        // A text file is neither an image nor a PDF, so nothing is attached.
        pickFile(a, "hello".toByteArray(), "note.txt")
        assertTrue(store.load().first().nationalIdAttachments.isEmpty())
        TestSupport.find(a.window.decorView, android.widget.Button::class.java) { it.text == "Attach image or PDF" }.last().performClick()
        pickFile(a, png(), "id.png")
        assertEquals(DocFiles.IMAGE_PNG, store.load().first().nationalIdAttachments.single().mime)
        click(a, "Set photo")
        pickFile(a, png(), "face.png")
        val w = store.load().first()
        // Setting a photo stores both a thumbnail and the full photo on the worker.
        assertTrue(w.photoThumb != null && w.profilePhoto != null)
        assertTrue(texts(a).contains("Custom photo"))
    }

    @Test
    fun profileNameAndPhotoAreSavedAndThePhotoIsNoted() {
        // Saves a signed-in sync record whose token never runs out, so the profile change is
        // counted: the revision becomes 1 after the photo is picked.
        SyncStore(files).save(SyncRecord(ownerUid = "u1", idToken = "t", tokenExpiryMs = Long.MAX_VALUE))
        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The spaces around the name are trimmed on save.
        edit(a.window.decorView, "Your full name").setText("  Sara Ali ")
        click(a, "Choose photo")
        pickFile(a, png(), "me.png")
        // The photo is kept as soon as it is picked, before Save is pressed.
        assertTrue(ProfileData(files).hasPhoto() && ProfileData(files).thumbText() != null)
        assertEquals(1L, SyncStore(files).load().rev)
        click(a, "Save")
        assertEquals("Sara Ali", ProfileData(files).name())
        assertTrue(a.isFinishing)
    }

    @Test
    fun providerServesFilesOfTheFilesFolderWithTheirTypeOnly() {
        // A one-page PDF inside the files folder, which is where the provider serves from.
        val doc = File(files, "docs/1/IQAMA/a.pdf").apply { parentFile!!.mkdirs(); writeBytes(TestSupport.pdf(1)) }
        val uri = DocProvider.uriForFile(app, doc)!!
        assertEquals("application/pdf", app.contentResolver.getType(uri))
        assertEquals(doc.length().toInt(), app.contentResolver.openInputStream(uri)!!.readBytes().size)
        // A file outside the files folder gets no URI.
        assertNull(DocProvider.uriForFile(app, File(app.cacheDir, "x.pdf")))
        // This file sits one level above the files folder, and the URI's ../.. segments point at
        // it. Opening it must fail or give null rather than return its bytes.
        File(files.parentFile, "secret.pdf").writeText("x")
        val escape = Uri.parse("content://${DocProvider.AUTHORITY}/docs/../../secret.pdf")
        assertTrue(runCatching { app.contentResolver.openInputStream(escape) }.let { it.isFailure || it.getOrNull() == null })
    }
}
