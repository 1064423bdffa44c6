// A camera-frame stand-in holding a QR image (or a blank frame), for the tests and the Robolectric
// start program only: lets the app's QRCodeAnalyzer run on the JVM, where the ML Kit stand-in in
// stubs/com/google/mlkit decodes it with ZXing.
package jp.co.melnetec.vrstatemetacamera.stubs

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer

/**
 * A YUV_420_888 frame whose Y plane shows [text] as a QR code, centred, its side a third of the
 * shorter edge (so it lies inside the app's scan square); a blank grey frame when [text] is null.
 * Rows are padded (rowStride > width) as on real cameras. CameraX's analyzer closes it after use.
 */
fun qrFrame(text: String?, width: Int = 640, height: Int = 480, rotationDegrees: Int = 0): QrImageProxy =
    QrImageProxy(qrImage(text, width, height), rotationDegrees)

/** The android.media.Image behind [qrFrame]. */
fun qrImage(text: String?, width: Int = 640, height: Int = 480): QrImage = QrImage(text, width, height)

/** An android.media.Image (YUV_420_888, three planes) holding a QR code drawn in its Y plane. */
class QrImage(val text: String?, private val w: Int, private val h: Int) : Image() {
    private val timestamp = System.nanoTime()
    private val planes: Array<Plane>

    init {
        require(w > 0 && h > 0 && w % 2 == 0 && h % 2 == 0) { "width and height must be positive and even" }
        mIsImageValid = true // Image's own getters (crop rect) throw once this is false
        val yStride = (w + 63) / 64 * 64 + 64 // padded rows, like a real camera buffer
        val y = ByteArray(yStride * h) { 0x80.toByte() } // mid grey, padding included
        if (text != null) {
            val side = minOf(w, h) / 3
            val hints = mutableMapOf<EncodeHintType, Any>(EncodeHintType.MARGIN to 4)
            // ZXing's default byte encoding is ISO-8859-1; other text goes in as UTF-8 (with an ECI)
            if (!Charsets.ISO_8859_1.newEncoder().canEncode(text)) hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, hints)
            val left = (w - matrix.width) / 2
            val top = (h - matrix.height) / 2
            for (row in 0 until matrix.height) for (col in 0 until matrix.width) {
                y[(top + row) * yStride + left + col] = (if (matrix[col, row]) 16 else 235).toByte()
            }
        }
        // U and V as one interleaved half-size buffer (pixelStride 2), as CameraX usually delivers.
        val cStride = yStride
        val chroma = ByteArray(cStride * (h / 2)) { 0x80.toByte() }
        planes = arrayOf(
            YuvPlane(ByteBuffer.wrap(y), yStride, 1),
            YuvPlane(ByteBuffer.wrap(chroma, 0, chroma.size - 1).slice(), cStride, 2),
            YuvPlane(ByteBuffer.wrap(chroma, 1, chroma.size - 1).slice(), cStride, 2),
        )
    }

    /** True once closed (by the analyzer through the ImageProxy). */
    val isClosed: Boolean get() = !mIsImageValid

    override fun getFormat(): Int = ImageFormat.YUV_420_888
    override fun getWidth(): Int = w
    override fun getHeight(): Int = h
    override fun getTimestamp(): Long = timestamp
    override fun getTransform(): Int = 0
    override fun getScalingMode(): Int = 0
    override fun getPlanes(): Array<Plane> {
        throwISEIfImageIsInvalid()
        return planes
    }
    // Closing only marks the image invalid, so it differs from Android's Image in two ways. Width,
    // height, format and timestamp still answer afterwards, where Android throws
    // IllegalStateException. Buffers taken earlier still hold the frame, where reading them after
    // close is undefined on Android.
    override fun close() {
        mIsImageValid = false
    }

    private class YuvPlane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Plane() {
        override fun getRowStride(): Int = rowStride
        override fun getPixelStride(): Int = pixelStride
        override fun getBuffer(): ByteBuffer = buffer.duplicate()
    }
}

/** A minimal CameraX ImageProxy over a [QrImage]: getImage() returns it, the crop rect is the image's. */
class QrImageProxy(val qrImage: QrImage, private val rotationDegrees: Int = 0) : ImageProxy {
    /** True once the analyzer has closed the frame. */
    val isClosed: Boolean get() = qrImage.isClosed

    override fun close() = qrImage.close()
    override fun getCropRect(): Rect = qrImage.cropRect
    override fun setCropRect(rect: Rect?) = qrImage.setCropRect(rect)
    override fun getFormat(): Int = qrImage.format
    override fun getHeight(): Int = qrImage.height
    override fun getWidth(): Int = qrImage.width
    override fun getImage(): Image = qrImage
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = qrImage.planes.map { p ->
        object : ImageProxy.PlaneProxy {
            override fun getRowStride(): Int = p.rowStride
            override fun getPixelStride(): Int = p.pixelStride
            override fun getBuffer(): ByteBuffer = p.buffer
        }
    }.toTypedArray()
    override fun getImageInfo(): ImageInfo {
        // locals: inside the object, the bare names would resolve to its own getters
        val rotation = rotationDegrees
        val timestamp = qrImage.timestamp
        return object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp(): Long = timestamp
            override fun getRotationDegrees(): Int = rotation
            override fun populateExifData(exifBuilder: ExifData.Builder) {
                exifBuilder.setOrientationDegrees(rotation)
            }
        }
    }
}
