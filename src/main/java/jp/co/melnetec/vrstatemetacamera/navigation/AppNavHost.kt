/*
 * Builds the app's root composable, which puts an update notice above all screen navigation. It
 * creates one navigation controller and one shared view model, and collects three of the model's
 * state flows. The controller goes to the screens in two ways: through LocalNavController and as
 * the host's own controller. The update dialog is composed only while the app is not the latest
 * version and the model asks for it. Both buttons end by calling closeUpdateDialog.
 */
package jp.co.melnetec.vrstatemetacamera.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import jp.co.melnetec.vrstatemetacamera.ui.screen.AboutScreen
import jp.co.melnetec.vrstatemetacamera.ui.screen.CustomerScreen
import jp.co.melnetec.vrstatemetacamera.ui.screen.DeviceManageScreen
import jp.co.melnetec.vrstatemetacamera.ui.screen.DeviceSelectScreen
import jp.co.melnetec.vrstatemetacamera.ui.screen.HomeScreen
import jp.co.melnetec.vrstatemetacamera.ui.screen.ImageCropScreen
import jp.co.melnetec.vrstatemetacamera.ui.screen.ImagePreviewScreen
import jp.co.melnetec.vrstatemetacamera.ui.screen.PrivacyPolicyScreen
import jp.co.melnetec.vrstatemetacamera.ui.screen.QRScanScreen
import jp.co.melnetec.vrstatemetacamera.viewmodel.rememberSharedViewModel

/**
 * アプリのナビゲーションホスト（共通レイアウト付き）
 */
@Composable
fun AppNavHost() {
    // Remembered across recompositions, so the navigation back stack survives them.
    val navController = rememberNavController()
    // Read here because the click lambdas below are not composable and cannot read LocalContext
    // themselves. openDownloadUrl receives it.
    val context = LocalContext.current

    // ViewModel を共有
    val viewModel = rememberSharedViewModel()
    // ViewModel から各状態を取得
    val isLatest by viewModel.isLatest.collectAsState()
    // Nullable: the confirm button branches on whether a URL has arrived yet.
    val downloadUrl by viewModel.downloadUrl.collectAsState()
    // Works with isLatest as a pair. The dialog shows only when isLatest is false and this is
    // true.
    val needShowUpdateDialog by viewModel.needShowUpdateDialog.collectAsState()

    // NavController を CompositionLocal で提供
    CompositionLocalProvider(LocalNavController provides navController) {
        // The Material3 AlertDialog opens in its own dialog window, so it appears above the
        // NavHost even though it comes first here.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // バージョンが最新でない場合はアップデートダイアログを表示
            if (!isLatest && needShowUpdateDialog) {
                // Empty on purpose: back presses and taps outside do nothing, so only the two
                // buttons can close the dialog.
                AlertDialog(
                    onDismissRequest = { },
                    confirmButton = {
                        // アップデートを受け取る　→　ダウンロードURLを開く
                        TextButton(
                            onClick = {
                                downloadUrl?.let {
                                    // If a URL is known, it is opened. If it is null, the version
                                    // check runs again with true. In both cases closeUpdateDialog
                                    // runs afterwards.
                                    viewModel.openDownloadUrl(context, it)
                                } ?: run {
                                    // ダウンロードurlが無ければもう一回バージョンチェックをおこなう
                                    viewModel.checkUpdateVersion(true)
                                }
                                // 表示中のダイアログを閉じる
                                viewModel.closeUpdateDialog()
                            }
                        ) {
                            Text("受け取る")
                        }
                    },
                    dismissButton = {
                        // アップデートを受け取らない　→　ただダイアログを閉じる
                        TextButton(
                            onClick = {
                                viewModel.closeUpdateDialog()
                            }
                        ) {
                            // Declining only closes the dialog. It does not run another version
                            // check.
                            Text("受け取らない")
                        }
                    },
                    title = { Text("アップデート通知") },
                    text = { Text("新しいバージョンのアプリケーションが配信されました。\nアプリケーションをダウンロードしますか？") }
                )
            }

            // ナビゲーション画面（型安全な定数を使用）
            NavHost(navController = navController, startDestination = NavRoutes.HOME) {
                // 画面追加時にはこちらにComposableを追加すること
                composable(NavRoutes.HOME) { HomeScreen() }
                // Each route here must match the NavRoutes constant that screens pass to navigate.
                // Navigating to a route with no registration here throws.
                composable(NavRoutes.IMAGEPREVIEW) { ImagePreviewScreen() }
                composable(NavRoutes.CUSTOMER) { CustomerScreen() }
                composable(NavRoutes.DEVICEMANAGE) { DeviceManageScreen() }
                composable(NavRoutes.DEVICESELECT) { DeviceSelectScreen() }
                composable(NavRoutes.IMAGECROP) { ImageCropScreen() }
                composable(NavRoutes.QRSCAN) { QRScanScreen() }
                composable(NavRoutes.ABOUT) { AboutScreen() }
                composable(NavRoutes.PRIVACYPOLICY) { PrivacyPolicyScreen() }
            }
        }
    }
}
