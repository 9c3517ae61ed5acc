// Stand-in for the CameraX use cases LinkScanActivity builds (androidx.camera.core, not served
// here). A camera is a device: these only carry the settings; no frames are ever produced.
package androidx.camera.core

import java.util.concurrent.Executor

open class UseCase

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lens = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { lens = lensFacing }
        fun build() = CameraSelector(lens)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

/** One camera frame. */
interface ImageProxy : AutoCloseable {
    val image: android.media.Image?
    val imageInfo: ImageInfo
}

class ImageAnalysis private constructor(val backpressureStrategy: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    var analyzer: Analyzer? = null
        private set

    /**
     * The executor is ignored and the analyzer is only stored. Real CameraX calls the analyzer on
     * that executor for each frame.
     */
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = analyzer }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        fun setBackpressureStrategy(strategy: Int) = apply { this.strategy = strategy }
        fun build() = ImageAnalysis(strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: Any)
    }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        fun build() = Preview()
    }
}
