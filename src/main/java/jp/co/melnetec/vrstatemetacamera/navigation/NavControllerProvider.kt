package jp.co.melnetec.vrstatemetacamera.navigation

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation.NavHostController

/**
 * NavController を CompositionLocal で提供
 * どの深さのコンポーネントからも LocalNavController.current でアクセス可能
 */
val LocalNavController = staticCompositionLocalOf<NavHostController> {
    // Reading LocalNavController outside a provider throws here.
    error("No NavController provided")
}
