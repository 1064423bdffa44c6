/*
 * Renders the permission dialog's settings button. Pressing it launches the system app-details
 * screen for this package through the given Context, then writes false to the shared flag.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import jp.co.melnetec.vrstatemetacamera.R

/**
 * Open the app's system settings page and close the camera permission dialog.
 */
internal class CameraPermissionSettingsButton(
    private val context: Context,
    private val showCameraPermissionAlert: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on both context and state, so a changed Context yields a new lambda rather than
        // launching from a stale one.
        val onClick = remember(context, showCameraPermissionAlert) {
            {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // ACTION_APPLICATION_DETAILS_SETTINGS uses this package: URI to choose which
                    // app's page opens.
                    data = Uri.parse("package:${context.packageName}")
                }
                context.startActivity(intent)
                // Runs only after startActivity returns, so if the launch throws, the flag stays
                // true.
                showCameraPermissionAlert.value = false
            }
        }
        TextButton(onClick = onClick) {
            Text(stringResource(id = R.string.button_open_settings))
        }
    }
}
