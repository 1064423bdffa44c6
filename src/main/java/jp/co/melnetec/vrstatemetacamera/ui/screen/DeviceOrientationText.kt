/*
 * Implements the composable function type as a class holding one device. It draws the portrait or
 * landscape label chosen by isPortrait, the same two strings the frame dialog offers, at 12 sp in
 * onSurfaceVariant.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

/**
 * Supporting text of one device row: the frame's orientation.
 */
internal class DeviceOrientationText(
    private val device: PhotoDevice,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            stringResource(if (device.isPortrait) R.string.portrait else R.string.landscape),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
