/*
 * Adapts Android gesture callbacks to tap-to-focus. A single tap or a long press passes its touch
 * coordinates to triggerFocus, together with the preview, camera, scope, shared focus-point state
 * and the ring's scale and alpha animations. The listener keeps no state of its own.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.view.GestureDetector
import android.view.MotionEvent

import androidx.camera.core.Camera
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope

class FocusGestureListener internal constructor(
  private val previewView: PreviewView,
  private val camera: Camera,
  private val coroutineScope: CoroutineScope,
  private val focusPoint: MutableState<Offset>,
  private val scaleAnim: Animatable<Float, AnimationVector1D>,
  private val alphaAnim: Animatable<Float, AnimationVector1D>,
) : GestureDetector.SimpleOnGestureListener() {
  override fun onSingleTapUp(e: MotionEvent): Boolean {
    triggerFocus(
      previewView = previewView,
      camera = camera,
      coroutineScope = coroutineScope,
      focusPoint = focusPoint,
      scaleAnim = scaleAnim,
      alphaAnim = alphaAnim,
      x = e.x,
      y = e.y
    )
    // Returning true marks the tap as handled by this listener.
    return true
  }

  override fun onLongPress(e: MotionEvent) {
    triggerFocus(
      previewView,
      camera,
      coroutineScope,
      focusPoint,
      scaleAnim,
      alphaAnim,
      e.x,
      e.y
    )
  }
}
