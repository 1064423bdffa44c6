@file:JvmName("PhotoTimeKt")

package jp.co.melnetec.vrstatemetacamera.data.model

import android.content.Context
import jp.co.melnetec.vrstatemetacamera.R

fun PhotoTime.getLabel(context: Context): String {
    return when (this) {
        PhotoTime.OFF -> context.getString(R.string.photo_timer_off)
        else -> context.getString(R.string.photo_timer_on, this.seconds)
    }
}
