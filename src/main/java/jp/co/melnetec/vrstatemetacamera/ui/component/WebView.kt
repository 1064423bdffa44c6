/*
 * Hosts a platform WebView inside Compose with JavaScript on. The factory runs only when the view
 * is first created and there is no update block, so the page loads once and later changes to url,
 * mode or type do not reload it.
 */
package jp.co.melnetec.vrstatemetacamera.ui.component

import android.net.Uri
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Shows the page at url, with mode and type as its query parameters, and sets isFinished once the
 * page has loaded.
 */
@Composable
fun WebView(url: String, mode: String, type: String, isFinished: MutableState<Boolean>) {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            android.webkit.WebView(context).apply {
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                        // Only ever set to true here, so a later page load leaves it true.
                        isFinished.value = true
                    }
                }
                // Any query already in url is kept, with mode and type appended after it, encoded.
                loadUrl(
                    Uri.parse(url).buildUpon()
                        .appendQueryParameter("mode", mode)
                        .appendQueryParameter("type", type)
                        .build().toString()
                )
            }
        }
    )
}
