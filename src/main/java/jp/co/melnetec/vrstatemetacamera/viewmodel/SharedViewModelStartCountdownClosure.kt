/*
 * Shows a per-second countdown through the view model, then clears it and calls onFinished.
 */
package jp.co.melnetec.vrstatemetacamera.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SharedViewModelStartCountdownClosure(
    private val delaySeconds: Int,
    private val model: SharedViewModel,
    private val onFinished: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With delaySeconds 3 the values shown are 3, 2, 1; zero or a negative value skips
        // straight to clearing.
        for (i in delaySeconds downTo 1) {
            model.setCountdown(i)
            delay(1000) // 1秒待つ
        }
        model.setCountdown(null) // ゼロになったら消す
        onFinished()
    }
}
