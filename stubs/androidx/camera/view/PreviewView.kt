// Stand-in for androidx.camera.view.PreviewView (not served here): an empty frame where the
// camera picture would show.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    /**
     * Surface requests are ignored, so no surface is ever provided.
     */
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }
}
