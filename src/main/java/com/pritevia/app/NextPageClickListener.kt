/*
 * Hands a click to WorkerDetailActivity.goNext with the page count, renderer and views; the
 * current page is kept in a mutable Ref.IntRef, so any holder of the same reference sees changes.
 */
package com.pritevia.app

import android.graphics.pdf.PdfRenderer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class NextPageClickListener(val page: Ref.IntRef, val pageCount: Int, val renderer: PdfRenderer?, val pageImage: ImageView?, val pageLabel: TextView?, val activity: WorkerDetailActivity?) : View.OnClickListener {
    override fun onClick(view: View) { WorkerDetailActivity.goNext(page, pageCount, renderer, pageImage, pageLabel, activity, view) }
}
