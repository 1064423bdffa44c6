package jp.co.melnetec.vrstatemetacamera.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

object PhotoUtils {

    /** Decodes the image behind uri; null when it can't be read. */
    fun loadBitmapsFromUri(context: Context, uri: Uri): Bitmap? = runCatching {
        // A provider that returns no stream gives null as well. The stream is closed once decoding
        // is done.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }.onFailure { Log.e("PhotoUtils", "load $uri: ${it.message}") }.getOrNull()

    /** Takes one picture in memory and hands it on upright, on the main thread. */
    fun takePhoto(imageCapture: ImageCapture, context: Context, onCaptured: (Bitmap) -> Unit) {
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // The rotation is read first, because use closes the image.
                    val rotation = image.imageInfo.rotationDegrees
                    val bitmap = image.use { it.toBitmap() }
                    onCaptured(rotate(bitmap, rotation))
                }

                // A failed capture is only logged, and onCaptured is not called.
                override fun onError(exception: ImageCaptureException) {
                    Log.e("PhotoUtils", "capture: ${exception.message}")
                }
            }
        )
    }

    private fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        // Any multiple of 360, including 0, returns the same bitmap without a copy.
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        // For 90 or 270 the result has width and height swapped. The filter flag smooths the
        // rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * The largest centred part of bitmap whose width / height is aspectRatio, as a preview in
     * FILL_CENTER shows it. A ratio that is not a positive number leaves the bitmap whole.
     */
    fun cropBitmapByFillCenter(bitmap: Bitmap, aspectRatio: Float): Bitmap {
        if (!aspectRatio.isFinite() || aspectRatio <= 0f) return bitmap
        var width = bitmap.width
        var height = bitmap.height
        // A source wider than the ratio loses width, otherwise it loses height. For example,
        // 400x100 at ratio 1 becomes 100x100, taken from x 150.
        if (width.toFloat() / height > aspectRatio) {
            // The coerce keeps rounding from giving 0 or more than the source has.
            width = (height * aspectRatio).roundToInt().coerceIn(1, bitmap.width)
        } else {
            height = (width / aspectRatio).roundToInt().coerceIn(1, bitmap.height)
        }
        // Integer division puts an odd leftover pixel on the right or bottom side.
        return Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
    }

    /** The bitmap with its longest side at most maxSide, ratio kept; a smaller one as it is. */
    fun scaleBitmapToFit(bitmap: Bitmap, maxSide: Int): Bitmap? {
        val longest = maxOf(bitmap.width, bitmap.height)
        // A bitmap that already fits, even exactly, is returned without a copy.
        if (longest <= maxSide) return bitmap
        // For example, 4000x3000 with maxSide 1000 gives a scale of 0.25 and a result of 1000x750.
        val scale = maxSide.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true
        )
    }

    /** Saves the bitmap as a JPEG in the shared Pictures collection; false when that fails. */
    fun saveBitmapToGallery(context: Context, bitmap: Bitmap): Boolean {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH exists only from Q on. Earlier versions insert without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        return runCatching {
            // The return leaves the whole function, since runCatching is inline. No row means
            // nothing to clean up.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            val written = resolver.openOutputStream(uri)?.use {
                // JPEG at quality 95.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)
            } ?: false
            // A row whose stream could not be opened or written is deleted, so no empty entry
            // stays in the gallery.
            if (!written) resolver.delete(uri, null, null)
            written
        }.onFailure { Log.e("PhotoUtils", "save: ${it.message}") }.getOrDefault(false)
    }
}
