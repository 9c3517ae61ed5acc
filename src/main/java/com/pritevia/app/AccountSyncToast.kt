/*
 * Turns a sync poll's response body into one of three messages and shows it as a short toast, so
 * it can be passed wherever a nullable-string callback is expected.
 */
package com.pritevia.app

import android.widget.Toast

/** Shows the outcome of an account sync poll as a toast. */
internal class AccountSyncToast(private val activity: MainActivity) : (String?) -> Unit {

    override fun invoke(body: String?) {
        // Any outcome class other than ok or uptodate shows the failure message.
        val resId = when (SyncEngine.pollOutcomeClass(body)) {
            "ok" -> R.string.account_sync_done
            "uptodate" -> R.string.account_sync_uptodate
            else -> R.string.account_sync_failed
        }
        val text = activity.applicationContext.getString(resId)
        Toast.makeText(activity.applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
