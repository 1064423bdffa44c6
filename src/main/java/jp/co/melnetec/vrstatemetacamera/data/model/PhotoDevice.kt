/*
 * Device record whose guid defaults to a fresh random UUID for each instance.
 */
package jp.co.melnetec.vrstatemetacamera.data.model

import java.util.UUID

data class PhotoDevice(
    val guid: String = UUID.randomUUID().toString(),
    var id: String,
    var name: String,
    var isPortrait: Boolean = true,
)
