/*
 * Shows a CameraX preview inside Compose and adds pinch-to-zoom and tap-to-focus with an animated
 * focus square. A LaunchedEffect picks an available lens, binds the preview and the caller's
 * ImageCapture to the lifecycle, and gives the camera control to the view model. It then installs
 * touch handling on the PreviewView, where pinches change the zoom ratio and single taps start
 * focus and metering. The tap position and two Animatables are shared state that drive the Canvas
 * overlay, and onPreviewReady fires only after all of this setup.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun CameraPreviewView(
    lifecycleOwner: LifecycleOwner,
    viewModel: SharedViewModel,
    imageCapture: ImageCapture,
    lensFacing: Int,
    modifier: Modifier = Modifier,
    onPreviewReady: () -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Remembered so every recomposition and every rebind reuse the same view; FILL_CENTER fills
    // the box and crops the frame rather than letterboxing it.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }
    // The window's container width is in pixels, so it is converted to dp to match DpSize.
    val maxWidthDp = with(density) { LocalWindowInfo.current.containerSize.width.toDp() }
    val previewSize = remember { mutableStateOf(DpSize.Zero) }
    val coroutineScope = rememberCoroutineScope()
    var touchPoint by remember { mutableStateOf<Offset?>(null) }
    // Starts at 1.5 to match the value that each tap snaps to.
    val animatedScale = remember { Animatable(1.5f) }
    val animatedAlpha = remember { Animatable(0f) }
    // Set by the scale listener and read by the touch listener, so taps are ignored while a pinch
    // is active.
    val isZooming = remember { mutableStateOf(false) }

    // Keyed on lensFacing, so switching lenses reruns the whole binding and gesture setup.
    LaunchedEffect(key1 = lensFacing) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main thread once the provider is ready, so get() returns
        // without blocking.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            // Falls back to whatever lens exists. Back with no back camera gives front; any other
            // value with no front camera gives back; otherwise the request is kept.
            val availableLensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK &&
                !cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                CameraSelector.LENS_FACING_FRONT
            } else if (lensFacing != CameraSelector.LENS_FACING_BACK &&
                !cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ) {
                CameraSelector.LENS_FACING_BACK
            } else {
                lensFacing
            }
            val cameraSelector = CameraSelector.Builder().requireLensFacing(availableLensFacing).build()
            val preview = Preview.Builder()
                .build().apply {
                    // The provider set later, once the camera is bound, replaces this one.
                    setSurfaceProvider(previewView.surfaceProvider)
                }

            // Releases the use cases bound on the previous run so the same imageCapture can be
            // bound to the newly selected camera.
            cameraProvider.unbindAll()
            val camera = cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageCapture,
            )

            val cameraControl = camera.cameraControl
            // Called on every rebind, so the view model holds the control of the camera bound
            // last.
            viewModel.setCameraControl(cameraControl)

            // Size the preview to the window width, keeping the sensor's aspect ratio
            preview.setSurfaceProvider { request ->
                val resolution = request.resolution
                // The sensor is usually mounted at 90 (or 270) degrees, so width and height are
                // swapped to get the portrait frame. For example, 1920x1080 becomes 1080x1920, and a
                // 400dp-wide window gives 400 / 1080 * 1920 ≈ 711dp of height.
                val previewRes = if (camera.cameraInfo.sensorRotationDegrees % 180 == 90) IntSize(resolution.height, resolution.width) else IntSize(resolution.width, resolution.height)
                val newPreviewSize = DpSize(
                    maxWidthDp,
                    maxWidthDp / previewRes.width * previewRes.height
                )
                previewSize.value = newPreviewSize
                // After the size is recorded, the request is passed on to the PreviewView's own
                // provider so frames still render in the view.
                previewView.surfaceProvider.onSurfaceRequested(request)
            }
            
            // Pinch-to-zoom gesture detector
            val scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
                // Lives as long as the listener, so small factors from successive events multiply
                // together until they cross the threshold.
                var accumulatedScale = 1f
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // The zoom state can be null before its first update, in which case 1x is
                    // assumed.
                    val currentZoomRatio = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
                    val delta = detector.scaleFactor
                    // Accumulate scale and check for significant change
                    accumulatedScale *= delta
                    val threshold = 0.04f // 4% threshold
                    // Two events of 1.02 give 1.0404, which is past 4%, so a 2.0x zoom becomes
                    // about 2.08x and the product resets.
                    if (abs(accumulatedScale - 1.0f) > threshold) {
                        val newZoomRatio = currentZoomRatio * accumulatedScale
                        camera.cameraControl.setZoomRatio(newZoomRatio)
                        // Reset accumulated scale after applying
                        accumulatedScale = 1.0f
                    }
                    // Returning true tells the detector the event was handled, so the next
                    // scaleFactor is measured from this event.
                    return true
                }

                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    isZooming.value = true
                    // Clears any leftover product from a pinch that ended below the threshold.
                    accumulatedScale = 1.0f
                    return true
                }

                override fun onScaleEnd(detector: ScaleGestureDetector) {
                    isZooming.value = false
                }
            })
            // Focuses and meters at the given point and shows the focus square
            fun triggerFocus(x: Float, y: Float) {
                // The factory maps view coordinates to sensor coordinates, taking the scale type
                // and crop into account.
                val factory = previewView.meteringPointFactory
                val point = factory.createPoint(x, y)
                val action = FocusMeteringAction.Builder(point).build()
                camera.cameraControl.startFocusAndMetering(action)
                // Setting this state recomposes the overlay so the square appears at the tap.
                touchPoint = Offset(x, y)
                // Scale runs 1.5 to 1.2 in 25 ms, holds 25 ms, then goes to 1.0 in 250 ms. Alpha
                // stays at 1 for 300 ms, then fades in 200 ms, so the square is gone after about
                // 500 ms.
                coroutineScope.launch {
                    animatedScale.snapTo(1.5f)
                    animatedAlpha.snapTo(1.0f)
                    launch {
                        animatedScale.animateTo(1.2f, tween(25, easing = LinearEasing))
                        delay(25)
                        animatedScale.animateTo(1.0f, tween(250, easing = LinearEasing))
                    }
                    launch {
                        delay(50)
                        delay(250)
                        animatedAlpha.animateTo(0.0f, tween(200, easing = LinearEasing))
                    }
                }
            }
            // Tap-to-focus gesture detector
            val tapGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    triggerFocus(e.x, e.y)
                    return true
                }
            })
            // The scale detector sees every event first. The tap detector only gets events while
            // no pinch is active, and returning true keeps the gesture stream coming to this
            // listener.
            previewView.setOnTouchListener { _, event ->
                scaleGestureDetector.onTouchEvent(event)
                if (isZooming.value) return@setOnTouchListener true
                tapGestureDetector.onTouchEvent(event)
                true
            }
            // Runs on the main thread after binding and gesture setup, once per run of the effect.
            onPreviewReady()
        }, ContextCompat.getMainExecutor(context))
    }

    // Clipping keeps the focus square from drawing outside the preview area.
    BoxWithConstraints(modifier = modifier.clipToBounds()) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize()
        )
        // Draw yellow square at touch point
        if (touchPoint != null) {
            // Reading the Animatables as state makes the Canvas redraw on each animation frame.
            val scale by animatedScale.asState()
            val alpha by animatedAlpha.asState()
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The side is in pixels, so it goes 300 to 240 to 200 px as scale runs 1.5, 1.2
                // and 1.0. The top-left corner is offset by half the side to centre the square on
                // the tap.
                val squareSize = 200f * scale
                drawRect(
                    color = Color.Yellow.copy(alpha = alpha),
                    topLeft = Offset(touchPoint!!.x - squareSize / 2, touchPoint!!.y - squareSize / 2),
                    size = Size(squareSize, squareSize),
                    style = Stroke(width = 3f)
                )
            }
        }
    }
}

/**
 * Focuses and meters at (x, y) of the preview, and shows the focus ring there: it shrinks to its
 * size and fades out after the tap.
 */
internal fun triggerFocus(
    previewView: PreviewView,
    camera: Camera,
    coroutineScope: CoroutineScope,
    focusPoint: MutableState<Offset>,
    scaleAnim: Animatable<Float, AnimationVector1D>,
    alphaAnim: Animatable<Float, AnimationVector1D>,
    x: Float,
    y: Float
) {
    // x and y are in PreviewView pixel coordinates, the same space the overlay Canvas draws in.
    val point = previewView.meteringPointFactory.createPoint(x, y)
    camera.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
    focusPoint.value = Offset(x, y)
    // Both values snap before the two child coroutines start, so each child animates from 1.5 and
    // 1 in parallel.
    coroutineScope.launch {
        scaleAnim.snapTo(1.5f)
        alphaAnim.snapTo(1f)
        launch(block = FocusRingShrink(scaleAnim))
        launch(block = FocusRingFadeOut(alphaAnim))
    }
}
