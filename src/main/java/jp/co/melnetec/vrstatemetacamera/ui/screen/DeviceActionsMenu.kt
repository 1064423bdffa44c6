/*
 * Renders a per-device overflow button whose dropdown offers edit and remove, with every outcome
 * written into MutableState objects the caller owns. Opening writes this device's id into the
 * shared expandedItemId, so among menus sharing that state only the one with the matching id shows
 * its dropdown. Each item closes the menu, stores the device in selectedItem, then raises isEdit
 * or showDeleteAlert for other UI to act on.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

internal class DeviceActionsMenu(
    private val device: PhotoDevice,
    private val expandedItemId: MutableState<String?>,
    private val selectedItem: MutableState<PhotoDevice?>,
    private val isCreate: MutableState<Boolean>,
    private val isEdit: MutableState<Boolean>,
    private val showDeleteAlert: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The click lambda is remembered per device, so a new one is built only when the device
        // changes.
        IconButton(
            onClick = remember(
                device,
            ) {
                { expandedItemId.value = device.id }
            },
        ) {
            Icon(Icons.Default.MoreVert, contentDescription = "menu")
        }

        // This is recomputed on every recomposition, so if two devices share an id, both their
        // menus open together.
        val isExpanded = (expandedItemId.value == device.id)
        // Dismissing sets the id to null instead of a per-menu flag, which closes whichever menu
        // was open.
        DropdownMenu(expanded = isExpanded, onDismissRequest = remember { { expandedItemId.value = null } }) {
            DropdownMenuItem(
                text = { Text("edit") },
                onClick = remember(
                    device,
                ) {
                    // The menu closes; selectedItem is set before isEdit so the editor opens
                    // with this device, and isCreate is cleared so it edits rather than creates.
                    { expandedItemId.value = null; selectedItem.value = device; isCreate.value = false; isEdit.value = true }
                },
                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = "編集") },
            )

            // Remove only records the device and raises the alert flag; the deletion itself runs
            // from the confirm button, which reads this same selectedItem.
            DropdownMenuItem(
                text = { Text("remove", color = Color.Red) },
                onClick = remember(device) { { expandedItemId.value = null; selectedItem.value = device; showDeleteAlert.value = true } },
                leadingIcon = { Icon(Icons.Default.Delete, contentDescription = "削除", tint = Color.Red) },
            )
        }
    }
}
