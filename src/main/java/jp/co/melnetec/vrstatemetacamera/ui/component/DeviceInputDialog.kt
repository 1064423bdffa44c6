/*
 * Keeps the form's values in local remembered state and hands them out only through onSave. Errors
 * stay hidden until the first Save tap sets checked. From then on each edit recomputes them, and
 * Save repeats the same checks on the current values before calling onSave. The dialog does not
 * close itself on a valid save, so the caller must stop showing it.
 */
package jp.co.melnetec.vrstatemetacamera.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel

/**
 * The form of one photo frame: its name, its id (typed or scanned, only when it is created) and
 * its orientation. An empty name or id, or the id of a frame already kept, is refused in place;
 * onSave gets the device with the entered values and its own guid.
 */
@Composable
fun DeviceInputDialog(
    photoDevice: PhotoDevice,
    isCreate: Boolean,
    onDismiss: () -> Unit,
    onSave: (PhotoDevice) -> Unit,
    viewModel: SharedViewModel,
) {
    // Taken from the device once: the callers build a new device on each recomposition.
    var name by remember { mutableStateOf(photoDevice.name) }
    // Kept as typed; spaces are trimmed only for the duplicate check and in the saved copy.
    var id by remember { mutableStateOf(photoDevice.id) }
    var isPortrait by remember { mutableStateOf(photoDevice.isPortrait) }
    // False until Save is first tapped, so a fresh empty form opens without red errors.
    var checked by remember { mutableStateOf(false) }
    val nameError = checked && name.isBlank()
    // The id counts only when creating: in edit mode its field is locked, so it is neither
    // required nor compared with kept frames.
    val idError = checked && isCreate && (id.isBlank() || viewModel.hasPhotoDevice(id.trim()))

    // Back and taps outside call onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.my_frame)) },
        text = {
            Column {
                Text(stringResource(R.string.device_name), style = MaterialTheme.typography.labelMedium)
                InputTextField(value = name, onValueChange = { name = it }, hasError = nameError)
                if (nameError) {
                    Text(stringResource(R.string.device_name_required), color = MaterialTheme.colorScheme.error)
                }
                Text(stringResource(R.string.device_id), style = MaterialTheme.typography.labelMedium)
                // Disabled in edit mode, so an existing frame's id stays as it was.
                InputTextField(value = id, onValueChange = { id = it }, hasError = idError, enabled = isCreate)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Two options, true for portrait and false for landscape, each a whole
                    // selectable row.
                    listOf(true to R.string.portrait, false to R.string.landscape).forEach { (portrait, label) ->
                        Row(
                            modifier = Modifier.selectable(selected = isPortrait == portrait, onClick = { isPortrait = portrait }),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null so only the row's selectable handles the tap, giving
                            // the button and its label one touch target.
                            RadioButton(selected = isPortrait == portrait, onClick = null)
                            Text(stringResource(label))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                checked = true
                val invalid = name.isBlank() || (isCreate && (id.isBlank() || viewModel.hasPhotoDevice(id.trim())))
                if (!invalid) {
                    // copy keeps every other field of the device, such as its guid, and stores the
                    // trimmed values.
                    onSave(photoDevice.copy(id = id.trim(), name = name.trim(), isPortrait = isPortrait))
                }
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}
