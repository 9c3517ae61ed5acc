/*
 * Checks the plain rules under the screens and the sync, with no Android: which side wins when
 * phone and cloud meet, how cloud data maps in and out, JSON and Firestore value parsing, link
 * tokens, roster dates, import merging, document classes and filters, the expired export, file
 * sniffing and naming, photo choice and auth error mapping. Each test builds its own values from
 * TestSupport.worker against one fixed day. Clock time therefore never changes a result. Temp
 * folders a test creates are deleted by that test.
 */
package com.pritevia.app

import com.pritevia.app.TestSupport.worker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.time.LocalDate

/** The rules the screens and the sync rest on, where a fault could hide. Plain JVM, no Android. */
class RulesTest {
    /**
     * Fixed, so day counts such as the 12 days overdue in the export test come out the same on
     * every run.
     */
    private val today = LocalDate.of(2026, 6, 1)
    private fun ws(vararg w: Worker) = w.toList()

    @Test
    fun cloudAdoptDecisionPutsTheResetMarkerBeforeTheRevs() {
        // A cloud reset marker the phone lacks means adopt, even though the phone's rev 9 beats
        // the cloud's 3.
        assertEquals(SyncEngine.AdoptDecision.ADOPT, SyncEngine.cloudAdoptDecision(9, null, 3, 100L))
        // Same revs and same markers: nothing to do.
        assertEquals(SyncEngine.AdoptDecision.NONE, SyncEngine.cloudAdoptDecision(3, 100L, 3, 100L))
        // No markers on either side, so the higher cloud rev 4 wins over 3.
        assertEquals(SyncEngine.AdoptDecision.ADOPT, SyncEngine.cloudAdoptDecision(3, null, 4, null))
        // The phone's rev 5 beats 4, so it pushes; holding a marker the cloud lacks does not make
        // the phone adopt.
        assertEquals(SyncEngine.AdoptDecision.PUSH, SyncEngine.cloudAdoptDecision(5, 100L, 4, null))
    }

    @Test
    fun applyRemoteWipesOnAnEmptyResetAndOtherwiseKeepsThePhonesAttachments() {
        val att = Attachment("a.pdf", "a.pdf", DocFiles.PDF, 10)
        val local = worker(1, "A", "2000000001", "PCT").let { it.copy(docs = it.docs + (DocType.IQAMA to DocState(attachments = listOf(att)))) }
        val empty = CloudMapper.CloudState(7, 55L, listOf(CloudMapper.CloudProject("P", null, emptyList())), emptyMap(), 0)
        // A cloud state carrying a reset marker and only one empty project makes the result drop
        // every phone worker and ask for stored documents to be wiped.
        val wiped = SyncEngine.applyRemote(ws(local), Projects.defaultData(), 3, null, empty)
        assertTrue(wiped.workers.isEmpty() && wiped.wipeDocs)
        val cloud = empty.copy(resetAt = null, projects = listOf(CloudMapper.CloudProject("P", null,
            ws(worker(1, "A cloud", "2000000001", "PCT"), worker(2, "B", null, "X")))))
        // Without the marker the cloud list replaces the phone's: the phone-only serial 3
        // disappears and cloud names win.
        val res = SyncEngine.applyRemote(ws(local, worker(3, "Only phone", "2000000003", "Y")), Projects.defaultData(), 3, null, cloud)
        assertEquals(listOf("A cloud", "B"), res.workers.map { it.name })
        // The Iqama attachment the phone held for serial 1 is carried over onto the cloud row.
        assertEquals(listOf(att), res.workers[0].doc(DocType.IQAMA).attachments)
        assertTrue(res.overlayRestored && !res.wipeDocs)
        assertEquals(listOf("P"), res.projects.projects.map { it.name })
    }

