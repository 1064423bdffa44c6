/*
 * A suspend function object that fades the focus ring. It waits 1.7 s, then animates the shared
 * alpha to 0 over 300 ms, so the ring is gone 2 s after it starts.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class FocusRingFadeOut(
  private val alphaAnim: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    delay(1700)
    alphaAnim.animateTo(0f, animationSpec = tween(durationMillis = 300))
  }
}
