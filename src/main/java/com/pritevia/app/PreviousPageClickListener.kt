package com.pritevia.app

import android.graphics.pdf.PdfRenderer
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Shares the page counter by reference, so the Previous and Next buttons move the same page.
 */
class PreviousPageClickListener(val page: Ref.IntRef, val renderer: PdfRenderer?, val pageImage: ImageView?, val pageLabel: TextView?, val activity: WorkerDetailActivity?, val pageCount: Int) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) { com.pritevia.app.WorkerDetailActivity.goPrevious(this.page, this.renderer, this.pageImage, this.pageLabel, this.activity, this.pageCount, view) }
}
