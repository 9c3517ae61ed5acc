package com.pritevia.app

import android.graphics.pdf.PdfRenderer
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Uses the same shared page counter, but takes its arguments in a different order from the
 * Previous listener.
 */
class NextPageClickListener(val page: Ref.IntRef, val pageCount: Int, val renderer: PdfRenderer?, val pageImage: ImageView?, val pageLabel: TextView?, val activity: WorkerDetailActivity?) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) { com.pritevia.app.WorkerDetailActivity.goNext(this.page, this.pageCount, this.renderer, this.pageImage, this.pageLabel, this.activity, view) }
}
