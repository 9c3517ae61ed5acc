/*
 * Reads the first displayed worksheet of an .xlsx archive into rows of typed cell values.
 * readFirstSheet opens the archive with ZipFile and switches to readViaZipStream only if opening
 * fails. Both paths pick the sheet through firstSheetEntryName, then pass it to parseSheet along
 * with the shared-string list. parseSheet uses colIndex to place cells and cellValue to type them,
 * and every part is parsed by parseXml with the hardened builder. asText and asDateIso convert the
 * resulting values for callers.
 */
package com.pritevia.app

import java.io.File
import java.io.InputStream
import java.io.StringReader
import java.util.Locale
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Minimal .xlsx reader. An .xlsx is a zip of XML. We read the shared-string table plus the first
 * worksheet and turn each row into a list of typed cell values.
 */
object XlsxReader {

    /** Returns rows of cell values (String/Double/Boolean/null). */
    fun readFirstSheet(file: File): List<List<Any?>> {
        // Only the constructor is guarded, so once the archive opens, any later error propagates
        // instead of switching to stream reading.
        val zip = try {
            ZipFile(file)
        } catch (e: Exception) {
            // A file ZipFile can't open: read the entries via java.util.zip streams instead.
            return readViaZipStream(file)
        }
        // use closes the archive even when a lookup throws. Shared strings are parsed before the
        // sheet because "s" cells index into that list; when the part is absent the list is empty
        // and every "s" cell becomes null.
        zip.use { z ->
            val shared = z.getEntry("xl/sharedStrings.xml")?.let { parseSharedStrings(z.getInputStream(it)) }
                ?: emptyList()
            // Honour workbook.xml -> r:id -> relationship target, so the first sheet is the one
            // actually shown when a workbook has more than one worksheet; fall back to the first
            // worksheet entry.
            val entryNames = z.entries().asSequence().map { it.name }.toList()
            val workbookXml = z.getEntry("xl/workbook.xml")?.let { z.getInputStream(it).readBytes() }
            val relsXml = z.getEntry("xl/_rels/workbook.xml.rels")?.let { z.getInputStream(it).readBytes() }
            // The first throw covers a missing declared sheet plus no sheetN.xml fallback; the
            // second covers a resolved name that cannot be looked up.
            val sheetName = firstSheetEntryName(workbookXml, relsXml, entryNames)
                ?: throw IllegalArgumentException("No worksheet found in ${file.name}")
            val sheetEntry = z.getEntry(sheetName)
                ?: throw IllegalArgumentException("No worksheet found in ${file.name}")
            return parseSheet(z.getInputStream(sheetEntry), shared)
        }
    }

