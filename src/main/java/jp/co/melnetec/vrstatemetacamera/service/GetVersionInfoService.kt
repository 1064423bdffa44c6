package jp.co.melnetec.vrstatemetacamera.service

import jp.co.melnetec.vrstatemetacamera.data.model.ChannelList
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object GetVersionInfoService {
    // A channel without per-locale downloads may leave out "locales" or set it to null.
    private val json = Json {
        // Unknown keys are skipped, so fields the server adds do not make decoding fail.
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Reads camera-android.json under url (which must end with "/"). A failed call, a non-2xx
     * answer or a body that does not decode is a failure result.
     */
    suspend fun getChannelList(url: String): Result<ChannelList> = runCatching {
        val api = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(GetVersionInfoApi::class.java)
        val response = api.getChannelList()
        // A 2xx answer with no body also throws HttpException, so the caller sees a single failure
        // path.
        response.body()?.takeIf { response.isSuccessful } ?: throw HttpException(response)
    }
}
