// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (not served here). A camera is a
// device that this host does not have: the provider always reports that no camera is there.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun unbindAll() {}

    fun bindToLifecycle(lifecycleOwner: Any, selector: CameraSelector, vararg useCases: UseCase): Any =
        throw IllegalStateException("No camera on this device")

    companion object {
        // The future fails at once, so get() throws ExecutionException where the real future
        // yields a provider.
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFailedFuture(IllegalStateException("No camera on this device"))
    }
}
