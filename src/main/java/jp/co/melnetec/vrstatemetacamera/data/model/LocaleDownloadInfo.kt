/*
 * Serializable download name and URL for one locale, stored in the channel's locales map.
 */
package jp.co.melnetec.vrstatemetacamera.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LocaleDownloadInfo(
    val name: String,
    val downloadUrl: String
)
