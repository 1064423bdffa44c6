/*
 * Serializable channel entry; the nullable locales map gives per-locale download names and URLs.
 */
package jp.co.melnetec.vrstatemetacamera.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelInfo(
    val channel: String,
    val name: String,
    val version: String,
    val downloadUrl: String,
    val locales: Map<String, LocaleDownloadInfo>?
)
