/*
 * A suspend function object that animates the shared ring scale from its current value to 1 over
 * 300 ms. Its type lets it be passed straight to launch.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope

internal class FocusRingShrink(
  private val scaleAnim: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    scaleAnim.animateTo(1f, animationSpec = tween(durationMillis = 300))
  }
}
