package com.pritevia.app

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Lambda

/**
 * Iqama expiry: checks the typed number, then opens the official page with the
 * number ready to paste, or shows why the number cannot be used.
 */
internal class IqamaExpiryCheckAction(private val numberEdit: EditText, private val feedback: TextView, private val activity: WorkerDetailActivity) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // prepare gives either an action or an error text; a null action means only the error is
        // shown.
        val prep: Pair<IqamaCheck.Action?, String?> = IqamaCheck.prepare(numberEdit.getText().toString())
        val o: IqamaCheck.Action? = prep.component1()
        val err: String? = prep.component2()
        if (o == null) {
            feedback.setText(err)
            return
        }
        activity.openOfficial(o.url, o.numberToPaste, feedback)
        // Set after openOfficial, so it replaces any text openOfficial may have put in feedback.
        feedback.setText("Number copied — sign in on Absher, open the Iqama expiry query, paste the number, then tap Save verified result.")
    }
}
