/*
 * Drives the start screen under Robolectric against the app's own files folder: dashboard counts,
 * the lists and dialogs it opens, import, projects, theme, reset and sync. Every test begins from
 * setUp, which clears sync state, marks today's expiry prompt as already shown, and saves three
 * workers whose dates are set relative to today. Tests read the screen through TestSupport's text
 * and view helpers. They follow each started intent into the next activity by building that
 * activity from the same intent. Stores are reopened on every access, so each check reads what the
 * app wrote to disk.
 */
package com.pritevia.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.Spinner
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The start screen and the lists it opens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Computed on each access, so it always follows the application Robolectric builds for the
     * current test.
     */
    private val files: File get() = RuntimeEnvironment.getApplication().filesDir
    /**
     * A fresh store on each access, so a read sees what the activity just saved rather than an
     * earlier list.
     */
    private val store get() = WorkerStore(files)

    @Before
    fun setUp() {
        // Clears sync state an earlier test left behind, such as the onSyncChanged hook and a
        // saved sign-in record.
        TestSupport.resetSync()
        // Marking today's prompt as shown lets MainActivity start with no dialog over it; the
        // prompt test deletes this file to bring the dialog back.
        AlertStore(files).markShown(TestSupport.today.toString())
        // A known mix: serial 1 has an Iqama expired 10 days ago and valid insurance, serial 2 a
        // valid Iqama and insurance expired 3 days ago, and serial 3 an Iqama expired 40 days ago
        // with no insurance date; serials 1 and 2 share one company.
        store.save(listOf(
            worker(1, "Ali Hassan", "2000000001", "PCT", iqamaExpiry = days(-10), insExpiry = days(100)),
            worker(2, "Bilal Khan", "2000000002", "PCT", iqamaExpiry = days(200), insExpiry = days(-3)),
            worker(3, "Chen Wei", "2000000003", "Acme", iqamaExpiry = days(-40)),
        ))
    }

    /**
     * setup() runs create, start and resume, so the screen is built and its resume work done
     * before the test reads it.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Each call takes the next recorded started intent off the shadow's queue, so a second call
     * returns the one after it.
     */
    private fun nextStarted(a: android.app.Activity): Intent = shadowOf(a).nextStartedActivity

    /**
     * Returns the title plus the four texts after it: the Iqama label, its count, the Insurance
     * label and its count; a missing title gives index -1 and subList throws.
     */
    private fun cell(a: MainActivity, title: String): List<String> {
        val t = texts(a)
        val i = t.indexOf(title)
        return t.subList(i, i + 5)
    }

    @Test
    fun dashboardCountsIqamaAndInsuranceAndRefreshesOnSync() {
        val a = start()
        // One valid Iqama (serial 2) and one valid insurance (serial 1); serial 3 has no insurance
        // date and counts in neither row.
        assertEquals(listOf("Valid", "Iqama", "1", "Insurance", "1"), cell(a, "Valid"))
        assertEquals(listOf("Expired", "Iqama", "2", "Insurance", "1"), cell(a, "Expired"))
        assertTrue(texts(a).any { it.startsWith("Overall:") && "Chen Wei — Iqama expired" in it })
        // Serial 3 is removed behind the activity's back and the sync hook is fired; the expired
        // Iqama count falling from 2 to 1 shows the screen reloads on that hook, and the !! fails
        // if no hook was registered.
        store.save(store.load().filter { it.serial != 3 })
        SyncManager.onSyncChanged!!.invoke()
        assertEquals(listOf("Expired", "Iqama", "1", "Insurance", "1"), cell(a, "Expired"))
    }

    @Test
    fun expiredListOpensFiltersByCompanyAndOpensTheWorker() {
        val main = start()
        click(main, "Expired Iqamas")
        val intent = nextStarted(main)
        // The list learns which document it shows from the "type" extra, the DocType name.
        assertEquals("IQAMA", intent.getStringExtra("type"))
        val list = Robolectric.buildActivity(ExpiredListActivity::class.java, intent).setup().get()
        // Lambdas, so each call looks the list and its adapter up again after a filter changes
        // them.
        val lv = { TestSupport.find(list.window.decorView, android.widget.ListView::class.java).first() }
        val names = { (0 until lv().adapter.count).map { (lv().adapter.getItem(it) as Worker).name } }
        // Serial 3 (40 days overdue) comes before serial 1 (10 days); serial 2, whose Iqama is
        // valid, is left out.
        assertEquals(listOf("Chen Wei", "Ali Hassan"), names())
        TestSupport.find(list.window.decorView, CheckBox::class.java) { it.text == "Acme" }.first().performClick()
        assertEquals(listOf("Chen Wei"), names())
        shadowOf(lv()).performItemClick(0)
        // -1 as the default makes a missing "serial" extra fail instead of matching by chance.
        assertEquals(3, nextStarted(list).getIntExtra("serial", -1))
    }

    @Test
    fun shareWritesTheXlsxUnderExportsAndOffersItThroughTheProvider() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExpiredListActivity::class.java).putExtra("type", "INSURANCE")
        val list = Robolectric.buildActivity(ExpiredListActivity::class.java, intent).setup().get()
        click(list, "Share as Excel")
        // Share starts a chooser; the real send intent is inside it as EXTRA_INTENT, carrying the
        // file as EXTRA_STREAM.
        val send = nextStarted(list).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        val file = File(files, "exports/" + ExpiredExport.fileName(TestSupport.today, DocType.INSURANCE))
        assertTrue(file.exists())
        // Reading back through the content resolver shows the provider serves the same file that
        // sits under exports.
        val copy = File(files, "copy.xlsx").apply { writeBytes(list.contentResolver.openInputStream(uri)!!.readBytes()) }
        val rows = XlsxReader.readFirstSheet(copy)
        assertEquals("Bilal Khan", XlsxReader.asText(rows[1][1]))
        // Header plus one row, because only serial 2 has expired insurance.
        assertEquals(2, rows.size)
    }

    @Test
    fun expiryPromptShowsOnceADayMostOverdueFirst() {
        // Removing the marker setUp wrote lets the prompt show on this start.
        File(files, "alert_last_shown.txt").delete()
        val a = start()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        assertTrue(message.startsWith("2 workers have an expired Iqama"))
        // Serial 3, 40 days overdue, is named before serial 1, 10 days overdue.
        assertTrue(message.indexOf("Chen Wei") < message.indexOf("Ali Hassan"))
        TestSupport.confirm()
        assertEquals("IQAMA", nextStarted(a).getStringExtra("type"))
        // reset forgets the first dialog; the second start on the same day finds the marker the
        // first wrote and shows nothing.
        ShadowAlertDialog.reset()
        start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun companyTileOpensItsListAndLongPressDeletesWithANotedChange() {
        // A signed-in record whose token never runs out, so the deletion below is recorded for
        // sync.
        SyncStore(files).save(SyncRecord(ownerUid = "u1", idToken = "t", tokenExpiryMs = Long.MAX_VALUE))
        val main = start()
        // The tile label is the company and its count; this company holds serials 1 and 2.
        click(main, "PCT (2)")
        val intent = nextStarted(main)
        assertEquals("raw", intent.getStringExtra("filterKind"))
        val list = Robolectric.buildActivity(WorkerListActivity::class.java, intent).setup().get()
        assertTrue(texts(list).contains("PCT — 2 workers"))
        val rows = TestSupport.find(list.window.decorView, android.widget.LinearLayout::class.java) { it.isLongClickable }
        rows.first().performLongClick()
        TestSupport.confirm()
        // Serial 1 is gone, and rev 1 on the sync record shows the deletion was noted as a change.
        assertEquals(listOf(2, 3), store.load().map { it.serial })
        assertEquals(1L, SyncStore(files).load().rev)
    }

    @Test
    fun searchFindsByNameOrIqamaAndOpensTheWorker() {
        val a = start()
        edit(a.window.decorView, "Name or Iqama number").setText("2000000002")
        assertTrue(texts(a).contains("Bilal Khan"))
        // Lowercase part of a name still matches, so the search ignores case.
        edit(a.window.decorView, "Name or Iqama number").setText("chen")
        click(a, "Chen Wei")
        assertEquals(3, nextStarted(a).getIntExtra("serial", -1))
    }

    @Test
    fun filterByTypeAndStatus() {
        val a = start()
        val spinners = TestSupport.find(a.window.decorView, Spinner::class.java)
        // Spinner 0 picks the document type and spinner 1 follows StatusFilter's order; serial 2
        // must show and serial 1 must not, a split only the insurance dates give.
        spinners[0].setSelection(2)
        spinners[1].setSelection(StatusFilter.EXPIRED.ordinal)
        click(a, "Show matching workers")
        val t = texts(a)
        // Only the texts between the button and the Roster heading are results; the roster below
        // lists every worker and would match anyway.
        val shown = t.subList(t.indexOf("Show matching workers"), t.indexOf("Roster"))
        assertTrue("Bilal Khan" in shown)
        assertFalse("Ali Hassan" in shown)
    }

    @Test
    fun addWorkerShowsItsErrorsAndSavesIntoTheCurrentProject() {
        // first takes the project data out of the returned pair.
        val data = Projects.addContractor(Projects.defaultData(), "default", "Supplier X", ContractorKind.CONTRACTOR).first
        ProjectStore(files).save(data)
        val a = start()
        click(a, "Add worker")
        val box = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        edit(box, "Iqama number (10 digits)").setText("123456789")
        click(box, "Add worker")
        assertTrue(texts(box).contains("Enter the 10-digit Iqama number."))
        // Serial 1's Iqama is refused as a duplicate once the length is right.
        edit(box, "Iqama number (10 digits)").setText("2000000001")
        edit(box, "Full name").setText("Dan")
        click(box, "Add worker")
        assertTrue(texts(box).contains("This Iqama number is already in the list."))
        edit(box, "Iqama number (10 digits)").setText("2000000009")
        click(box, "Supplier X")
        click(box, "Add worker")
        val added = store.load().last()
        // Serial 4 follows the existing 1 to 3, and the worker joins the current project and the
        // chosen supplier as its company.
        assertEquals(listOf("Dan", "Supplier X", "default", "4"), listOf(added.name, added.company, added.projectId, added.serial.toString()))
        // The screen texts are the failure message, so a miss prints what was shown.
        assertTrue(texts(a).toString(), texts(a).contains("Supplier X (1)"))
    }

    @Test
    fun importRosterMergesByIqamaAndShowsTheCounts() {
        val file = File(files, "roster.xlsx")
        // Mixed cells: an Iqama as a number and as text, an expiry as ISO text, as an Excel serial
        // number and as day-month-year text, and one empty cell.
        file.writeBytes(TestSupport.xlsx(listOf(
            listOf("Name", "Iqama No", "Company", "Iqama Expiry", "Insurance Expiry"),
            listOf("Ali Hassan", 2000000001L, "PCT", days(300), null),
            listOf("Eva New", "2000000005", "Acme", 45000, "18-06-2030"),
        )))
        val a = start()
        click(a, "Import roster (.xlsx)")
        // Answers the picker the screen opened with the file's Uri, as the system picker would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(file)))
        // Serial 1 matches by Iqama and is updated, the new Iqama is added, and serials 2 and 3,
        // not in the file, are kept.
        assertTrue(texts(a).contains("Imported: 1 updated, 1 added, 2 kept"))
        val ws = store.load()
        assertEquals(days(300), ws.first { it.serial == 1 }.doc(DocType.IQAMA).expiryIso)
        val eva = ws.first { it.name == "Eva New" }
        assertEquals(listOf("2023-03-15", "2030-06-18"), listOf(eva.doc(DocType.IQAMA).expiryIso, eva.doc(DocType.INSURANCE).expiryIso))
        // Valid insurance counts 2, so the empty cell left serial 1's earlier insurance date in
        // place.
        assertEquals(listOf("Valid", "Iqama", "2", "Insurance", "2"), cell(a, "Valid"))
    }

    @Test
    fun projectsAreAddedRenamedSwitchedAndGetSuppliers() {
        val a = start()
        // Looks the field up on every call, because the screen is rebuilt after each action.
        val name = { edit(a.window.decorView, "Project name") }
        name().setText("Site B")
        click(a, "Add project")
        assertTrue(texts(a).contains("✓ Site B"))
        name().setText("demo site a-01")
        click(a, "Rename current project")
        // The default project's name in other letter case is refused, so names compare ignoring
        // case.
        assertTrue(texts(a).contains("A project with this name already exists."))
        click(a, "Demo Site A-01")
        assertEquals("default", ProjectStore(files).load().currentId)
        edit(a.window.decorView, "Supplier name").setText("Sub Co")
        // Spinner 2 is the supplier kind; position 1 is sub-contractor.
        TestSupport.find(a.window.decorView, Spinner::class.java)[2].setSelection(1)
        click(a, "Add supplier")
        assertTrue(texts(a).contains("Sub Co · Sub-contractor"))
        // Pressing again with the field now empty reports the missing name.
        click(a, "Add supplier")
        assertTrue(texts(a).contains("Enter the supplier name."))
    }

    @Test
    fun themeChoiceIsSavedAndApplied() {
        val a = start()
        click(a, "Ocean Blue — Deep sea blue · coral · teal")
        // The choice is stored by id and applied at once to Ui's shared colours.
        assertEquals("ocean", ThemeStore(files).loadId())
        assertEquals(Themes.OCEAN.bg, Ui.BG)
        // Ui's colours are global and outlive this test, so the SAFETY theme is put back for the
        // tests after it.
        Ui.applyTheme(Themes.SAFETY)
    }

    @Test
    fun resetAsksFirstThenClearsTheLocalDataWhenSignedOut() {
        val a = start()
        click(a, "Reset data")
        TestSupport.confirm()
        // Reset finishes off the main thread, so the test waits for its toast before checking the
        // files.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "Data reset" }
        assertFalse(File(files, "workers.json").exists())
        assertTrue(texts(a).contains("Overall: 0 of 0 documents valid · 0 expired · 0 expiring soon"))
        click(a, "Reset data")
        // With no workers left, the second press stops at once with a toast and asks nothing.
        assertEquals("There is no worker data to reset.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun syncNowSignedOutToastsTheFailure() {
        val a = start()
        click(a, "Sync now")
        assertEquals("Sync failed — your workers are safe on the phone", ShadowToast.getTextOfLatestToast())
    }
}
