/*
 * Implements the composable function type as a class holding one device, so an instance can fill a
 * list row's headline slot like a lambda. It draws the name at 14 sp in the theme's onSurface
 * colour.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

/**
 * Headline of one device row: its name.
 */
internal class DeviceNameText(
    private val device: PhotoDevice,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = device.name,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
