/*
 * Hands a click to WorkerDetailActivity.goPrevious with the renderer, views and page count; the
 * current page is kept in a mutable Ref.IntRef, so any holder of the same reference sees changes.
 */
package com.pritevia.app

import android.graphics.pdf.PdfRenderer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PreviousPageClickListener(val page: Ref.IntRef, val renderer: PdfRenderer?, val pageImage: ImageView?, val pageLabel: TextView?, val activity: WorkerDetailActivity?, val pageCount: Int) : View.OnClickListener {
    override fun onClick(view: View) { WorkerDetailActivity.goPrevious(page, renderer, pageImage, pageLabel, activity, pageCount, view) }
}
