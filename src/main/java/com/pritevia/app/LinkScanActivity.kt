package com.pritevia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

/**
 * Per-device QR linking — the PHONE (already signed in on this account)
 * scans the code shown on a different device (a laptop), then approves it.
 */
class LinkScanActivity : ComponentActivity() {

    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var scanner: BarcodeScanner
    private var cameraProvider: ProcessCameraProvider? = null
    private var previewView: PreviewView? = null
    private lateinit var statusView: TextView
    private var diagView: TextView? = null
    private var resumeRunnable: Runnable? = null

    // Set the moment the first QR decodes; the analyzer checks this every
    // frame so no further frames are looked up until the user rescans.
    @Volatile private var foundToken: String? = null
    // Guards the in-flight QR lookup so one tap (or a tap racing the
    // auto-fired lookup) can never start two identical link lookups.
    private var lookupBusy = false
    // Set once the approve button is on screen, so resumeScanning can't
    // tear down a card the user still needs to act on.
    private var approveShown = false
    // Set once the "Sign in" button is on screen — same rationale as
    // approveShown: the error/diagnostic text must stay put.
    private var signInButtonShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Build: a thrown exception becomes a visible message instead of
        // a blank screen.
        try {
            buildScreen()
        } catch (e: Exception) {
            // buildScreen may have thrown partway through. This rebuilds the whole content view
            // with plain widgets.
            try {
                buildFallbackScreen()
            } catch (e2: Exception) {
                // Last resort when even the plain screen fails: text only, no input.
                val msg = "Link a device is not available right now. Type the 32-letter code from the laptop on the Account screen instead."
                setContentView(TextView(this).apply { text = msg; setPadding(28, 28, 28, 28) })
            }
        }
    }

    private fun buildScreen() {
        SyncManager.init(filesDir)
        val root = ScrollView(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.BG)
            setPadding(28, 28, 28, 28)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        root.addView(col)
        setContentView(root)

        col.addView(Ui.label(this, getString(R.string.link_title), 24f, true, Ui.GREEN))
        col.addView(Ui.label(
            this,
            getString(R.string.link_hint),
            14f, color = Ui.GREY
        ))

        // Camera surface — bindScanner() below is only ever called after
        // CAMERA permission is confirmed granted. Tapping the preview (or
        // the status line) rescans from this screen.
        previewView = PreviewView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this@LinkScanActivity, 260)
            )
            background = Ui.roundedBgDp(this@LinkScanActivity, Ui.CARD, 16, Ui.LINE)
        }
        col.addView(previewView)
        statusView = Ui.label(this, getString(R.string.link_point_camera), 14f, color = Ui.GREY)
        col.addView(statusView)
        statusView.setOnClickListener { resumeScanning() }
        // previewView was assigned just above, so the non-null assertion holds.
        previewView!!.setOnClickListener { resumeScanning() }

        // Diagnostic line under the main status — surfaces the real
        // failure instead of just "could not be found".
        diagView = Ui.label(this, "", 12f, color = Ui.GREY).apply {
            typeface = Typeface.MONOSPACE
        }
        col.addView(diagView)

        // Manual fallback — type the code instead.
        val manual = Ui.edit(this, getString(R.string.link_code_hint))
        col.addView(manual)
        col.addView(Ui.button(this, getString(R.string.link_approve_code)) {
            if (lookupBusy) return@button  // a tap while a lookup is in
            // flight must not start a second, identical one
            val tok = QrToken.parse(manual.text.toString())
            if (tok == null) {
                statusView.text = getString(R.string.link_bad_code)
            } else {
                // Clears any pending auto-resume and the token from an earlier failed scan.
                // Without this, onTokenFound would return early and ignore the typed code.
                resumeRunnable?.let { statusView.removeCallbacks(it) }
                resumeRunnable = null
                foundToken = null
                onTokenFound(tok)
            }
        })
        col.addView(Ui.button(this, getString(R.string.back)) { finish() })

        scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )

        // Without a session, neither the camera nor its permission is requested. The typed-code
        // path is still on screen.
        if (!SyncManager.isSignedIn()) {
            statusView.text = getString(R.string.link_sign_in_first)
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            bindScanner()
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    /** Minimal screen with plain widgets — used only if buildScreen()
        threw, so linking stays reachable by typing the code. */
    private fun buildFallbackScreen() {
        SyncManager.init(filesDir)
        val root = ScrollView(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(28, 28, 28, 28)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        root.addView(col)
        setContentView(root)

        statusView = TextView(this).apply {
            text = "Camera is not available on this phone right now — type the 32-letter code from the laptop below."
            textSize = 14f
            setPadding(0, 0, 0, 16)
        }
        col.addView(statusView)
        statusView.setOnClickListener { resumeScanning() }

        diagView = TextView(this).apply {
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setPadding(0, 0, 0, 16)
        }
        col.addView(diagView)

        val manual = EditText(this).apply {
            hint = "32-letter code"
            setPadding(16, 16, 16, 16)
        }
        col.addView(manual)
        col.addView(Button(this).apply {
            text = "Approve this device"
            setOnClickListener {
                // Same guard as the main screen: no second lookup while one is in flight.
                if (lookupBusy) return@setOnClickListener
                val tok = QrToken.parse(manual.text.toString())
                if (tok == null) {
                    statusView.text = "That code does not look right — check the 32 letters and try again."
                    return@setOnClickListener
                }
                resumeRunnable?.let { statusView.removeCallbacks(it) }
                resumeRunnable = null
                foundToken = null
                onTokenFound(tok)
            }
        })
        col.addView(Button(this).apply {
            text = "Back"
            setOnClickListener { finish() }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA) return
        // The result arrays are empty when the permission request is cancelled, which counts as a
        // denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Binding can throw after the grant. That shows an error message instead of crashing.
            try { bindScanner() } catch (e: Exception) {
                statusView.text = getString(R.string.link_camera_error)
            }
        } else {
            statusView.text = getString(R.string.link_camera_denied)
        }
    }

    private fun bindScanner() {
        // Already handed off? Don't re-run lookups for it.
        if (foundToken != null) return

        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // get() throws if the provider failed to initialise. That case shows the camera error
            // and binds nothing.
            val provider = runCatching { providerFuture.get() }.getOrElse {
                runOnUiThread { statusView.text = getString(R.string.link_camera_error) }
                return@addListener
            }
            cameraProvider = provider
            // Without a preview surface (fallback screen), no camera is bound.
            val preview = previewView ?: return@addListener
            val previewUseCase = Preview.Builder().build().also {
                it.setSurfaceProvider(preview.surfaceProvider)
            }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(executor, { imageProxy ->
                if (foundToken != null) { imageProxy.close(); return@setAnalyzer }
                val media = imageProxy.image
                if (media == null) { imageProxy.close(); return@setAnalyzer }
                // The rotation is passed on so ML Kit sees the frame upright.
                val input = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
                scanner.process(input)
                    .addOnSuccessListener { codes ->
                        if (foundToken == null) {
                            // Only the first decoded code counts. A QR whose text QrToken.parse
                            // rejects is ignored, and scanning carries on with the next frame.
                            codes.firstOrNull()?.rawValue?.let { QrToken.parse(it) }?.let { tok ->
                                runOnUiThread { onTokenFound(tok) }
                            }
                        }
                    }
                    .addOnCompleteListener { imageProxy.close() }
            })
            // Back camera: the displayed code is on the other device's screen.
            val selector = CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
            runCatching {
                // Clears any earlier binding so that only this preview and analysis pair stays
                // attached.
                provider.unbindAll()
                // Bound to this activity's lifecycle, so the camera stops and starts with the
                // screen.
                provider.bindToLifecycle(this, selector, previewUseCase, analysis)
            }.onFailure {
                runOnUiThread { statusView.text = getString(R.string.link_camera_error) }
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Must run on the main thread, since it touches views. foundToken stays set until
     * resumeScanning clears it, which also pauses the analyzer.
     */
    private fun onTokenFound(token: String) {
        if (foundToken != null) return  // this scan was already handled
        foundToken = token
        lookupBusy = true
        statusView.text = getString(R.string.link_checking)
        diagView?.text = ""
        SyncManager.getLinkRequest(token) { req, err ->
            lookupBusy = false
            if (err != null || req == null) {
                statusView.text = err ?: getString(R.string.link_bad_code)
                showDiagnostic()
                // A stale session can't be fixed by rescanning — offer a
                // sign-in button instead of auto-resuming the camera.
                if (err == SyncManager.SIGN_IN_AGAIN) showSignInAgainButton()
                else scheduleResume()
                return@getLinkRequest
            }
            // Only a "pending" request can be approved. Any other status is treated as already
            // used, and scanning resumes.
            if (req.status != "pending") {
                statusView.text = getString(R.string.link_used)
                showDiagnostic()
                scheduleResume()
                return@getLinkRequest
            }
            val who = req.deviceLabel ?: getString(R.string.link_unknown_device)
            statusView.text = getString(R.string.link_found, who)
            showDiagnostic()
            // If the status line has no LinearLayout parent, no button is added and approveShown
            // stays false. Rescanning then remains possible.
            val parent = statusView.parent as? LinearLayout ?: return@getLinkRequest
            // From here on resumeScanning is a no-op, so the analyzer stays paused on this token
            // until approval or exit.
            approveShown = true
            val btn = Ui.primaryButton(this, getString(R.string.link_approve)) {
                statusView.text = getString(R.string.link_approving)
                SyncManager.approveLinkRequest(token) { label, aerr ->
                    if (aerr != null) {
                        statusView.text = aerr; showDiagnostic()
                    } else {
                        Toast.makeText(this,
                            getString(R.string.link_approved, label ?: ""),
                            Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }
            // Inserted directly below the status line.
            parent.addView(btn, parent.indexOfChild(statusView) + 1)
        }
    }

    private fun showDiagnostic() {
        // Empty diagnostic shows nothing extra here.
        val diag = SyncManager.lastLinkDiagnostic
        // A diagnostic such as timeout is shown as "(timeout)". Null or empty clears the line.
        diagView?.text = if (diag.isNullOrEmpty()) "" else "(${diag})"
    }

    private fun showSignInAgainButton() {
        if (signInButtonShown) return
        signInButtonShown = true
        val parent = statusView.parent as? LinearLayout ?: return
        val btn = Ui.primaryButton(this, getString(R.string.account_sign_in)) {
            // Best effort; this screen closes either way.
            try { startActivity(Intent(this, AccountActivity::class.java)) } catch (e: Exception) {}
            finish()
        }
        parent.addView(btn, parent.indexOfChild(statusView) + 1)
    }

    /** Resume scanning after three seconds. */
    private fun scheduleResume() {
        // Replaces any earlier runnable reference. resumeScanning removes only the one held here.
        resumeRunnable = Runnable { resumeScanning() }
        statusView.postDelayed(resumeRunnable!!, 3000L)
    }

    private fun resumeScanning() {
        // Refuses to reset while a lookup is running or while an approve or sign-in button needs
        // the current text.
        if (lookupBusy || approveShown || signInButtonShown) return
        resumeRunnable?.let { statusView.removeCallbacks(it) }
        resumeRunnable = null
        // The camera stays bound, so clearing the token is enough for the analyzer to start
        // decoding frames again.
        foundToken = null
        diagView?.text = ""
        statusView.text = getString(R.string.link_point_camera)
    }

    override fun onDestroy() {
        super.onDestroy()
        // runCatching also covers the case where both screens failed to build, which leaves
        // statusView unassigned.
        resumeRunnable?.let { runCatching { statusView.removeCallbacks(it) } }
        resumeRunnable = null
        // Each teardown step is isolated so one failure doesn't skip the rest.
        runCatching { cameraProvider?.unbindAll() }
        // scanner is unassigned if buildScreen threw before creating it. runCatching absorbs that.
        runCatching { scanner.close() }
        // Stops the analysis thread once its queued work ends.
        executor.shutdown()
    }

    /**
     * Request code that identifies this screen's camera request in onRequestPermissionsResult.
     */
    companion object { private const val REQ_CAMERA = 3101 }
}
