/*
 * Provides the 次へ text button, which closes the limit-exceeded dialog and then hands control to
 * gotoNext.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.content.Context
import android.net.Uri

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel

class CameraScreenLimitButton(
    private val viewModel: SharedViewModel,
    private val navController: NavHostController,
    private val context: Context,
    private val showLimitExceededDialog: MutableState<Boolean>,
    private val maxSelectable: Int,
    private val selectedUris: MutableState<List<Uri>>,
) {
    @Composable
    operator fun invoke() {
        // The handler is remembered per view model, nav controller and context. Passing the
        // selectedUris holder itself, not its value, lets gotoNext read the selection as it is at
        // click time.
        val onClick: () -> Unit = remember(viewModel, navController, context) {
            {
                // The dialog is hidden first, so it is already dismissed before gotoNext runs.
                showLimitExceededDialog.value = false
                gotoNext(
                    viewModel,
                    maxSelectable,
                    navController,
                    context,
                    selectedUris
                )
            }
        }
        TextButton(
            onClick = onClick,
            content = { Text(text = "次へ") }
        )
    }
}
