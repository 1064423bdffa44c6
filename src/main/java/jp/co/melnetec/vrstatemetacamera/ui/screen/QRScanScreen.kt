/*
 * Shows a camera preview that scans QR codes and hands the first code not already tied to a photo
 * device back to the previous screen through the shared view model. Each analyzed frame runs the
 * analyzer callback, which either raises a known-device dialog or stores the code, closes the
 * analyzer and pops the navigation stack. The dialog's OK button records the dismissal time that
 * throttles repeated alerts.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.util.Log
import jp.co.melnetec.vrstatemetacamera.R
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import jp.co.melnetec.vrstatemetacamera.navigation.LocalNavController
import jp.co.melnetec.vrstatemetacamera.service.QRCodeAnalyzer
import jp.co.melnetec.vrstatemetacamera.ui.component.AppScaffold
import jp.co.melnetec.vrstatemetacamera.viewmodel.rememberSharedViewModel

@Composable
fun QRScanScreen()
{
    val showAlert = remember { mutableStateOf(false) }
    // Empty means no known-device code has been seen yet on this screen, which lets the first such
    // code raise the dialog.
    val lastBarcode = remember { mutableStateOf("") }
    // Time of the last dialog dismissal, not of the last scan; it stays 0 until OK is first
    // pressed.
    val lastScanTime = remember { mutableLongStateOf(0L) }
    
    // ViewModel 取得
    val navController = LocalNavController.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val viewModel = rememberSharedViewModel()

    // --------------------
    val qrCodeAnalyzer =
        remember {
            // Held in remembered state so recompositions keep one analyzer instance, shared by the
            // preview and onDispose.
            mutableStateOf(
                QRCodeAnalyzer { analyzer, barcodes, width, height ->
                    for (barcode in barcodes) {
                        val displayValue = barcode.displayValue
                        if (!displayValue.isNullOrEmpty()) {
                            Log.d("BarcodeScan", displayValue)

                            // Codes of already known devices never leave this screen; at most they
                            // raise the dialog.
                            if (viewModel.hasPhotoDevice(displayValue)) {
                                val now = System.currentTimeMillis()
                                if (lastBarcode.value == "") {
                                    showAlert.value = true
                                }

                                // A repeat of the same code alerts only if more than 5000 ms have
                                // passed since the last OK: with OK at 10,000, a rescan at 14,000
                                // gives 4,000 and no alert, while one at 15,500 gives 5,500 and an
                                // alert. A different known code only updates lastBarcode.
                                if (lastBarcode.value == displayValue) {
                                    if (now - lastScanTime.longValue > 5000) {
                                        showAlert.value = true
                                    }
                                }
                                lastBarcode.value = displayValue
                            } else {
                                // QRコードを保存
                                viewModel.setBarcode(displayValue)
                                // QR Scan終了
                                analyzer.close()
                                // 遷移先へ
                                navController.popBackStack()
                                // Only the first new code of a frame is taken.
                                break
                            }
                        }
                    }
                },
            )
        }
    // --------------------
    // 初期状態でnullに
    LaunchedEffect(Unit) {
        // Runs once on entry, so the caller only sees a code stored by this scan.
        viewModel.clearBarcode()
    }
    // --------------------
    DisposableEffect(Unit) {
        // Disposeの時に呼ばれる
        onDispose {
            // Closes the analyzer when the screen leaves composition, even if a successful scan
            // already closed it.
            qrCodeAnalyzer.value.close()
        }
    }

    Box(
        // 上寄せ・左寄せ
        contentAlignment = Alignment.TopStart
    ) {
        // QR CameraをDisplay
        // パラメータにcameraXのLifecycle
        QRScanView(lifecycleOwner, qrCodeAnalyzer.value)

        AppScaffold(containerColor = Color.White, contentColor = Color.Transparent) {
        }
    }

    if (showAlert.value) {
        // onDismissRequest does nothing, so only OK hides the dialog, and OK also starts the 5000
        // ms quiet period.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(
                    onClick ={
                        showAlert.value = false
                        lastScanTime.longValue = System.currentTimeMillis()
                    }
                ) { Text(stringResource(R.string.ok)) }
            },
            title = { Text(stringResource(R.string.known_device_title)) },
            text = { Text(stringResource(R.string.known_device_message)) }
        )
    }
}
