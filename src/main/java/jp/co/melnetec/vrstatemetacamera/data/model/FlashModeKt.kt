@file:JvmName("FlashModeKt")

package jp.co.melnetec.vrstatemetacamera.data.model

import android.content.Context
import jp.co.melnetec.vrstatemetacamera.R

/**
 * Exhaustive when without else, so adding a FlashMode fails to compile until a label string is
 * added here.
 */
fun FlashMode.getLabel(context: Context): String {
    return when (this) {
        FlashMode.OFF -> context.getString(R.string.flash_off)
        FlashMode.AUTO -> context.getString(R.string.flash_auto)
        FlashMode.ON -> context.getString(R.string.flash_on)
        FlashMode.CONSTANT_ON -> context.getString(R.string.flash_torch)
    }
}
