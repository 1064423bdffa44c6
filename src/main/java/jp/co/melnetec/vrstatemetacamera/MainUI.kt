package jp.co.melnetec.vrstatemetacamera

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import jp.co.melnetec.vrstatemetacamera.navigation.AppNavHost
import jp.co.melnetec.vrstatemetacamera.ui.screen.ToastCollector
import jp.co.melnetec.vrstatemetacamera.viewmodel.rememberSharedViewModel

/**
 * The app's root: the theme around the navigation host, and the toasts of the shared model, shown
 * for as long as the activity lives so that a message sent while leaving a screen still shows.
 */
@Composable
fun MainUI() {
    val context = LocalContext.current
    val viewModel = rememberSharedViewModel()
    // Keyed on Unit, so recomposition never restarts the collection; it is cancelled only when
    // MainUI leaves the composition.
    LaunchedEffect(Unit) {
        viewModel.toastMessage.collect(ToastCollector(context))
    }
    MaterialTheme {
        AppNavHost()
    }
}
