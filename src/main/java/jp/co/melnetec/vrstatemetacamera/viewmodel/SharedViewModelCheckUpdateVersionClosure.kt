/*
 * Looks up the update channel list and records whether a newer app version exists, and where to
 * download it, in the view model's state. The channel list is fetched on the IO dispatcher. A
 * channel is then chosen by install source, and its download URL and latest flag are written into
 * the model. Only when goToUpdate is true does the user see a toast or get sent to the download
 * page; otherwise only the state changes.
 */
package jp.co.melnetec.vrstatemetacamera.viewmodel

import android.util.Log

import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.service.GetVersionInfoService
import jp.co.melnetec.vrstatemetacamera.service.VersionComparator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SharedViewModelCheckUpdateVersionClosure(
    private val goToUpdate: Boolean,
    private val model: SharedViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The channel server; the setting app.update.url points the app at another one.
        val url = System.getProperty("app.update.url") ?: "https://updates.example/app-channels/"

        try {
            val result = withContext(Dispatchers.IO) {
                GetVersionInfoService.getChannelList(url)
            }

            result
                .onSuccess { channelList ->
                    val installSource = model.installSource
                    // Prefers the channel whose name equals the install source, falls back to the
                    // one named manual, and yields null if neither exists.
                    val channel =
                        channelList.channels.firstOrNull { it.channel == installSource }
                            ?: channelList.channels.firstOrNull { it.channel == "manual" }

                    // 更新チャネルを選択
                    if (channel != null) {
                        model._downloadUrl.value = channel.downloadUrl

                        // An entry for the current locale tag overrides the channel-wide download
                        // URL set just above; without such an entry the channel URL stays.
                        channel.locales?.get(model.currentLocaleTag)
                            ?.let { model._downloadUrl.value = it.downloadUrl }

                        // Latest means no update is available when the installed version is
                        // compared with the channel's version.
                        model._isLatest.value =
                            !VersionComparator.isUpdateAvailable(model.getAppVersion(model.context), channel.version)

                        // 既に最新バージョンの場合
                        if (model._isLatest.value && goToUpdate) {
                            model.showToastMessage(model.application.getString(R.string.update_latest_message))
                        }
                        // 最新バージョンでない場合
                        else if (!model._isLatest.value && goToUpdate) {
                            // Opening the download page runs on the main dispatcher, and nothing
                            // opens if no download URL was recorded.
                            withContext(Dispatchers.Main) {
                                model._downloadUrl.value?.let { model.openDownloadUrl(model.context, it) }
                            }
                        }
                    } else {
                        if (goToUpdate) {
                            model.showToastMessage(model.application.getString(R.string.update_failed_message))
                        }
                    }

                }
                .onFailure { error ->
                    Log.e("API", "請求失敗: ${error.message}")
                    if (goToUpdate) {
                        model.showToastMessage(model.application.getString(R.string.update_failed_message))
                    }
                }
        } catch (e: Exception) {
            // Exceptions that escape the Result are handled like a failed request: the toast
            // appears only when goToUpdate is true.
            println("异常：${e.message}")
            if (goToUpdate) {
                model.showToastMessage(model.application.getString(R.string.update_failed_message))
            }
        }
    }
}
