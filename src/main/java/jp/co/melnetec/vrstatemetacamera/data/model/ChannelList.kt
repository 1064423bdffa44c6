/*
 * Serializable wrapper that holds the channel entries as one top-level object.
 */
package jp.co.melnetec.vrstatemetacamera.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelList(
    val channels: List<ChannelInfo>
)
