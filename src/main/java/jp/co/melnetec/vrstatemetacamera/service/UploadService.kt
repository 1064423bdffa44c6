package jp.co.melnetec.vrstatemetacamera.service

import android.graphics.Bitmap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import retrofit2.HttpException
import retrofit2.Retrofit
import java.io.ByteArrayOutputStream

object UploadService {
    // The frame server; the setting app.upload.url points the app at another one.
    private const val DEFAULT_URL = "https://upload.example/frames/"

    /**
     * Posts the images as JPEG parts "images" with the user's identity and the device id, and
     * reports the written share of the image bytes, from 0 to 1, through onProgress.
     */
    suspend fun uploadImages(
        images: List<Bitmap>,
        userId: String,
        userKey: String,
        userContext: String,
        deviceId: String,
        onProgress: (Float) -> Unit,
    ): Result<String> = runCatching {
        // An empty list fails the result before any compression or request.
        require(images.isNotEmpty()) { "no image to send" }
        val jpegs = images.map { bitmap ->
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        }
        // Progress is measured against the compressed sizes, which are also each part's
        // contentLength. Images of 100 000 and 300 000 bytes give a total of 400 000, so the first
        // 8192-byte chunk reports about 0.02.
        val total = jpegs.sumOf { it.size }.toFloat()
        // Shared by all parts, so the share rises across the whole request instead of restarting
        // for each image.
        var written = 0L
        val parts = jpegs.mapIndexed { index, bytes ->
            val body = ProgressBody(bytes) {
                written += it
                onProgress(written / total)
            }
            MultipartBody.Part.createFormData("images", "image$index.jpg", body)
        }
        val api = Retrofit.Builder()
            .baseUrl(System.getProperty("app.upload.url") ?: DEFAULT_URL)
            .build()
            .create(UploadApi::class.java)
        val text = "text/plain".toMediaType()
        val response = api.uploadImages(
            "Bearer $userKey",
            parts,
            userId.toRequestBody(text),
            userKey.toRequestBody(text),
            userContext.toRequestBody(text),
            deviceId.toRequestBody(text),
        )
        // A non-2xx answer fails the result; a successful answer with no body gives an empty
        // string.
        if (!response.isSuccessful) throw HttpException(response)
        response.body()?.string() ?: ""
    }

    /** A JPEG body that tells how many bytes each write sent. */
    private class ProgressBody(private val bytes: ByteArray, private val onWritten: (Int) -> Unit) : RequestBody() {
        override fun contentType() = "image/jpeg".toMediaType()
        override fun contentLength() = bytes.size.toLong()
        override fun writeTo(sink: BufferedSink) {
            var offset = 0
            while (offset < bytes.size) {
                // At most 8192 bytes per write, so onWritten fires during the send. A 20 000-byte
                // image reports 8192, 8192, 3616.
                val count = minOf(8192, bytes.size - offset)
                sink.write(bytes, offset, count)
                offset += count
                onWritten(count)
            }
        }
    }
}
