/*
 * Flash settings enum that gives each mode an icon, a tint and a localized label for display; the
 * label is an extension taking a Context because it reads string resources.
 */
@file:JvmName("FlashModeKt")

package jp.co.melnetec.vrstatemetacamera.data.model

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jp.co.melnetec.vrstatemetacamera.R

enum class FlashMode {
    OFF,
    AUTO,
    ON,
    CONSTANT_ON;

    /**
     * This when has no else branch, so a new constant will not compile until it is given an icon
     * here and a label below.
     */
    val icon: ImageVector
        get() = when (this) {
            OFF -> Icons.Filled.FlashOff
            AUTO -> Icons.Filled.FlashAuto
            ON -> Icons.Filled.FlashOn
            CONSTANT_ON -> Icons.Filled.Highlight
        }

    /**
     * Only OFF is drawn white; every other mode, AUTO included, is tinted yellow to show flash as
     * active.
     */
    val tint: Color
        get() = when (this) {
            OFF -> Color.White
            else -> Color.Yellow
        }
}

fun FlashMode.getLabel(context: Context): String {
    return when (this) {
        FlashMode.OFF -> context.getString(R.string.flash_off)
        FlashMode.AUTO -> context.getString(R.string.flash_auto)
        FlashMode.ON -> context.getString(R.string.flash_on)
        FlashMode.CONSTANT_ON -> context.getString(R.string.flash_torch)
    }
}
