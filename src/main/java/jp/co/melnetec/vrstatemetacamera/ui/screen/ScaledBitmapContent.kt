/*
 * Centers an optional bitmap in a column that spans the box's height minus the footer, so it sits
 * above the footer. The image is read from a shared MutableState, so changing that value elsewhere
 * recomposes this view and swaps or hides the image.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import jp.co.melnetec.vrstatemetacamera.ui.theme.AppConstants

/** 縮小ビットマップを、フッター分を除いた高さの中央に表示する */
@Composable
internal fun BoxWithConstraintsScope.ScaledBitmapContent(scaledBitmap: MutableState<Bitmap?>) {
         // If maxHeight is 800dp and the footer is 80dp, the column is 720dp tall and the image is
         // centered at 360dp.
         Column(
             modifier = Modifier
                 .height(maxHeight - AppConstants.footerHeight)
                 .fillMaxWidth(),
             verticalArrangement = Arrangement.Center,
             horizontalAlignment = Alignment.CenterHorizontally,
         ) {
             // A null value leaves the column empty but still sized.
             scaledBitmap.value?.let { bmp ->
                 Image(
                     bitmap = bmp.asImageBitmap(),
                     contentDescription = null,
                 )
             }
         }
}