    @Test
    fun cloudMapperRoundTripKeepsFieldsVerifiedStatusAndWebExtra() {
        // The name has quotes and a non-ASCII letter to test escaping; insurance carries a
        // verified verdict; webExtra holds fields the phone does not model, including a list
        // containing null, and must come back unchanged.
        val w = worker(4, "Zed \"Z\" Ünal", "2000000004", "PCT", iqamaExpiry = "2026-01-01").copy(
            docs = DocType.entries.associateWith { DocState() } + (DocType.INSURANCE to DocState("2027-01-01", DocStatus.VALID, true, "2026-05-01", "CHI")),
            bloodGroup = "AB-", leaveTakenDays = 3, grossMonthlySalary = 4500, webExtra = mapOf("grade" to "B", "tags" to listOf(1L, null)))
        val json = Json.write(CloudMapper.workerToWeb(w, today))
        val back = CloudMapper.workerFromWeb(Json.obj(json)!!)!!
        assertEquals(w.copy(docs = w.docs), back.copy(docs = back.docs))
        val state = CloudMapper.stateToWeb(ws(w), Projects.defaultData(), "default", mapOf("theme" to "dark"),
            mapOf(Projects.DEFAULT_PROJECT_NAME to "2026-05-01"), 12, 99L, today, "thumb")
        // The state passes through Firestore's typed value form and back, as it does on the wire.
        val cs = CloudMapper.stateFromWeb(FirestoreValues.fromValue(FirestoreValues.toValue(state)) as Map<String, Any?>)!!
        // Rev, reset marker, the default project's import date, the photo thumbnail and shell
        // settings all survive.
        assertEquals(listOf(12L, 99L, "2026-05-01", "thumb", "dark"),
            listOf(cs.rev, cs.resetAt, cs.projects[0].importDate, cs.userPhotoThumb, cs.shell["theme"]))
        assertEquals(back, cs.projects[0].workers[0])
    }

    @Test
    fun firestoreValuesDecodeTheTypedEnvelopes() {
        // Each field wraps its value in a typed envelope; integers arrive as strings, timestamps
        // stay text, and maps and arrays nest.
        val doc = """{"fields":{"n":{"integerValue":"5"},"d":{"doubleValue":1.5},"x":{"nullValue":null},
            "t":{"timestampValue":"2026-01-01T00:00:00Z"},"m":{"mapValue":{}},"a":{"arrayValue":{"values":[{"booleanValue":true}]}}}}"""
        assertEquals(mapOf("n" to 5L, "d" to 1.5, "x" to null, "t" to "2026-01-01T00:00:00Z", "m" to emptyMap<String, Any?>(), "a" to listOf(true)),
            FirestoreValues.decodeDocument(doc))
        // A document without "fields" decodes to null.
        assertNull(FirestoreValues.decodeDocument("""{"name":"x"}"""))
        assertEquals(mapOf("integerValue" to "7"), FirestoreValues.toValue(7L))
    }

    @Test
    fun qrTokenTakesTheLinkParameterOrABareTokenOnly() {
        val hex = "0123456789ABCDEF0123456789abcdef"
        // The token is taken from the linkreq parameter and lowercased.
        assertEquals(hex.lowercase(), QrToken.parse("https://a.test/l?x=1&linkreq=$hex"))
        assertEquals(hex.lowercase(), QrToken.parse("  $hex "))
        // 33 characters is refused.
        assertNull(QrToken.parse(hex + "0"))
        // A parameter whose name only ends in linkreq does not count.
        assertNull(QrToken.parse("https://a.test/?xlinkreq=$hex"))
    }

    @Test
    fun jsonReadsAndWritesEscapesNumbersAndRejectsNonObjects() {
        val m = Json.obj("""{"s":"a\"b\\c\n\u00e9","i":12,"f":-1.5e2,"l":[true,null],"o":{}}""")!!
        assertEquals(mapOf("s" to "a\"b\\c\né", "i" to 12L, "f" to -150.0, "l" to listOf(true, null), "o" to emptyMap<String, Any?>()), m)
        assertEquals(m, Json.obj(Json.write(m)))
        // A top-level array, an unclosed object and trailing text each give null.
        assertNull(Json.obj("[1]"))
        assertNull(Json.obj("{\"a\":1"))
        assertNull(Json.obj("{\"a\":1} x"))
        assertEquals("null", Json.escNull(null))
    }

    @Test
    fun datesParseTheRosterFormsAndRefuseImpossibleDates() {
        assertEquals(LocalDate.of(2026, 6, 18), Dates.parse("2026-06-18"))
        assertEquals(LocalDate.of(2026, 6, 18), Dates.parse("18/06/2026"))
        assertEquals(LocalDate.of(2026, 6, 18), Dates.parse("18-jun-2026"))
        // February has no 31st, so the date is refused rather than rolled into March; an unknown
        // month name fails too.
        assertNull(Dates.parse("31-02-2026"))
        assertNull(Dates.parse("18-Foo-2026"))
        // The fraction of an Excel serial is the time of day; only the day is kept.
        assertEquals("2023-03-15", Dates.fromExcelSerial(45000.75))
        assertEquals("18-Jun-2026", Dates.display("2026-06-18"))
    }

