/*
 * Shows a rear-camera preview (front camera if there is no back camera) with a dimmed mask around
 * a centred square, a hint line below it, and QR analysis of the camera frames. When the camera
 * provider is ready, it binds preview, capture and analysis to the given lifecycle. The
 * surface-request callback derives the on-screen preview size from the camera resolution. It
 * passes the square's position, as fractions of that size, to the analyzer. That same size state
 * triggers a centre autofocus and the drawing of the overlay.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.view.ViewGroup
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.service.QRCodeAnalyzer
import kotlin.math.min

@Composable
fun QRScanView(lifecycleOwner: LifecycleOwner, analyzer: QRCodeAnalyzer, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Remembered so the surface provider, the metering point factory and AndroidView all share one
    // PreviewView; the AndroidView factory later replaces this scale type with FIT_START.
    val view = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FIT_CENTER
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
    // Stays zero until the first surface request, and the focus effect and the overlay both do
    // nothing while either side is zero.
    val previewSize = remember { mutableStateOf(IntSize.Zero) }
    // Null until the use cases are bound.
    val cameraControl = remember { mutableStateOf<CameraControl?>(null) }
    val maskColor = Color.Black.copy(alpha = 0.5f)
    // Window width in pixels, used as the preview width in the size calculation.
    val maxWidth = LocalWindowInfo.current.containerSize.width
    // Analysis runs on its own single thread, so frame decoding stays off the main executor used
    // by the camera listener. The thread ends when this view leaves the composition.
    val executor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) {
        onDispose { executor.shutdown() }
    }
    // Keyed on Unit, so the camera is set up once each time this view enters the composition.
    LaunchedEffect(Unit) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener(
            {
                val cameraProvider = cameraProviderFuture.get()
                // 选择后置摄像头
                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                        CameraSelector.LENS_FACING_BACK
                    }
                    else {
                        CameraSelector.LENS_FACING_FRONT
                    })
                    .build()

                val preview = Preview.Builder().build()
                val imageCapture = ImageCapture.Builder().build()

                val imageAnalysis = ImageAnalysis.Builder().build().also {
                    it.setAnalyzer(executor, analyzer)
                }
                // Clears use cases bound earlier through this process-wide provider, so binding
                // starts from an empty set when the screen is shown again.
                cameraProvider.unbindAll()
                // Gives the analyzer a way to detach itself from imageAnalysis; after
                // clearAnalyzer no more frames are delivered to it.
                analyzer.onClosed = { imageAnalysis.clearAnalyzer() }

                // The camera opens and closes with lifecycleOwner, so no manual release is done
                // here.
                val camera = cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview,
                    imageCapture,
                    imageAnalysis
                )

                // Wraps the PreviewView's own provider so the sizes and crop are computed before
                // each request is passed on at the end.
                preview.setSurfaceProvider { surfaceRequest ->
                    val resolution = surfaceRequest.resolution
                    // A sensor rotation of 90 or 270 swaps width and height. 0 and 180 keep the
                    // resolution as reported.
                    val previewRes = if (camera.cameraInfo.sensorRotationDegrees % 180 == 90) {
                        IntSize(resolution.height, resolution.width)
                    }
                    else {
                        IntSize(resolution.width, resolution.height)
                    }
                    // The preview height is scaled so its aspect ratio matches the camera output
                    // at full window width. For example, a 1920x1080 resolution with a 90-degree
                    // sensor becomes 1080x1920. With maxWidth 1080 that gives 1080x1920 pixels.
                    previewSize.value = IntSize(maxWidth, (maxWidth.toFloat() / previewRes.width * previewRes.height).toInt())

                    // The square's side is half of the shorter preview side; for 1080x1920 it is
                    // 540, giving start fractions 270/1080 = 0.25 and 690/1920 ≈ 0.359, and size
                    // fractions 0.5 and 0.28125.
                    val rectRatioSize = min(previewSize.value.width, previewSize.value.height) / 2f
                    val rectRatioStart = ((previewSize.value.width - rectRatioSize) / 2f) / previewSize.value.width
                    val rectRatioStartHeight = ((previewSize.value.height - rectRatioSize) / 2f) / previewSize.value.height
                    val rectRatioWidthSize = rectRatioSize / previewSize.value.width
                    val rectRatioHeightSize = rectRatioSize / previewSize.value.height
                    // The fractions describe the same square the overlay draws, so the analyzer is
                    // given the region the user sees framed.
                    analyzer.setCropScale(
                        Offset(rectRatioStart, rectRatioStartHeight),
                        Size(rectRatioWidthSize, rectRatioHeightSize)
                    )
                    // Without this forward the PreviewView would get no surface and nothing would
                    // be shown.
                    view.surfaceProvider.onSurfaceRequested(surfaceRequest)
                }
                // The focus effect below is keyed on previewSize only, so if this is still null
                // when it runs, the ?. call skips focusing until the size changes.
                cameraControl.value = camera.cameraControl
            },
            ContextCompat.getMainExecutor(context)
        )
    }
    // 自动对焦
    LaunchedEffect(previewSize.value) {
        if (previewSize.value.width > 0 && previewSize.value.height > 0) {
            // Coordinates are in view pixels at the preview's centre, and the factory maps them to
            // camera sensor coordinates.
            val point = view.meteringPointFactory.createPoint(
                previewSize.value.width / 2f,
                previewSize.value.height / 2f
            )
            val action = FocusMeteringAction.Builder(point).build()
            cameraControl.value?.startFocusAndMetering(action)
        }
    }
    // The caller's modifier is applied to the overlay Canvas, not to this Box.
    Box(modifier = Modifier) {
        AndroidView(
            factory = {
                view.apply {
                    scaleType = PreviewView.ScaleType.FIT_START
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
        )

        // Uses the same half-of-shorter-side square as the crop, so the drawn frame and the
        // analyzed region match.
        if (previewSize.value.width > 0 && previewSize.value.height > 0) {
            val rectRatioSize = min(previewSize.value.width, previewSize.value.height) / 2f
            Canvas(
                modifier = modifier
                    .background(Color.Transparent)
                    .size(DpSize(density.run { previewSize.value.width.toDp() }, density.run { previewSize.value.height.toDp() }))) {
                val canvasWidth = previewSize.value.width.toFloat()
                val canvasHeight = previewSize.value.height.toFloat()
                val usedSize = rectRatioSize
                // 计算左侧和右侧遮罩区域
                val leftRight = (canvasWidth - usedSize) / 2f
                val topBottom = (canvasHeight - usedSize) / 2f
                // 顶部遮罩
                drawRect(
                    color = maskColor,
                    topLeft = Offset(0f, 0f),
                    size = Size(canvasWidth, topBottom)
                )
                // 底部遮罩
                drawRect(
                    color = maskColor,
                    topLeft = Offset(0f, topBottom + usedSize),
                    size = Size(canvasWidth, topBottom)
                )
                // 左侧遮罩
                drawRect(
                    color = maskColor,
                    topLeft = Offset(0f, topBottom),
                    size = Size(leftRight, usedSize)
                )
                // 右侧遮罩
                drawRect(
                    color = maskColor,
                    topLeft = Offset(leftRight + usedSize, topBottom),
                    size = Size(leftRight, usedSize)
                )
                // 中心边框
                drawRect(
                    color = Color.White,
                    topLeft = Offset(leftRight, topBottom),
                    size = Size(usedSize, usedSize),
                    style = Stroke(width = 3f)
                )
            }
        }

        // The offset lambda takes pixels, so previewSize's height places the hint directly under
        // the preview.
        Column(
            modifier = Modifier
                .offset { IntOffset(0, previewSize.value.height) }
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(id = R.string.scan_qr_tip),
                color = Color.White,
                modifier = Modifier
                    .padding(top = 10.dp)
            )
        }
    }
}
