package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.runtime.Composable
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

/**
 * Leading content of one device row: the icon of the frame's orientation.
 */
internal class DeviceSelectScreenDeviceSelectScreenClosure5x1x1x1x1x1x5(
    private val device: PhotoDevice,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DeviceIconContent(device)()
    }
}
