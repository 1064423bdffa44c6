package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.navigation.NavRoutes
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel

/**
 * Click on one device row: the device becomes the target. One held photo goes to the crop screen
 * first; picked images are sent at once, and a successful send returns to the camera screen.
 */
internal class DeviceSelectClick(
    private val viewModel: SharedViewModel,
    private val device: PhotoDevice,
    private val navController: NavHostController,
    private val currentProgress: MutableState<Float>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Set first on both paths, because the crop screen reads the target from the model.
        viewModel.setTargetDevice(device)
        if (viewModel.bitmapFlow.value != null) {
            navController.navigate(NavRoutes.IMAGECROP)
            return
        }
        // popBackStack(HOME, false) keeps the home screen and drops everything above it.
        viewModel.sendToDevice(
            device = device,
            onProgress = { currentProgress.value = it },
            onSent = { navController.popBackStack(NavRoutes.HOME, false) }
        )
    }
}
