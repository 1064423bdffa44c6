/*
 * Draws the bitmap to be cropped and lays the crop frame from CropView over it. The image column
 * and CropView get the same height, width and 20 dp padding. The height is the parent's maximum
 * height minus the footer height and the crop toolbar height. The image's laid-out size and
 * position are written into mutable states that CropView also receives, so the frame can follow
 * the real image bounds. While the bitmap state is null, the column stays empty and those states
 * are not updated.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.ui.theme.AppConstants

/**
 * トリミング対象画像の描画およびトリミング枠の表示を行うクラス。
 */
class ImageCropBoxContent(
    // トリミングツールバーの高さ.
    private val cropToolBarHeight: Float,
    // トリミング画像のオフセット.
    private val imageOffset: MutableState<Offset>,
    // トリミング画像のサイズ.
    private val imageSize: MutableState<IntSize>,
    // 縦横比.
    private val aspectRatio: Float,
    // 切り取り領域.
    private val cropRect: MutableState<Rect>,
    // 縦横比を固定するか否か.
    private val isFixRate: MutableState<Boolean>,
    // 画像の余白.
    private val gap: Float,
    // 表示する画像.
    private val scaledBitmap: MutableState<Bitmap?>,
) {
    /**
     * トリミング対象画像とトリミング枠を描画する。
     * @param boxWithConstraintsScope 親のBoxWithConstraintsのスコープ
     */
    @Composable
    operator fun invoke(
        boxWithConstraintsScope: BoxWithConstraintsScope
    ) {
        // トリミング対象画像の描画を行う.
        Column(
            modifier =
                Modifier
                    // 画面高さからフッター高さとツールバー高さを引いた値.
                    .height(boxWithConstraintsScope.maxHeight - AppConstants.footerHeight - cropToolBarHeight.dp)
                    .fillMaxWidth()
                    .padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 表示するBitmapが存在する場合のみ.
            scaledBitmap.value?.let {
                // The image gets a further gap dp of padding inside the column's 20 dp, and the
                // same gap value is passed on to CropView.
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(gap.dp)
                        // 配置後の画像サイズと位置を保持する.
                        .onGloballyPositioned { coordinates: LayoutCoordinates ->
                            imageSize.value = coordinates.size
                            // Because this callback comes after padding(gap), the recorded size is
                            // the area inside the gap, not including it. The position is measured
                            // inside the Column, not on screen. Both values are written again on
                            // each new layout, for example when a bitmap of another size is shown.
                            imageOffset.value = coordinates.positionInParent()
                        }
                )
            }
        }
        // トリミング枠の描画を行う.
        CropView(
            Modifier
                // 画面高さからフッター高さとツールバー高さを引いた値.
                .height(boxWithConstraintsScope.maxHeight - AppConstants.footerHeight - cropToolBarHeight.dp)
                .fillMaxWidth()
                .padding(20.dp),
            imageOffset,
            imageSize,
            aspectRatio,
            cropRect,
            isFixRate,
            gap.dp,
        )
    }
}
