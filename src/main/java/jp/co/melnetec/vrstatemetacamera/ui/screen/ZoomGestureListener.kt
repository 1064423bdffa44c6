/*
 * Turns pinch gestures into camera zoom. While a pinch runs, it raises the shared isZooming flag,
 * multiplies a locally tracked ratio by each scale step, and sends the clamped result to the
 * camera.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.view.ScaleGestureDetector

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState

class ZoomGestureListener internal constructor(
  private val camera: Camera,
  private val isZooming: MutableState<Boolean>
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
  /**
   * Seeded once at construction, with 1 if the camera has no zoom state yet. Zoom changes made
   * elsewhere are never read back.
   */
  private var currentZoom = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f

  override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
    isZooming.value = true
    return true
  }

  override fun onScaleEnd(detector: ScaleGestureDetector) {
    isZooming.value = false
  }

  override fun onScale(detector: ScaleGestureDetector): Boolean {
    currentZoom *= detector.scaleFactor
    val zoomState = camera.cameraInfo.zoomState.value
    val min = zoomState?.minZoomRatio ?: 1f
    // With no zoom state available, the range defaults to 1 to 10.
    val max = zoomState?.maxZoomRatio ?: 10f
    val clamped = currentZoom.coerceIn(min, max)
    // Storing the clamped value stops over-pinching from building up. With a max of 10, pinching
    // toward 12 stores 10, so a later step of 0.9 gives 9 rather than 10.8.
    currentZoom = clamped
    camera.cameraControl.setZoomRatio(clamped)
    return true
  }
}
