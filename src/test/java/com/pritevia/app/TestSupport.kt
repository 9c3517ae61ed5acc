/*
 * Gives the Robolectric tests a common setup and a small toolkit. resetSync points the
 * process-wide SyncManager at the current app's files folder. waitUntil, click and confirm run the
 * main looper so that posted work finishes before a test looks at the screen again. texts and find
 * walk a view tree depth-first to read or locate widgets. The rest builds fixtures: workers with
 * chosen expiry dates, dates counted from one fixed today, and minimal .xlsx and PDF bytes.
 */
package com.pritevia.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Shared helpers of the Robolectric tests. */
object TestSupport {
    /**
     * Taken once, when TestSupport is first used, so days() and every date assertion in a run
     * count from the same day.
     */
    val today: LocalDate = LocalDate.now()

    /** SyncManager is one object for the whole test JVM: point it at this test's files folder,
     *  as MainActivity does at the start. */
    fun resetSync() {
        // Clears the object's stored folder and stores by reflection, because each test's
        // application may have a different files folder; init below is then given the current one.
        val c = SyncManager::class.java
        for (name in listOf("dir", "workerStore", "projectStore", "syncStore")) {
            c.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        SyncManager.onBackground()
        // Clears the poll flag, the pending cloud and diff results, and both callbacks that a
        // previous test may have left behind.
        SyncManager.pollInFlight.set(false)
        SyncManager.pendingCloud = null
        SyncManager.pendingDiff = null
        SyncManager.onSyncChanged = null
        SyncManager.onFirstLinkNeeded = null
        SyncManager.init(org.robolectric.RuntimeEnvironment.getApplication().filesDir)
    }

    /** Runs the main looper (and its clock) until [done] holds; fails after 20 s. */
    fun waitUntil(done: () -> Boolean) {
        // The deadline is wall-clock time. Each pass moves the looper's clock on by 100 ms, then
        // sleeps 20 ms of real time so background threads can progress. After 20 s without done()
        // it throws IllegalStateException.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not reached" }
            Thread.sleep(20)
        }
    }

    /**
     * Collects the non-empty text of every TextView, including buttons and edit boxes, in
     * depth-first order with a parent before its children.
     */
    fun texts(v: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(x: View) {
            if (x is TextView && x.text.isNotEmpty()) out += x.text.toString()
            if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(v)
        return out
    }

    fun texts(a: Activity) = texts(a.window.decorView)

    /**
     * Walks the tree like texts does; pick is asked only of views of the given type, and matches
     * come back in tree order.
     */
    fun <T : View> find(v: View, type: Class<T>, pick: (T) -> Boolean = { true }): List<T> {
        val out = mutableListOf<T>()
        fun walk(x: View) {
            if (type.isInstance(x) && pick(type.cast(x))) out += type.cast(x)
            if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(v)
        return out
    }

    /** Clicks the view whose text is exactly [text]. */
    fun click(root: View, text: String) {
        // Takes the last match in tree order, so a label that also appears earlier in the tree
        // resolves to the later copy.
        var hit: View? = find(root, TextView::class.java) { it.text.toString() == text }.lastOrNull()
        check(hit != null) { "no view '$text' in ${texts(root)}" }
        // Climbs from the label to the nearest ancestor with a click listener, so text inside a
        // clickable row clicks the row. If no ancestor has one, hit ends up null and the next line
        // throws.
        while (hit != null && !hit.hasOnClickListeners()) hit = hit.parent as? View
        hit!!.performClick()
        // Runs what the click posted before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun click(a: Activity, text: String) = click(a.window.decorView, text)

    /** Presses the positive button of the newest dialog. */
    fun confirm() {
        // Throws when no dialog has been shown yet, because getLatestAlertDialog then gives null.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The edit box whose hint is [hint]. */
    fun edit(root: View, hint: String) =
        find(root, android.widget.EditText::class.java) { it.hint?.toString() == hint }.first()

    /**
     * Every DocType gets a DocState, but only IQAMA and INSURANCE receive the given expiry; all
     * others have none.
     */
    fun worker(serial: Int, name: String, iqama: String?, company: String, iqamaExpiry: String? = null, insExpiry: String? = null) =
        Worker(serial, name, iqama, company, docs = DocType.entries.associateWith {
            DocState(expiryIso = when (it) { DocType.IQAMA -> iqamaExpiry; DocType.INSURANCE -> insExpiry; else -> null })
        })

    /**
     * An ISO date n days from today; for example, days(-4) is four days ago.
     */
    fun days(n: Long) = today.plusDays(n).toString()

    /** A one-sheet .xlsx of text cells (numbers as numeric cells), as a spreadsheet program writes it. */
    fun xlsx(rows: List<List<Any?>>): ByteArray {
        // A cell reference is the column letter plus the 1-based row, so the second cell of the
        // first row is B1.
        val sheet = rows.mapIndexed { r, cells ->
            "<row r=\"${r + 1}\">" + cells.mapIndexed { c, v ->
                val ref = "${'A' + c}${r + 1}"
                when (v) {
                    // An empty cell writes nothing, which leaves a gap in that row's references.
                    null -> ""
                    is Number -> "<c r=\"$ref\"><v>$v</v></c>"
                    else -> "<c r=\"$ref\" t=\"inlineStr\"><is><t>$v</t></is></c>"
                }
            }.joinToString("") + "</row>"
        }.joinToString("")
        val out = ByteArrayOutputStream()
        // The archive holds a single entry, the sheet XML.
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
            z.write("<worksheet><sheetData>$sheet</sheetData></worksheet>".toByteArray())
            z.closeEntry()
        }
        return out.toByteArray()
    }

    /** A small PDF with [pages] empty pages. */
    fun pdf(pages: Int): ByteArray {
        // Object 1 is the catalog, object 2 the page tree, and pages start at 3. For example,
        // pdf(2) lists Kids [3 0 R 4 0 R] with /Count 2.
        val objs = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${(0 until pages).joinToString(" ") { "${it + 3} 0 R" }}] /Count $pages >>")
        repeat(pages) { objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>" }
        val sb = StringBuilder("%PDF-1.4\n")
        // Each offset is the builder's length just before its object is appended. Because all the
        // text is ASCII, characters equal bytes, which the xref table needs.
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        // The table has one free entry for object 0 plus one per object, hence a size of objs.size
        // + 1. Each entry is 20 bytes long, as the format requires.
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }
}
