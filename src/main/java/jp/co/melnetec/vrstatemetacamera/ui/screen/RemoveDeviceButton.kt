/*
 * Confirms a pending device removal. On click, it launches viewModel.removePhotoDevice on the
 * given scope for the device in selectedItem, then clears the selection and hides the delete
 * alert.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveDeviceButton(
    private val coroutineScope: CoroutineScope,
    private val viewModel: SharedViewModel,
    private val selectedItem: MutableState<PhotoDevice?>,
    private val showDeleteAlert: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        TextButton(onClick = remember(
            coroutineScope,
            viewModel,
        ) {
            // The device is captured before selectedItem is cleared, so the launched call still
            // gets it. With no selection, nothing is removed, but the alert still closes.
            val onDeleteConfirmed: () -> Unit = {
                selectedItem.value?.let { device ->
                    coroutineScope.launch {
                        viewModel.removePhotoDevice(device)
                    }
                }
                selectedItem.value = null
                showDeleteAlert.value = false
            }
            onDeleteConfirmed
        }) { Text("remove") }
    }
}
