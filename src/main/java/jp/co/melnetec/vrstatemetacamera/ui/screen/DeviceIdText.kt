package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

/**
 * Overline of one device row: its id, as read from the frame's QR code.
 */
internal class DeviceIdText(
    private val device: PhotoDevice,
) : @Composable () -> Unit {
    /**
     * The override needs its own Composable annotation; without it, Text can't be called here.
     */
    @Composable
    override fun invoke() {
        Text(device.id, fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
    }
}
