// Camera stand-in, used only by the tests and the start program (never by the app code).
// This machine has no camera: it presents one back camera ("0") to CameraX (camera2) through
// Robolectric's camera shadows, so ProcessCameraProvider.bindToLifecycle succeeds.
// Optional frames (capture results, ImageAnalysis frames, takePicture JPEGs, a PreviewView surface):
//   @Config(shadows = [CameraStandIn.FrameSession::class, CameraStandIn.FrameImage::class, CameraStandIn.FrameSurfaceView::class])
// The preview surface is taken only in Robolectric's LEGACY graphics mode: a capture needs it.
package jp.co.melnetec.vrstatemetacamera.stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.lifecycle.ProcessCameraProvider
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraMetadata as CM

object CameraStandIn {
    const val CAMERA_ID = "0"

    /** Y plane of every YUV frame (width * height bytes); null = mid grey. U and V stay neutral. */
    @Volatile @JvmStatic var luma: ((width: Int, height: Int) -> ByteArray)? = null

    /** Adds the back camera, its sensor mounted at [sensorOrientation] degrees. Call once per test (Robolectric
     *  resets the CameraManager shadow), on the main thread, before the app first asks ProcessCameraProvider for
     *  an instance (i.e. before the activity starts); a later call keeps the camera already added. */
    fun install(context: Context, sensorOrientation: Int = 90) {
        resetCameraX()
        val manager = context.getSystemService(CameraManager::class.java)!!
        if (CAMERA_ID in manager.cameraIdList) return
        val sizes = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240), Size(176, 144))
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            for (s in sizes) { addOutputSize(s); addOutputSize(0x21 /* HAL BLOB = JPEG */, s); addOutputSize(ImageFormat.YUV_420_888, s) }
        }.build()
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(ch).apply {
            set(CC.LENS_FACING, CM.LENS_FACING_BACK)
            set(CC.SENSOR_ORIENTATION, sensorOrientation)
            set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CM.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CM.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CC.SCALER_STREAM_CONFIGURATION_MAP, map)
            set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            set(CC.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(1920, 1080))
            set(CC.FLASH_INFO_AVAILABLE, true)
            set(CC.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CC.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
            set(CC.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CM.CONTROL_AE_MODE_ON, CM.CONTROL_AE_MODE_ON_AUTO_FLASH, CM.CONTROL_AE_MODE_ON_ALWAYS_FLASH))
            set(CC.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CM.CONTROL_AF_MODE_AUTO, CM.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CM.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
            set(CC.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CM.CONTROL_AWB_MODE_AUTO))
            set(CC.CONTROL_MAX_REGIONS_AF, 1); set(CC.CONTROL_MAX_REGIONS_AE, 1); set(CC.CONTROL_MAX_REGIONS_AWB, 1)
            set(CC.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            set(CC.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
            set(CC.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(CC.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        }
        shadowOf(manager).addCamera(CAMERA_ID, ch)
    }

    /** ProcessCameraProvider is a static singleton that outlives a test (Robolectric reuses the class loader):
     *  shut down one initialised by an earlier test, so CameraX re-reads this test's application and cameras. */
    private fun resetCameraX() {
        val impl = ReflectionHelpers.getField<Any>(ReflectionHelpers.getStaticField<Any>(ProcessCameraProvider::class.java, "sAppInstance"), "lifecycleCameraProvider")
        if (ReflectionHelpers.getField<Any?>(impl, "context") == null) return
        val done = ProcessCameraProvider.shutdown()
        val end = System.currentTimeMillis() + 5000
        while (!done.isDone && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    /** Use cases currently bound through ProcessCameraProvider, all lifecycle owners (reflection: no public API). */
    fun boundUseCases(): List<UseCase> {
        val repoCls = Class.forName("androidx.camera.lifecycle.LifecycleCameraRepository")
        val repo = repoCls.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        val cams = repoCls.getDeclaredMethod("getLifecycleCameras").apply { isAccessible = true }.invoke(repo) as Collection<*>
        return cams.flatMap { (it as LifecycleCamera).useCases }
    }

    /** The analyzer the app passed to ImageAnalysis.setAnalyzer on a bound ImageAnalysis (e.g. QRScanView's
     *  QRCodeAnalyzer), or null. Idle the main looper first: binding runs in a main-executor listener. */
    fun currentAnalyzer(): ImageAnalysis.Analyzer? = boundUseCases().filterIsInstance<ImageAnalysis>().firstNotNullOfOrNull {
        ReflectionHelpers.getField<ImageAnalysis.Analyzer?>(it, "mSubscribedAnalyzer")
    }

    private val frameNo = AtomicLong()
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "CameraStandIn").apply { isDaemon = true } }

    /** Capture session: answers each request with a converged capture result and one frame per ImageReader
     *  target; repeating requests every 100 ms. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class FrameSession : ShadowCameraCaptureSessionImpl() {
        @field:RealObject lateinit var session: CameraCaptureSession
        @Volatile private var repeating: ScheduledFuture<*>? = null

        /**
         * With neither executor nor handler, the callback runs at once on the ticker thread,
         * whereas camera2 would use the calling thread's looper.
         */
        private fun post(e: Executor?, h: Handler?, r: () -> Unit) { when { e != null -> e.execute(r); h != null -> h.post(r); else -> r() } }
        private fun emit(req: CaptureRequest, cb: CaptureCallback?, e: Executor?, h: Handler?, once: Boolean) {
            val fn = frameNo.incrementAndGet()
            val readers = req.targets.filter { it.javaClass.name.endsWith("\$FakeSurface") } // ImageReader surfaces
            // ShadowImageReader stamps an acquired image with its reader's frame count; CameraX pairs still images by timestamp
            val ts = readers.firstOrNull()?.let { readerCount(it) + 1 } ?: System.nanoTime()
            val result = ShadowTotalCaptureResult.newTotalCaptureResult()
            ReflectionHelpers.setField(result, "mRequest", req); ReflectionHelpers.setField(result, "mFrameNumber", fn)
            (shadowOf(result) as ShadowCaptureResult).apply {
                set(CaptureResult.SENSOR_TIMESTAMP, ts)
                set(CaptureResult.CONTROL_AF_MODE, req.get(CaptureRequest.CONTROL_AF_MODE) ?: CM.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureResult.CONTROL_AE_MODE, req.get(CaptureRequest.CONTROL_AE_MODE) ?: CM.CONTROL_AE_MODE_ON)
                set(CaptureResult.CONTROL_AWB_MODE, req.get(CaptureRequest.CONTROL_AWB_MODE) ?: CM.CONTROL_AWB_MODE_AUTO)
                set(CaptureResult.CONTROL_AF_STATE, if (req.get(CaptureRequest.CONTROL_AF_TRIGGER) == CM.CONTROL_AF_TRIGGER_START) CM.CONTROL_AF_STATE_FOCUSED_LOCKED else CM.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                set(CaptureResult.CONTROL_AE_STATE, CM.CONTROL_AE_STATE_CONVERGED)
                set(CaptureResult.CONTROL_AWB_STATE, CM.CONTROL_AWB_STATE_CONVERGED)
                set(CaptureResult.FLASH_STATE, CM.FLASH_STATE_READY)
            }
            post(e, h) { cb?.onCaptureStarted(session, req, ts, fn) }
            for (s in readers) runCatching { s.unlockCanvasAndPost(s.lockCanvas(null)) }
            post(e, h) { cb?.onCaptureCompleted(session, req, result); if (once) cb?.onCaptureSequenceCompleted(session, fn.toInt(), fn) }
        }
        private fun readerCount(s: Surface): Long =
            ReflectionHelpers.getField<AtomicLong>(ReflectionHelpers.getField<Any>(s, "this\$0"), "imageCount").get()
        private fun once(reqs: List<CaptureRequest>, cb: CaptureCallback?, e: Executor?, h: Handler?): Int {
            ticker.execute { runCatching { reqs.forEach { emit(it, cb, e, h, true) } } }; return frameNo.get().toInt()
        }
        private fun repeat(reqs: List<CaptureRequest>, cb: CaptureCallback?, e: Executor?, h: Handler?): Int {
            repeating?.cancel(false)
            repeating = ticker.scheduleWithFixedDelay({ runCatching { reqs.forEach { emit(it, cb, e, h, false) } } }, 0, 100, TimeUnit.MILLISECONDS)
            return frameNo.get().toInt()
        }
        @Implementation override fun capture(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = once(listOf(r), cb, null, h)
        @Implementation override fun captureSingleRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback) = once(listOf(r), cb, e, null)
        @Implementation fun captureBurst(r: List<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = once(r, cb, null, h)
        @Implementation fun captureBurstRequests(r: List<CaptureRequest>, e: Executor, cb: CaptureCallback) = once(r, cb, e, null)
        @Implementation override fun setRepeatingRequest(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = repeat(listOf(r), cb, null, h)
        @Implementation override fun setSingleRepeatingRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback) = repeat(listOf(r), cb, e, null)
        @Implementation fun setRepeatingBurst(r: List<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = repeat(r, cb, null, h)
        @Implementation fun setRepeatingBurstRequests(r: List<CaptureRequest>, e: Executor, cb: CaptureCallback) = repeat(r, cb, e, null)
        @Implementation fun stopRepeating() { repeating?.cancel(false); repeating = null }
        /**
         * Does nothing, unlike camera2, which discards pending captures and clears any repeating
         * request; frames keep coming until stopRepeating or close.
         */
        @Implementation fun abortCaptures() {}
        @Implementation override fun close() { stopRepeating(); super.close() }
    }

    /** ImageReader images with real planes: YUV_420_888 (Y from [luma], else grey), JPEG a black JPEG of the reader size. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class FrameImage : ShadowImageReader.ShadowSurfaceImage() {
        @field:RealObject lateinit var image: Image

        @Implementation protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, readerUsage: Long): Any {
            val w = image.width; val h = image.height
            val planeCls = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
            val ctor = planeCls.declaredConstructors.first { it.parameterCount == 4 }.apply { isAccessible = true }
            fun plane(rowStride: Int, pixelStride: Int, bytes: ByteArray) =
                ctor.newInstance(image, rowStride, pixelStride, ByteBuffer.allocateDirect(bytes.size).put(bytes).rewind())
            val planes = when (image.format) {
                ImageFormat.YUV_420_888 -> listOf(plane(w, 1, luma?.invoke(w, h) ?: ByteArray(w * h) { 128.toByte() }),
                    plane(w / 2, 1, ByteArray(w * h / 4) { 128.toByte() }), plane(w / 2, 1, ByteArray(w * h / 4) { 128.toByte() }))
                ImageFormat.JPEG -> listOf(plane(0, 0, java.io.ByteArrayOutputStream().also {
                    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()))
                else -> emptyList()
            }
            return java.lang.reflect.Array.newInstance(planeCls, planes.size).also { a -> planes.forEachIndexed { i, p -> java.lang.reflect.Array.set(a, i, p) } }
        }
    }

    /** SurfaceView whose holder has a Surface and reports it created at the size asked for (PreviewView's
     *  SurfaceView otherwise never gets one, and CameraX then never opens a session containing the Preview). */
    @Implements(SurfaceView::class)
    class FrameSurfaceView : ShadowSurfaceView() {
        private val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            private val s by lazy { Surface(SurfaceTexture(0)) }
            private var created = false
            override fun getSurface() = s
            override fun setFixedSize(width: Int, height: Int) {
                Handler(Looper.getMainLooper()).post {
                    callbacks.toList().forEach { if (!created) it.surfaceCreated(this); it.surfaceChanged(this, PixelFormat.RGBA_8888, width, height) }
                    created = true
                }
            }
        }
        @Implementation override fun getHolder(): SurfaceHolder = holder
    }
}
