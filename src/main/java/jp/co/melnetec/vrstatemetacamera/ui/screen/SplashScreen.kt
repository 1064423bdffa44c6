package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import jp.co.melnetec.vrstatemetacamera.R

@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    // Only the user's first preferred locale is used. Its language part decides, except that
    // Chinese in Traditional script or of Taiwan reads as "zh_TW".
    val language = LocalConfiguration.current.locales[0].let {
        if (it.language == "zh" && (it.script == "Hant" || it.country == "TW")) "zh_TW" else it.language
    }
    // Any language without its own splash image falls back to the default image.
    val imageSplash= when (language) {
        "en" -> R.drawable.image_splash_en
        "ja" -> R.drawable.image_splash_jp
        "zh-Hant", "zh_TW" -> R.drawable.image_splash_zh_tw
        else -> R.drawable.image_splash
    }

    Image(
        painter = painterResource(imageSplash),
        contentDescription = null, // 装飾的な画像の場合はここをnullにします
        modifier = modifier.fillMaxSize(),
        contentScale = ContentScale.Crop // レイアウトに合わせて表示スケールを調整します
    )
}
