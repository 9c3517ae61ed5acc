package com.pritevia.app

import android.widget.TextView

internal class InsuranceCheckAction(private val worker: Worker, private val feedback: TextView, private val activity: WorkerDetailActivity) : () -> Unit {
    override fun invoke() {
        // Without an Iqama number there is nothing to paste, so no page opens.
        if (worker.iqama == null) {
            feedback.text = activity.getString(R.string.iqama_missing)
            return
        }
        // Health insurance is checked on the CHI page with the Iqama number.
        activity.openOfficial("https://www.chi.gov.sa/en/ServicesDirectory/pages/eservices-checkinsurance.aspx", worker.iqama, feedback)
    }
}
