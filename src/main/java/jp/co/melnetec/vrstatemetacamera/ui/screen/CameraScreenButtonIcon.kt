/*
 * Draws the shutter button's icon, and the image changes with the view model's countdown state.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Square
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel

class CameraScreenButtonIcon(
    private val viewModel: SharedViewModel
) {
    @Composable
    operator fun invoke(button: RowScope) {
        // A camera glyph shows while there is no countdown and a square while one is running,
        // drawn at 40dp on a white background with no content description.
        Icon(
            imageVector = if (viewModel.getCountdown() == null) Icons.Filled.PhotoCamera else Icons.Filled.Square,
            contentDescription = null,
            modifier = Modifier
                .size(40.dp) // アイコンサイズ調整
                .background(Color.White)
        )
    }
}
