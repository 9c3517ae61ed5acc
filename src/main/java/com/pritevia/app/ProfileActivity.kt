/*
 * Builds the profile screen in code: a 320-pixel photo, a name field and two buttons. Picking a
 * photo opens the system document picker. The picked file is read at once in onActivityResult,
 * downscaled to JPEG and stored through ProfileStore right away, without waiting for Save. Save
 * stores only the trimmed name and closes the screen on success. refreshPhoto redraws the avatar
 * in onCreate and onResume, and falls back to an initials circle when no stored photo decodes.
 */
package com.pritevia.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

/**
 * "Профиль": ФИО (локально) + фото со сменой из галереи.
 */
class ProfileActivity : Activity() {

    /**
     * Request code that ties the picker launched by the button to the check in onActivityResult.
     */
    private val pickRequest = 2001
    private lateinit var photoView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyTheme(ThemeStore(filesDir).palette())

        val root = Ui.column(this)
        root.addView(Ui.label(this, getString(R.string.profile_title), 24f, true, Ui.GREEN))

        // Фото.
        photoView = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(320, 320).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, 24, 0, 24)
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        root.addView(photoView)
        // photoView must be assigned before this call, because refreshPhoto reads the lateinit
        // field.
        refreshPhoto()

        val nameInput = Ui.edit(this, getString(R.string.profile_name_hint), ProfileStore.name(this))
        root.addView(nameInput)

        root.addView(Ui.button(this, getString(R.string.pick_photo)) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
            }
            startActivityForResult(intent, pickRequest)
        })

        root.addView(Ui.primaryButton(this, getString(R.string.save)) {
            val name = nameInput.text.toString().trim()
            // Фото уже сохранено в onActivityResult; здесь только имя.
            val ok = ProfileStore.saveName(this, name)
            if (ok) {
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this, R.string.profile_save_failed, Toast.LENGTH_LONG).show()
            }
        })

        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        Ui.applyTheme(ThemeStore(filesDir).palette())
        refreshPhoto()
    }

    private fun refreshPhoto() {
        val bmp = ProfileStore.photoBitmap(this)
        if (bmp != null) {
            photoView.setImageBitmap(bmp)
        } else {
            // The name comes from ProfileStore, not from the text field, so unsaved edits don't
            // change the initials; an empty stored name falls back to "?".
            val name = ProfileStore.name(this).ifEmpty { "?" }
            photoView.setImageBitmap(ProfileStore.initialsBitmap(name, 320))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != pickRequest || resultCode != RESULT_OK) return

        // Читаем сразу. Берём разрешение чтения, если дают.
        val uri = data?.data ?: run {
            Toast.makeText(this, R.string.photo_read_failed, Toast.LENGTH_LONG).show(); return
        }
        // Persistable permission is optional; a provider that does not offer it throws, and the
        // error is ignored because the bytes are read immediately below.
        try {
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: Exception) {
        }

        val bytes = try {
            contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        }

        // A missing stream and a failed read both arrive here as null.
        if (bytes == null || bytes.isEmpty()) {
            Toast.makeText(this, R.string.photo_read_failed, Toast.LENGTH_LONG).show()
            return
        }
        // Null when the bytes don't decode as an image; for example, 4000x3000 is sampled by 8
        // down to 500x375 before compressing.
        val jpeg = ProfileStore.downscaleToJpeg(bytes)
        if (jpeg == null) {
            Toast.makeText(this, R.string.photo_read_failed, Toast.LENGTH_LONG).show()
            return
        }
        if (!ProfileStore.savePhotoBytes(this, jpeg)) {
            Toast.makeText(this, R.string.photo_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // The change is noted and the view redrawn only after the photo was stored.
        SyncManager.noteLocalChange()
        refreshPhoto()
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
    }
}
