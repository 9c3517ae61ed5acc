/*
 * Fills a dashboard summary cell with a Valid heading and two rows showing the valid value from
 * the Iqama and insurance buckets.
 */
package com.pritevia.app

import android.widget.LinearLayout

internal class ValidSummaryCell(
    private val iq: Buckets,
    private val ins: Buckets,
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {

    override fun invoke(summaryCell: LinearLayout) {
        summaryCell.addView(buildDashboardHead(activity, "Valid", Ui.OK_GREEN))
        summaryCell.addView(buildDashboardSumRow(activity, "Iqama", iq.valid, Ui.OK_GREEN))
        // The insurance row uses blue, while the heading and the Iqama row use green.
        summaryCell.addView(buildDashboardSumRow(activity, "Insurance", ins.valid, Ui.BLUE))
    }
}
