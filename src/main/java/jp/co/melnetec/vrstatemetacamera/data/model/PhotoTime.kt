/*
 * Self-timer delays stored in seconds, each with an icon, a tint and a localized label; OFF maps
 * to zero seconds.
 */
@file:JvmName("PhotoTimeKt")

package jp.co.melnetec.vrstatemetacamera.data.model

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AvTimer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import jp.co.melnetec.vrstatemetacamera.R

enum class PhotoTime(val seconds: Int) {
    OFF(0),
    DELAY_2S(2),
    DELAY_5S(5),
    DELAY_10S(10);

    /**
     * Both branches return the same timer icon, so every delay looks alike and only the tint sets
     * OFF apart.
     */
    val icon: ImageVector
        get() = when (this) {
            OFF -> Icons.Filled.AvTimer
            else -> Icons.Filled.AvTimer
        }

    val tint: Color
        get() = when (this) {
            OFF -> Color.White
            else -> Color.Yellow
        }
}

/**
 * Every value except OFF passes its seconds as a format argument, so DELAY_5S fills the string
 * with 5.
 */
fun PhotoTime.getLabel(context: Context): String {
    return when (this) {
        PhotoTime.OFF -> context.getString(R.string.photo_timer_off)
        else -> context.getString(R.string.photo_timer_on, this.seconds)
    }
}
