/*
 * Renders the cancel button of the camera permission dialog. Pressing it sets the shared
 * MutableState flag to false, and any composable reading that flag recomposes.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import jp.co.melnetec.vrstatemetacamera.R

/**
 * Dismiss camera permission dialog.
 */
internal class CameraPermissionDismissButton(
    private val showCameraPermissionAlert: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on the state object, so the same lambda is reused across recompositions until a
        // different MutableState is passed in.
        val onClick = remember(showCameraPermissionAlert) {
            {
                showCameraPermissionAlert.value = false
            }
        }
        TextButton(onClick = onClick) {
            Text(stringResource(id = R.string.button_cancel))
        }
    }
}
