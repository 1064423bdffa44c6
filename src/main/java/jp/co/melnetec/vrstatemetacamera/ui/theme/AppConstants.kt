package jp.co.melnetec.vrstatemetacamera.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sizes shared by the screens so that their layouts agree.
 */
object AppConstants {
    // Height of AppScaffold's header bar, below the status bar.
    val headerHeight: Dp = 56.dp
    // Height kept under a preview for the buttons of the screen's footer.
    val footerHeight: Dp = 100.dp
}