    @Test
    fun mergeMatchesByIqamaThenSerialOnlyForWorkersWithoutOne() {
        // A verified insurance state that the merge must keep.
        val verified = DocState("2030-01-01", DocStatus.VALID, true)
        val existing = ws(
            worker(1, "A", "2000000001", "PCT", iqamaExpiry = "2025-01-01").let { it.copy(docs = it.docs + (DocType.INSURANCE to verified)) },
            worker(2, "B", null, "PCT"),
            worker(3, "C", "2000000003", "PCT"),
        )
        val incoming = ws(
            worker(9, "A new", "2000000001", "Acme", iqamaExpiry = "2027-01-01", insExpiry = "2020-01-01"),
            worker(2, "B new", "2000000002", "PCT"),
            worker(3, "D", "2000000004", "PCT"),
        )
        // Incoming serial 9 matches serial 1 by Iqama, incoming serial 2 matches existing serial 2
        // by serial because that worker has no Iqama, and incoming serial 3 brings a new Iqama
        // while existing 3 has one, so it is added; existing 3 is kept.
        val r = Merge.merge(existing, incoming)
        assertEquals(listOf(2, 1, 1), listOf(r.updated, r.added, r.kept))
        val a = r.workers.first { it.serial == 1 }
        // The matched worker keeps serial 1 but takes name, company and Iqama date from the file.
        assertEquals(listOf("A new", "Acme", "2027-01-01"), listOf(a.name, a.company, a.doc(DocType.IQAMA).expiryIso))
        // The verified insurance stays, although the file brings an older insurance date.
        assertEquals(verified, a.doc(DocType.INSURANCE))
        assertEquals("2000000002", r.workers.first { it.serial == 2 }.iqama)
        // The added worker keeps serial 3, so two workers now share that serial.
        assertEquals(listOf("C", "D"), r.workers.filter { it.serial == 3 }.map { it.name })
        // Two entries with one Iqama claim a worker without one by its serial: both merge into it.
        val twice = Merge.merge(ws(worker(4, "E", null, "PCT")), ws(worker(4, "E", "2000000009", "PCT"), worker(4, "E2", "2000000009", "PCT")))
        assertEquals(listOf(1, 0, 0), listOf(twice.updated, twice.added, twice.kept))
    }

    @Test
    fun classifyAndFilterFollowVerdictThenDateThenFileColumn() {
        // The Iqama expires 10 days after today; insurance has no date, but the file column says
        // EXPIRED.
        val w = worker(1, "A", "1", "PCT", iqamaExpiry = "2026-06-11").copy(fileInsStatus = "EXPIRED")
        assertEquals(DocClass.EXPIRED, Dashboard.classify(w, DocType.INSURANCE, today))
        val v = w.copy(docs = w.docs + (DocType.INSURANCE to DocState("2020-01-01", DocStatus.VALID, true)))
        // A verified VALID verdict wins over a past date.
        assertEquals(DocClass.VALID, Dashboard.classify(v, DocType.INSURANCE, today))
        // With no type chosen, the Iqama expiring within 30 days is enough to match.
        assertTrue(WorkerFilter.matches(w, "PCT", null, StatusFilter.EXPIRING30, today))
        // Limited to insurance, which is expired by the file column, the worker no longer matches.
        assertFalse(WorkerFilter.matches(w, "PCT", DocType.INSURANCE, StatusFilter.EXPIRING30, today))
        assertTrue(WorkerFilter.matches(w, null, DocType.PASSPORT, StatusFilter.NOT_CHECKED, today))
        // A different company excludes the worker even under ALL.
        assertFalse(WorkerFilter.matches(w, "Acme", null, StatusFilter.ALL, today))
    }

    @Test
    fun expiredExportIsReadBackByTheXlsxReader() {
        val dir = Files.createTempDirectory("x").toFile()
        // The ampersand and angle bracket must be escaped in the sheet's XML and read back intact;
        // the second worker has no Iqama and no date.
        val w = ws(worker(7, "R&D <Team>", "2000000007", "PCT", iqamaExpiry = "2026-05-20"), worker(8, "No date", null, "PCT"))
        val f = File(dir, ExpiredExport.fileName(today, DocType.IQAMA)).apply { writeBytes(ExpiredExport.buildXlsx(w, today, DocType.IQAMA)) }
        assertEquals("expired-iqama-2026-06-01.xlsx", f.name)
        val rows = XlsxReader.readFirstSheet(f)
        assertEquals(listOf("Serial", "Name", "Iqama", "Company", "Iqama expiry", "Days overdue"), rows[0])
        // The serial and day count come back as numbers, hence asText; the expiry is a date cell,
        // and 12 is the days from that expiry to today.
        assertEquals(listOf("7", "R&D <Team>", "2000000007", "PCT", "2026-05-20", "12"),
            listOf(XlsxReader.asText(rows[1][0]), rows[1][1], rows[1][2], rows[1][3], XlsxReader.asDateIso(rows[1][4]), XlsxReader.asText(rows[1][5])))
        // The undated worker's row has serial 8 as a number, null for the missing Iqama, and stops
        // after the company.
        assertEquals(listOf<Any?>(8.0, "No date", null, "PCT"), rows[2])
        dir.deleteRecursively()
    }

