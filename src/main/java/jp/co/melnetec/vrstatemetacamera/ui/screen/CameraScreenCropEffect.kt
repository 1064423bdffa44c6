package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import jp.co.melnetec.vrstatemetacamera.ui.theme.AppConstants
import kotlinx.coroutines.CoroutineScope

/**
 * Records the size of the preview area (the box less the footer), which the shutter crops the
 * photo to.
 */
internal class CameraScreenCropEffect(
    private val boxWithConstraints: BoxWithConstraintsScope,
    private val cropAreaSize: MutableState<DpSize>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the height loses the footer. A 700dp box with a 100dp footer gives an area 600dp
        // high at the full width.
        cropAreaSize.value = DpSize(
            boxWithConstraints.maxWidth,
            boxWithConstraints.maxHeight - AppConstants.footerHeight
        )
    }
}
