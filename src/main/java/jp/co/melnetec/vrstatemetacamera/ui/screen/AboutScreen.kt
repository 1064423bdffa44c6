/*
 * Shows a centred column on a white body under the About header, with the app name, the version
 * text and the update button. The version comes from the shared model, read with the current
 * context at each composition.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.ui.component.AppScaffold
import jp.co.melnetec.vrstatemetacamera.viewmodel.rememberSharedViewModel

/** The app's name and version, and the user's own update check, which answers with a toast. */
@Composable
fun AboutScreen() {
    val context = LocalContext.current
    val viewModel = rememberSharedViewModel()

    // The scaffold's padding keeps the column below the header bar.
    AppScaffold(title = stringResource(R.string.about)) { padding ->
        Column(
            modifier = Modifier
                .background(Color.White)
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
            // The version string resource takes the model's version text as its format argument.
            Text(stringResource(R.string.version, viewModel.getAppVersion(context)))
            // Nothing here waits for the result; it arrives through the shared model's toast flow.
            Button(onClick = { viewModel.checkUpdateVersion(true) }) {
                Text(stringResource(R.string.check_update))
            }
        }
    }
}
