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
    // Only the user's first preferred locale is used, and only its language part, so the region
    // does not affect the choice.
    val language = LocalConfiguration.current.locales[0].language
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
