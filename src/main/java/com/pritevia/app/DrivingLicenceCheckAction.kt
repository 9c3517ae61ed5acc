package com.pritevia.app

import android.widget.TextView
import android.widget.Toast

/**
 * Driving Licence: needs the worker's Iqama number and Date of Birth. Opens the
 * Absher portal with the Iqama number ready to paste and shows the path to the
 * licence query.
 */
internal class DrivingLicenceCheckAction(private val worker: Worker, private val feedback: TextView, private val activity: WorkerDetailActivity) : () -> Unit {
    override fun invoke() {
        if (worker.iqama == null) {
            feedback.text = activity.getString(R.string.iqama_missing)
            return
        }
        // The date of birth is only checked for presence; it is not passed on and is typed on the
        // portal.
        if (worker.dobIso == null) {
            feedback.text = activity.getString(R.string.dob_missing)
            return
        }
        activity.openOfficial("https://www.absher.sa/portal/landing.html", worker.iqama, feedback)
        // The path is shown as a toast, so the feedback text stays as it is.
        Toast.makeText(activity, "On the Absher page: Instant Services → Other → Driving Licence Information. Enter the Iqama number, the date of birth and the code shown.", Toast.LENGTH_LONG).show()
    }
}
