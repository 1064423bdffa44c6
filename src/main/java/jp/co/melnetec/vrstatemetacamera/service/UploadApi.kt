/*
 * Retrofit call that posts one multipart request to the base URL itself. It carries an
 * Authorization header, a list of image parts, and the user id, key, context and device id as
 * named parts.
 */
package jp.co.melnetec.vrstatemetacamera.service

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UploadApi {
    @Multipart
    @POST(".")
    suspend fun uploadImages(
        @Header("Authorization") authHeader: String,
        @Part images: List<MultipartBody.Part>,
        @Part("user_id") userid: RequestBody,
        @Part("user_key") userkey: RequestBody,
        @Part("user_context") usercontext: RequestBody,
        @Part("devid") deviceid: RequestBody
    ): Response<ResponseBody>
}
