/*
 * Draws the camera area inside a BoxWithConstraints. When camera permission is granted it shows a
 * live preview; otherwise it shows a message and a link to the app's system settings page. An
 * optional tip line and a large centered countdown number are drawn over it. The caller owns the
 * state holders passed to the constructor, and reading their values here makes this content
 * recompose when they change. The preview and the fallback both take the box height minus the
 * footer height.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.camera.core.ImageCapture
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted

import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.ui.theme.AppConstants
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel

/**
 * The caller builds this object with its state holders and then calls it like a composable
 * function, passing the BoxWithConstraints scope.
 */
@OptIn(ExperimentalPermissionsApi::class)
class CameraScreenBoxContent(
    private val cameraPermissionState: PermissionState,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: SharedViewModel,
    private val imageCapture: ImageCapture,
    private val onPreviewReady: () -> Unit,
    private val cropAreaSize: MutableState<DpSize>,
    private val lensFacing: MutableIntState,
    private val context: Context,
    private val tipMessage: MutableState<String>,
    private val tipColor: MutableState<Color>
) {
    @Composable
    operator fun invoke(
        boxWithConstraints: BoxWithConstraintsScope
    ) {
        // These are the box's incoming constraints in dp, and they serve as keys for the effect
        // below.
        val screenWidth: Dp = boxWithConstraints.maxWidth
        val screenHeight: Dp = boxWithConstraints.maxHeight
        // 画面サイズが変わったら切り取り範囲を再計算
        val cropEffect = remember(boxWithConstraints) {
            // A new instance is made only when a new constraints scope arrives; otherwise
            // recompositions reuse the same one, which is handed cropAreaSize.
            CameraScreenCropEffect(
                boxWithConstraints,
                cropAreaSize
            )
        }
        // A resize or rotation changes these keys, so the running effect is cancelled and launched
        // again.
        LaunchedEffect(
            screenWidth,
            screenHeight,
            cropEffect
        )

        // カメラプレビュー
        if (cameraPermissionState.status.isGranted) {
            // The height is the box height minus the footer, so an 800dp box with an 80dp footer
            // gives a 720dp preview. lensFacing is read as a plain Int here, so changing it
            // recomposes the preview with the new lens.
            CameraPreviewView(
                lifecycleOwner = lifecycleOwner,
                viewModel = viewModel,
                imageCapture = imageCapture,
                lensFacing = lensFacing.intValue,
                modifier = Modifier
                    .height(boxWithConstraints.maxHeight - AppConstants.footerHeight)
                    .fillMaxWidth(),
                onPreviewReady = onPreviewReady
            )
        } else {
            // カメラの状態が許可されていない
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(boxWithConstraints.maxHeight - AppConstants.footerHeight)
                    .padding(horizontal = 24.dp)
                    .background(Color.Black),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.camera_permission_required),
                    color = Color.White
                )
                Spacer(modifier = Modifier.height(8.dp))
                // This text is styled as a link. Tapping it opens this app's details page in
                // system settings, where the user can grant camera permission by hand.
                Text(
                    text = stringResource(R.string.go_to_settings),
                    color = Color(0xFF42A5F5),
                    style = TextStyle(textDecoration = TextDecoration.Underline),
                    modifier = Modifier.clickable(
                        onClick = {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                // The package: scheme plus this app's package name chooses which
                                // app's details page opens.
                                data = Uri.parse("package:" + context.packageName)
                            }
                            context.startActivity(intent)
                        }
                    )
                )
            }
        }

        // ヒントメッセージ
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            // An empty tip draws nothing, but the Row is still composed.
            if (tipMessage.value.length > 0) {
                Text(
                    text = tipMessage.value,
                    color = tipColor.value
                )
            }
        }

        // カウントダウン
        if (viewModel.getCountdown() != null) {
            // This is shown only while the view model reports a countdown, and the value is turned
            // into text with toString.
            Text(
                text = viewModel.getCountdown().toString(),
                color = Color.White.copy(alpha = 0.8f), // 透明度を上げて文字を大きく
                fontSize = 70.sp,
                modifier = with(boxWithConstraints) {
                    // align is a BoxScope extension, so it is reached through the constraints
                    // scope, and it centers the number over the whole box.
                    Modifier // 中央に配置
                        .align(Alignment.Center)
                }
            )
        }
    }

}
