/*
 * Shows a 40 dp device icon whose shape follows orientation: a portrait crop glyph when isPortrait
 * is true, otherwise a landscape one.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CropLandscape
import androidx.compose.material.icons.filled.CropPortrait
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

internal class DeviceIconContent(
    private val device: PhotoDevice,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The contentDescription is fixed, so screen readers hear the same label for both
        // orientations.
        Icon(
            modifier = Modifier.size(40.dp),
            imageVector =
                if (device.isPortrait) {
                    Icons.Filled.CropPortrait
                } else {
                    Icons.Filled.CropLandscape
                },
            contentDescription = "device",
        )
    }
}
