/*
 * Retrofit call that fetches camera-android.json, relative to the base URL, parsed as a
 * ChannelList.
 */
package jp.co.melnetec.vrstatemetacamera.service

import jp.co.melnetec.vrstatemetacamera.data.model.ChannelList
import retrofit2.Response
import retrofit2.http.GET

interface GetVersionInfoApi {
    @GET("camera-android.json")
    suspend fun getChannelList(): Response<ChannelList>
}
