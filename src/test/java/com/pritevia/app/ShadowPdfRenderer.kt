/*
 * Replaces PdfRenderer under Robolectric: the constructor reads the whole file and counts page
 * objects, getPageCount reports that count, and openPage always throws, so callers take their
 * cannot-draw path.
 */
package com.pritevia.app

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the platform's PDF renderer, which Robolectric cannot run on the JVM: it only counts
 * the pages of the file; drawing a page fails, as a page that cannot be drawn does.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    private var pages = 0

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // ISO-8859-1 turns each byte into one character, so binary PDF content can be searched as
        // text.
        val text = ParcelFileDescriptor.AutoCloseInputStream(input).use { it.readBytes() }.toString(Charsets.ISO_8859_1)
        // The lookahead skips "/Type /Pages" tree nodes, counting only page objects.
        pages = Regex("/Type\\s*/Page(?!s)").findAll(text).count()
    }

    @Implementation
    protected fun getPageCount(): Int = pages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = throw IllegalStateException("no page drawing on this host")

    @Implementation
    protected fun close() {}
}