    /** Raw-entry read: pull the needed entries, then feed the same parsers via byte streams. */
    fun readViaZipStream(file: File): List<List<Any?>> {
        // A ZipInputStream cannot revisit an entry, so every needed part is buffered in one
        // forward pass and parsed after the loop, making archive order irrelevant.
        var shared: ByteArray? = null
        val entryNames = mutableListOf<String>()
        val entryBytes = mutableMapOf<String, ByteArray>()
        var workbookXml: ByteArray? = null
        var relsXml: ByteArray? = null
        ZipInputStream(file.inputStream()).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                val name = e.name
                when {
                    name == "xl/sharedStrings.xml" -> shared = zin.readBytes()
                    name == "xl/workbook.xml" -> workbookXml = zin.readBytes()
                    name == "xl/_rels/workbook.xml.rels" -> relsXml = zin.readBytes()
                    // Only names matching sheetN.xml are kept, so a resolved target outside that
                    // pattern is missing from entryNames and the fallback is used.
                    name.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) -> {
                        entryNames.add(name); entryBytes[name] = zin.readBytes()
                    }
                }
                // closeEntry skips whatever is unread of an entry that matched none of the
                // branches, so nextEntry starts at the following header.
                zin.closeEntry()
                e = zin.nextEntry
            }
        }
        val sheetName = firstSheetEntryName(workbookXml, relsXml, entryNames)
            ?: throw IllegalArgumentException("No worksheet found in ${file.name}")
        val sheetBytes = entryBytes[sheetName] ?: throw IllegalArgumentException("No worksheet found in ${file.name}")
        val sharedStrings = shared?.let { parseSharedStrings(it.inputStream()) } ?: emptyList()
        return parseSheet(sheetBytes.inputStream(), sharedStrings)
    }

    /**
     * Returns the zip entry name of the sheet to read: the workbook's first declared sheet, resolved
     * through workbook.xml and its rels, when that entry exists; otherwise the first worksheet entry
     * in [entryNames].
     */
    fun firstSheetEntryName(workbookXml: ByteArray?, relsXml: ByteArray?, entryNames: List<String>): String? {
        // The fallback follows archive order, not the sheet number: if sheet2.xml comes before
        // sheet1.xml in the zip, sheet2.xml is chosen.
        val fallback = entryNames.firstOrNull { it.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) }
        // Any failure while resolving the declared sheet falls back to the first worksheet entry.
        return runCatching {
            if (workbookXml == null) return@runCatching null
            val sheets = parseXml(workbookXml.inputStream()).getElementsByTagName("sheet")
            if (sheets.length == 0) return@runCatching null
            // Only the first sheet element, the first tab, is used. With namespaces off the
            // attribute is matched by its literal name "r:id", so another prefix gives an empty
            // string and the fallback.
            val rid = (sheets.item(0) as Element).getAttribute("r:id").ifEmpty { return@runCatching null }
            if (relsXml == null) return@runCatching null
            val rels = parseXml(relsXml.inputStream()).getElementsByTagName("Relationship")
            var target: String? = null
            for (i in 0 until rels.length) {
                val rel = rels.item(i) as Element
                if (rel.getAttribute("Id") == rid) {
                    val t = rel.getAttribute("Target")
                    // Targets are turned into entry names: "/xl/worksheets/sheet3.xml" becomes
                    // "xl/worksheets/sheet3.xml", and "worksheets/sheet3.xml" becomes
                    // "xl/worksheets/sheet3.xml", relative to the xl folder holding workbook.xml.
                    target = when {
                        t.isEmpty() -> null
                        t.startsWith("/") -> t.removePrefix("/")
                        t.startsWith("xl/") -> t
                        else -> "xl/$t"
                    }
                    // Only the first relationship whose Id matches counts.
                    break
                }
            }
            // The resolved name is accepted only if it appears in entryNames, so a target pointing
            // at a missing entry also falls back.
            target
        }.getOrNull()?.takeIf { it in entryNames } ?: fallback
    }

    /**
     * The list position of each si item is the index that "s" cells store. Rich-text items join
     * all their t runs, so runs "Hel" and "lo" give "Hello".
     */
    private fun parseSharedStrings(input: InputStream): List<String> {
        val doc = parseXml(input)
        val out = mutableListOf<String>()
        val sis = doc.getElementsByTagName("si")
        for (i in 0 until sis.length) {
            val si = sis.item(i) as Element
            val sb = StringBuilder()
            val ts = si.getElementsByTagName("t")
            for (j in 0 until ts.length) sb.append(ts.item(j).textContent)
            out.add(sb.toString())
        }
        return out
    }

    private fun parseSheet(input: InputStream, shared: List<String>): List<List<Any?>> {
        val doc = parseXml(input)
        val rows = mutableListOf<List<Any?>>()
        // Row elements are taken in document order and their r attribute is ignored, so a list
        // index is the position among stored rows, not the sheet row number.
        val rowNodes = doc.getElementsByTagName("row")
        for (i in 0 until rowNodes.length) {
            val row = rowNodes.item(i) as Element
            val byCol = mutableMapOf<Int, Any?>()
            var maxCol = -1
            val cells = row.childNodes
            for (j in 0 until cells.length) {
                val node = cells.item(j)
                // Whitespace text nodes between cells are skipped.
                if (node.nodeType != Node.ELEMENT_NODE || node.nodeName != "c") continue
                val cel = node as Element
                val ref = cel.getAttribute("r")          // e.g. "B12"
                // The reference is optional: a cell without one stands right after the cell before it.
                val col = if (ref.isEmpty()) maxCol + 1 else colIndex(ref)
                // colIndex returns -1 for a reference with no leading letters, and such cells are
                // dropped.
                if (col < 0) continue
                if (col > maxCol) maxCol = col
                byCol[col] = cellValue(cel, shared)
            }
            // Gaps are filled with null up to the widest cell: cells in B and D give [null, b,
            // null, d]. A row with no cells becomes an empty list, so rows can differ in length.
            if (maxCol < 0) rows.add(emptyList()) else rows.add((0..maxCol).map { byCol[it] })
        }
        return rows
    }

    private fun cellValue(cel: Element, shared: List<String>): Any? {
        // A missing attribute reads as an empty string and lands in the numeric branch.
        val t = cel.getAttribute("t")                    // s|str|inlineStr|n|b|e
        val vText = childText(cel, "v")
        // Example traces: "s" with v "3" gives shared[3], while an out-of-range or non-integer
        // index gives null; "b" with v "1" gives true; an untyped v "12.5" gives 12.5, non-numeric
        // text stays a String, and a missing v gives null.
        return when (t) {
            "b" -> vText == "1" || vText == "true"
            "s" -> vText?.toIntOrNull()?.let { idx -> if (idx in shared.indices) shared[idx] else null }
            "str" -> vText
            "inlineStr" -> child(cel, "is")?.let { inline ->
                val sb = StringBuilder()
                // The cast holds because child only returns element nodes.
                val ts = (inline as Element).getElementsByTagName("t")
                for (k in 0 until ts.length) sb.append(ts.item(k).textContent)
                sb.toString()
            }
            "e" -> null
            else -> vText?.toDoubleOrNull() ?: vText
        }
    }

    /**
     * Only direct children are searched, and the first match wins.
     */
    private fun child(el: Element, name: String): Node? {
        val nl = el.childNodes
        for (i in 0 until nl.length) {
            val n = nl.item(i)
            if (n.nodeType == Node.ELEMENT_NODE && n.nodeName == name) return n
        }
        return null
    }

    private fun childText(el: Element, name: String): String? = (child(el, name) as? Element)?.textContent

    /**
     * Prefer a hardened parser - external entities and DOCTYPEs are the XXE/billion-laughs vectors,
     * and an exported .xlsx should never trigger either. If the platform rejects the DOCTYPE switch,
     * the fallback still turns off external entities and entity expansion wherever it can.
     */
    fun newDocumentBuilder(): DocumentBuilder = try {
        // A new factory is built on each call, so no builder is shared. Namespace awareness is
        // off, so tags and attributes are compared by their literal prefixed names.
        DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }.newDocumentBuilder()
    } catch (e: Throwable) {
        DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            isExpandEntityReferences = false
            runCatching { setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            // Each feature is set separately so that one unsupported feature does not stop the
            // rest; the resolver then answers every external reference with empty input.
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }.newDocumentBuilder().apply { setEntityResolver { _, _ -> InputSource(StringReader("")) } }
    }

    private fun plainBuilder(): DocumentBuilder =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = false }.newDocumentBuilder()

    /** Parses [input] with the hardened builder when [allowHardened], otherwise with a plain builder. */
    fun parseXmlWith(input: InputStream, allowHardened: Boolean): org.w3c.dom.Document {
        val first = if (allowHardened) newDocumentBuilder() else plainBuilder()
        return first.parse(input)
    }

    /**
     * Every part the reader parses goes through the hardened builder.
     */
    private fun parseXml(input: InputStream): org.w3c.dom.Document = parseXmlWith(input, allowHardened = true)

    /** "B12" -> 1, "AA5" -> 26 (zero-based). */
    fun colIndex(ref: String): Int {
        var n = 0
        val letters = ref.takeWhile { it.isLetter() }
        if (letters.isEmpty()) return -1
        // Letters are read as base 26 with A=1: "AA5" gives 1, then 1*26+1 = 27, and the result is
        // 26. "b3" gives 1, since lowercase is accepted.
        letters.uppercase(Locale.ROOT).forEach { c -> n = n * 26 + (c - 'A' + 1) }
        return n - 1
    }

    /** Cell value as trimmed string (blank -> null), whole numbers without a decimal part, null-safe. */
    fun asText(v: Any?): String? = when (v) {
        // 3.0 becomes "3" and 3.5 stays "3.5"; a string of spaces becomes null.
        null -> null
        is String -> v.trim().ifEmpty { null }
        is Double -> if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
        is Boolean -> v.toString()
        else -> v.toString().trim().ifEmpty { null }
    }

    /** Best-effort date as ISO "yyyy-MM-dd" from a string or a numeric serial. */
    fun asDateIso(v: Any?): String? = when (v) {
        // A Double is treated as a serial. A string is first given to Dates.parse, then, if it
        // reads as a number such as "45000", treated as a serial. Booleans and other types give
        // null.
        null -> null
        is Double -> Dates.fromExcelSerial(v)
        is String -> {
            val s = v.trim()
            if (s.isEmpty()) null
            else Dates.parse(s)?.toString() ?: s.toDoubleOrNull()?.let { Dates.fromExcelSerial(it) }
        }
        else -> null
    }
}
