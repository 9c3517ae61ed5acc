// Stand-in for ML Kit barcode scanning (not served here). QR codes are decoded with ZXing.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0
        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = more.fold(format) { a, b -> a or b } }
        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) : AutoCloseable {
    /** The QR codes found in [image] (none when nothing decodes). */
    fun process(image: InputImage): Task<List<Barcode>> {
        if (options.formats and Barcode.FORMAT_QR_CODE == 0) return Task(emptyList(), null)
        return try {
            // Rotation is ignored and at most one QR code per frame is returned, while ML Kit
            // reports every code of the requested formats.
            val source = PlanarYUVLuminanceSource(
                image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
            Task(listOf(Barcode(result.text, Barcode.FORMAT_QR_CODE)), null)
        } catch (e: NotFoundException) {
            Task(emptyList(), null)
        } catch (e: Exception) {
            Task(null, e)
        }
    }

    override fun close() {}
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
