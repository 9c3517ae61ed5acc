/*
 * Fills a dashboard summary cell with an Expired heading and two red rows showing the expired
 * value from the Iqama and insurance buckets.
 */
package com.pritevia.app

import android.widget.LinearLayout

internal class ExpiredSummaryCell(
    private val iq: Buckets,
    private val ins: Buckets,
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {

    override fun invoke(summaryCell: LinearLayout) {
        // The heading is added first so that it sits above both rows.
        summaryCell.addView(buildDashboardHead(activity, "Expired", Ui.RED))
        summaryCell.addView(buildDashboardSumRow(activity, "Iqama", iq.expired, Ui.RED))
        summaryCell.addView(buildDashboardSumRow(activity, "Insurance", ins.expired, Ui.RED))
    }
}
