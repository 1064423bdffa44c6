/*
 * Shows the privacy policy page in a web view inside the app scaffold and lays a progress bar over
 * it while the page loads. The web view receives the shared isFinished state and can set it. Two
 * effects drive the bar: one eases it toward 0.9 while loading, and the other steps it from its
 * current value to 1.0 once isFinished turns true.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.ui.component.AppScaffold
import jp.co.melnetec.vrstatemetacamera.ui.component.WebView
import kotlinx.coroutines.delay

@Composable
fun PrivacyPolicyScreen() {
    val snackbarHostState = remember { SnackbarHostState() }
    val isFinished= remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
   
    // 90%まで自動で滑らかに進める
    LaunchedEffect(Unit) {
        // Each 20 ms tick closes 2% of the remaining gap to 0.9, so the bar slows as it nears 0.9.
        // For example, it goes 0 → 0.018 → 0.03564.
        while (progress.floatValue < 0.9f && !isFinished.value) {
            progress.floatValue += (0.9f - progress.floatValue) * 0.02f
            delay(20)
        }
        // Snaps to exactly 0.9 when the loop ends, whether it reached the target or stopped
        // because isFinished turned true.
        progress.floatValue = 0.9f
    }

    // ロード完了後100%まで進める
    LaunchedEffect(isFinished.value) {
        // The effect is keyed on isFinished, so it restarts whenever the flag changes but only
        // animates when the flag is true.
        if (isFinished.value) {
            val start = progress.floatValue
            val end = 1.0f
            val steps = 15
            for (i in 1..steps) {
                // Moves linearly in 15 steps of 20 ms, about 300 ms in total. From 0.9, the first
                // step gives about 0.9067.
                progress.floatValue = start + (end - start) * i / steps
                delay(20)
            }
        }
    }

    AppScaffold(
        title = stringResource(id = R.string.privacy_policy),
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            WebView(
                url = stringResource(R.string.app_privacy_url),
                mode = "VPContent",
                type = "main",
                isFinished = isFinished
            )
            if (! isFinished.value){
                LinearProgressIndicator(
                    progress = { progress.floatValue },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .padding(4.dp),
                    color = Color.Green,
                    trackColor = Color.LightGray
                )
            }
        }
    }
}
