// Stand-in for ML Kit, used only where the app runs on the JVM (the tests and the Robolectric start
// program): ML Kit's detector is native code the JVM cannot load. Compiled into target/test-classes,
// which precede target/classes (holding the real ML Kit) on the test classpath. The barcode scanner
// decodes QR codes with ZXing.
package com.google.mlkit.vision.barcode

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader

object BarcodeScanning {
    /** Static in the bytecode, like ML Kit's BarcodeScanning.getClient(options). */
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingQrScanner(options.formats)
}

/**
 * Decodes QR codes with ZXing from the luminance (Y) plane of the frame, limited to the image's crop
 * rect. The work is done on the caller's thread and an already-complete Task is returned; listeners
 * added without an executor still run on the main looper, as with ML Kit.
 */
private class ZxingQrScanner(private val formats: Int) : BarcodeScanner {
    @Volatile
    private var closed = false

    override fun process(image: InputImage): Task<List<Barcode>> {
        if (closed) return Tasks.forException(IllegalStateException("This detector is already closed!"))
        return try {
            // Only QR is ever decoded: a scanner asked for other formats alone always yields an
            // empty list here, whereas ML Kit would detect them.
            val wantsQr = formats == Barcode.FORMAT_ALL_FORMATS || (formats and Barcode.FORMAT_QR_CODE) != 0
            Tasks.forResult(if (wantsQr) decode(image.mediaImage) else emptyList())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** Only marks the scanner closed; later process() calls fail, as ML Kit's do. */
    override fun close() {
        closed = true
    }

    private fun decode(image: Image): List<Barcode> {
        if (image.format == ImageFormat.JPEG) {
            throw UnsupportedOperationException("The ML Kit stand-in only reads YUV frames, not JPEG")
        }
        val source = luminance(image) ?: return emptyList()
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        val results: List<Result> = try {
            QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints).toList()
        } catch (e: ReaderException) {
            try {
                listOf(QRCodeReader().decode(BinaryBitmap(GlobalHistogramBinarizer(source)), hints))
            } catch (e2: ReaderException) {
                emptyList()
            }
        }
        return results.mapNotNull { it.text }.distinct().map { Barcode(rawValue = it, displayValue = it) }
    }

    /** The Y plane (planes[0]) inside the crop rect, honouring row and pixel stride; null if empty. */
    private fun luminance(image: Image): LuminanceSource? {
        // Image.getCropRect() is the whole frame unless setCropRect was called (CameraX's
        // ImageProxy.setCropRect forwards to it); it is already clipped to the frame, clip again anyway.
        val crop = Rect(image.cropRect)
        if (!crop.intersect(0, 0, image.width, image.height) || crop.isEmpty) return null
        val w = crop.width()
        val h = crop.height()
        val plane = image.planes[0]
        val buffer = plane.buffer.duplicate()
        val base = buffer.position()
        val limit = buffer.limit()
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val out = ByteArray(w * h)
        for (y in 0 until h) {
            val rowStart = base + (crop.top + y) * rowStride + crop.left * pixelStride
            if (pixelStride == 1 && rowStart + w <= limit) {
                buffer.position(rowStart)
                buffer.get(out, y * w, w)
            } else {
                for (x in 0 until w) {
                    val i = rowStart + x * pixelStride
                    out[y * w + x] = if (i < limit) buffer.get(i) else 0
                }
            }
        }
        return PlanarYUVLuminanceSource(out, w, h, 0, 0, w, h, false)
    }
}
