/*
 * Shows a black full-screen box with the camera screen underneath and a splash overlay on top
 * until both a 2-second timer has run and the splash flag is cleared. Camera permission is
 * requested when the screen enters composition, plus external storage read below Android 13. The
 * splash flag is cleared by CameraScreen's callback or by a camera denial.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel
import jp.co.melnetec.vrstatemetacamera.viewmodel.rememberSharedViewModel
import kotlinx.coroutines.delay

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun HomeScreen() {
    val lifecycleOwner = LocalLifecycleOwner.current
    val cameraViewModel: SharedViewModel = rememberSharedViewModel()

    // Both flags are rememberSaveable, so after a rotation or recreation the splash does not come
    // back once it has ended.
    var showSplash by rememberSaveable { mutableStateOf(true) }
    var delayFinished by rememberSaveable { mutableStateOf(false) }

    // 权限申请
    val permissions = rememberMultiplePermissionsState(
        permissions =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and above only CAMERA is requested.
                listOf(
                    android.Manifest.permission.CAMERA,
                )
            } else {
                listOf(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
            },
        // Without the camera no preview will report ready, so a denial ends the splash itself.
        onPermissionsResult = { if (it[android.Manifest.permission.CAMERA] == false) showSplash = false }
    )

    LaunchedEffect(Unit) {
        permissions.launchMultiplePermissionRequest()
    }

    LaunchedEffect(Unit) {
        // Sets a 2000 ms minimum splash time, however quickly the camera reports ready.
        delay(2000)
        delayFinished = true
    }

    // CameraScreen is composed even while the splash covers it via zIndex, so it can start up
    // underneath.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // If the camera is ready at 500 ms, the splash stays until 2000 ms. If it is ready at 3000
        // ms, the splash stays until then.
        if (showSplash || !delayFinished) {
            SplashScreen(modifier = Modifier.zIndex(1f))
        }

        // 相机界面
        CameraScreen(lifecycleOwner, cameraViewModel) { showSplash = false }

    }
}
