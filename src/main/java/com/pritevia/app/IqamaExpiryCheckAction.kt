package com.pritevia.app

import android.widget.EditText
import android.widget.TextView

/**
 * Iqama expiry: checks the typed number, then opens the official page with the
 * number ready to paste, or shows why the number cannot be used.
 */
internal class IqamaExpiryCheckAction(private val numberEdit: EditText, private val feedback: TextView, private val activity: WorkerDetailActivity) : () -> Unit {
    override fun invoke() {
        // prepare gives either an action or an error text; a null action means only the error is
        // shown.
        val (action, err) = IqamaCheck.prepare(numberEdit.text.toString())
        if (action == null) {
            feedback.text = err
            return
        }
        activity.openOfficial(action.url, action.numberToPaste, feedback)
        // Set after openOfficial, so it replaces any text openOfficial may have put in feedback.
        feedback.text = "Number copied — sign in on Absher, open the Iqama expiry query, paste the number, then tap Save verified result."
    }
}
