// Stand-in for ML Kit's InputImage (not served here): the grey (Y) plane of a camera frame,
// which is what the barcode stand-in decodes.
package com.google.mlkit.vision.common

class InputImage(val luminance: ByteArray, val width: Int, val height: Int, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: android.media.Image, rotationDegrees: Int): InputImage {
            // The image format is never checked, whereas ML Kit throws unless the image is
            // YUV_420_888 or JPEG.
            val plane = image.planes[0]
            val w = image.width
            val h = image.height
            val out = ByteArray(w * h)
            val buf = plane.buffer
            for (row in 0 until h) {
                for (col in 0 until w) out[row * w + col] = buf.get(row * plane.rowStride + col * plane.pixelStride)
            }
            return InputImage(out, w, h, rotationDegrees)
        }
    }
}