    @Test
    fun docFilesSniffTheContentAndKeepNamesInTheirFolder() {
        // The kind comes from the leading bytes, not from any name.
        assertEquals(DocFiles.IMAGE_JPEG, DocFiles.sniffKind(byteArrayOf(-1, -40, -1, 0)))
        assertEquals(DocFiles.PDF, DocFiles.sniffKind("%PDF-1.4".toByteArray()))
        // A file name ending in .pdf inside the content proves nothing.
        assertNull(DocFiles.sniffKind("hello.pdf".toByteArray()))
        // Folder parts are dropped so a name stays in its folder, other unsafe characters become
        // underscores, and a name with nothing left becomes "document".
        assertEquals("passwd", DocFiles.sanitize("../../etc/passwd"))
        assertEquals("a_b_.pdf", DocFiles.sanitize("a b?.pdf"))
        assertEquals("document", DocFiles.sanitize("dir/"))
        val dir = Files.createTempDirectory("d").toFile()
        // Bytes that do not sniff as the PDF the name claims are refused with null.
        assertNull(DocFiles.attachBytes(dir, 1, "IQAMA", "x.pdf", "not a pdf".toByteArray()))
        dir.deleteRecursively()
    }

    @Test
    fun workerPhotoPrefersTheCustomPhotoAndNeverAPdf() {
        val img = Attachment("i.jpg", "i.jpg", DocFiles.IMAGE_JPEG, 1)
        val pdf = Attachment("p.pdf", "p.pdf", DocFiles.PDF, 1)
        val w = worker(1, "A", "1", "PCT").let { it.copy(docs = it.docs + (DocType.IQAMA to DocState(attachments = listOf(pdf, img)))) }
        // The PDF comes first in the list, but the Iqama photo skips it and takes the image.
        assertEquals(WorkerPhoto.Source.IQAMA to img, WorkerPhoto.resolve(w).let { it.source to it.attachment })
        assertEquals(WorkerPhoto.Source.CUSTOM, WorkerPhoto.resolve(w.copy(profilePhoto = img)).source)
        val pdfOnly = w.copy(docs = w.docs + (DocType.IQAMA to DocState(attachments = listOf(pdf))))
        assertTrue(WorkerPhoto.iqamaDocIsPdfOnly(pdfOnly))
        // With only a PDF on the Iqama, a synced thumbnail becomes the shown source.
        assertEquals(WorkerPhoto.Source.SYNCED, WorkerPhoto.displaySource(pdfOnly.copy(photoThumb = "abc")))
    }

    @Test
    fun authErrorsCarryTheServiceCodeAndAUserMessage() {
        // Every request gets status 400 and the given body, so no network is touched.
        fun failing(answer: String) = object : HttpTransport {
            override fun request(method: String, url: String, body: String?, headers: Map<String, String>) = HttpTransport.Response(400, answer)
        }
        val weak = runCatching { FirebaseAuthClient.signUp(failing("""{"error":{"code":400,"message":"WEAK_PASSWORD : Password should be at least 6 characters"}}"""), "a@b.co", "x", "A") }
            .exceptionOrNull() as CloudException
        // The service code is the message text before " : ", and the user message is mapped from
        // that code.
        assertEquals("WEAK_PASSWORD" to "The password needs at least 6 characters.", weak.code to weak.message)
        val dead = runCatching { FirebaseAuthClient.refresh(failing("""{"error":{"code":400,"message":"TOKEN_EXPIRED"}}"""), "rt") }
            .exceptionOrNull() as CloudException
        // TOKEN_EXPIRED counts as a terminal refresh failure; a missing code does not.
        assertTrue(FirebaseAuthClient.isTerminalRefreshFailure(dead.code))
        assertFalse(FirebaseAuthClient.isTerminalRefreshFailure(null))
        // The detail of the last failure is kept in a shared field as status plus code.
        assertEquals("HTTP 400 TOKEN_EXPIRED", FirebaseAuthClient.lastRefreshFailureDetail)
    }
}
