package com.pritevia.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ScrollView
import android.widget.TextView

/**
 * The cloud account: create one, sign in, verification and password reset, the account refresh,
 * sign-out, the sync and photo sync status, the first-link choice and the way to link a device.
 */
class AccountActivity : Activity() {
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SyncManager.init(filesDir)
        rebuild()
    }

    override fun onResume() {
        super.onResume()
        SyncManager.onSyncChanged = { rebuild() }
        SyncManager.onFirstLinkNeeded = { rebuild() }
        rebuild()
    }

    private fun show(text: String?) { message.text = text.orEmpty() }

    private fun rebuild() {
        Ui.applyTheme(ThemeStore(filesDir).palette())
        val keep = if (::message.isInitialized) message.text else ""
        val root = Ui.column(this)
        root.addView(Ui.label(this, getString(R.string.account_title), 24f, true, Ui.GREEN))
        root.addView(Ui.label(this, SyncManager.syncStatusText(), 15f, true))
        message = Ui.label(this, keep.toString(), 14f, color = Ui.BLUE)
        if (!SyncManager.isSignedIn()) {
            val name = Ui.edit(this, getString(R.string.name_hint))
            val email = Ui.edit(this, getString(R.string.email_hint)).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            val password = Ui.edit(this, getString(R.string.password_hint)).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            root.addView(name); root.addView(email); root.addView(password)
            root.addView(Ui.primaryButton(this, getString(R.string.account_sign_in)) {
                show(getString(R.string.working))
                SyncManager.signIn(email.text.toString(), password.text.toString()) { info, err ->
                    show(err ?: getString(R.string.signed_in_as, info?.email.orEmpty()))
                    if (info != null) rebuild()
                }
            })
            root.addView(Ui.button(this, getString(R.string.account_create)) {
                show(getString(R.string.working))
                SyncManager.signUp(email.text.toString(), password.text.toString(), name.text.toString()) { info, err ->
                    show(err ?: getString(R.string.account_created, info?.email.orEmpty()))
                    if (info != null) rebuild()
                }
            })
            root.addView(Ui.button(this, getString(R.string.password_reset)) {
                SyncManager.sendPasswordReset(email.text.toString()) { err -> show(err ?: getString(R.string.password_reset_sent)) }
            })
        } else {
            SyncManager.pendingDiff?.let { diff ->
                root.addView(Ui.label(this, getString(R.string.first_link_title), 18f, true, Ui.RED))
                root.addView(Ui.label(this, getString(R.string.first_link_diff, diff.phoneOnly.size, diff.cloudOnly.size) +
                    (diff.phoneOnly.map { "\n• phone: ${it.name}" } + diff.cloudOnly.map { "\n• cloud: ${it.name}" }).joinToString(""), 14f))
                for ((choice, label) in listOf(CloudMapper.FirstLinkChoice.PHONE to R.string.first_link_phone,
                    CloudMapper.FirstLinkChoice.CLOUD to R.string.first_link_cloud, CloudMapper.FirstLinkChoice.MERGE to R.string.first_link_merge)) {
                    root.addView(Ui.primaryButton(this, getString(label)) {
                        SyncManager.applyFirstLinkChoice(choice) { err -> show(err ?: getString(R.string.first_link_done)); rebuild() }
                    })
                }
                root.addView(Ui.button(this, getString(R.string.later)) { SyncManager.deferFirstLink(); rebuild() })
            }
            root.addView(Ui.label(this, SyncManager.photoSyncStatusText(), 13f, color = Ui.GREY))
            root.addView(Ui.button(this, getString(R.string.account_refresh)) {
                SyncManager.refreshAccount { info, err ->
                    show(err ?: getString(R.string.account_info, info?.email.orEmpty(), info?.displayName.orEmpty(),
                        getString(if (info?.emailVerified == true) R.string.verified else R.string.not_verified)))
                }
            })
            root.addView(Ui.button(this, getString(R.string.resend_verification)) {
                SyncManager.sendVerification { err -> show(err ?: getString(R.string.verification_sent)) }
            })
            root.addView(Ui.button(this, getString(R.string.link_title)) { startActivity(Intent(this, LinkScanActivity::class.java)) })
            root.addView(Ui.button(this, getString(R.string.sign_out)) { SyncManager.signOut(); show(getString(R.string.signed_out)); rebuild() })
        }
        root.addView(message)
        root.addView(Ui.button(this, getString(R.string.back)) { finish() })
        setContentView(ScrollView(this).apply { setBackgroundColor(Ui.BG); addView(root) })
    }
}
