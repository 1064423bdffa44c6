/*
 * CameraX analyzer that looks for QR codes in each camera frame with ML Kit, using a region given
 * as fractions of the frame size. analyze turns the two scales into a crop rectangle, runs the
 * detector asynchronously, and passes any non-empty result with the frame size to the listener.
 * Each frame is closed only after detection finishes. close releases the detector, then calls
 * onClosed.
 */
package jp.co.melnetec.vrstatemetacamera.service

import android.annotation.SuppressLint
import android.graphics.Rect
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class QRCodeAnalyzer(
    private val listener: (QRCodeAnalyzer, List<Barcode>, w:Int, h:Int) -> Unit
) : ImageAnalysis.Analyzer {
    // クローズ時のリスナ
    var onClosed: (() -> Unit)? = null
    // 解析範囲 オフセット
    var cropOffsetScale = Offset(1f, 1f)
    // 解析範囲 サイズ
    var cropSizeScale = Size(1f, 1f)
    // QR/バーコードの設定
    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .build()

    // ML KitのQR/バーコード検出
    private val detector: BarcodeScanner = BarcodeScanning.getClient(options)

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // A frame with no image is closed at once, so CameraX can still deliver later frames.
        val mediaImage = imageProxy.image ?: run {
            imageProxy.close()
            return
        }

        val width = imageProxy.width
        val height = imageProxy.height
        // Example: a 640x480 frame with offset (0.25, 0.25) and size (0.5, 0.5) gives Rect(160,
        // 120, 480, 360).
        val x = (width * cropOffsetScale.x).toInt()
        val y = (height * cropOffsetScale.y).toInt()
        val w = (width * cropSizeScale.width).toInt()
        val h = (height * cropSizeScale.height).toInt()

        imageProxy.setCropRect(Rect(x, y, x+w, y+h))

        val image = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees
        )

        detector.process(image)
            .addOnSuccessListener { list ->
                // 見つかったのでリスナを叩く
                if(list.size > 0)
                    listener(this, list, imageProxy.width, imageProxy.height)
            }
            .addOnFailureListener { ex ->
                Log.e("DEBUG", "Error: ${ex.message}")
            }
            .addOnCompleteListener {
                // Runs after both success and failure, so each processed frame is closed once.
                imageProxy.close()
            }
    }

    // 解析範囲の変更
    fun setCropScale(offsetScale: Offset, sizeScale: Size) {
        cropOffsetScale = offsetScale
        cropSizeScale = sizeScale
    }

    // 閉じる
    fun close() {
        // The detector is released before onClosed runs, so the callback sees an analyzer that is
        // already shut.
        detector.close()
        onClosed?.invoke()
    }
}
