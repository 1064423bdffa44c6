package jp.co.melnetec.vrstatemetacamera.data.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order is the cycle order if callers step through entries; reordering changes that
 * sequence.
 */
enum class FlashMode {
    OFF,
    AUTO,
    ON,
    CONSTANT_ON;

    val icon: ImageVector
        get() = when (this) {
            OFF -> Icons.Filled.FlashOff
            AUTO -> Icons.Filled.FlashAuto
            ON -> Icons.Filled.FlashOn
            // The constant torch mode has no flash icon of its own, so it reuses the Highlight
            // icon.
            CONSTANT_ON -> Icons.Filled.Highlight
        }

    val tint: Color
        get() = when (this) {
            OFF -> Color.White
            else -> Color.Yellow
        }
}
