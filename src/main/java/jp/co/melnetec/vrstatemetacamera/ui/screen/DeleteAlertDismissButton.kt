/*
 * Renders the cancel button of the delete confirmation dialog. Both fields are shared MutableState
 * objects, and pressing the button writes to each.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

/**
 * Alert dismiss handler for delete confirmation.
 *
 * Clears selection state and closes the dialog.
 */
internal class DeleteAlertDismissButton(
    private val selectedItem: MutableState<PhotoDevice?>,
    private val showDeleteAlert: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With no keys, the first lambda is kept for the composable's lifetime. It keeps writing
        // to the MutableState objects given on the first composition, even if later ones differ.
        val onClick = remember {
            {
                // Cleared together with the flag, so a cancelled delete leaves no device selected.
                selectedItem.value = null
                showDeleteAlert.value = false
            }
        }
        TextButton(onClick = onClick) {
            Text(stringResource(R.string.button_cancel))
        }
    }
}
