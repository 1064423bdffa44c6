package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

/**
 * Row content for one device in the LazyColumn: a list item followed by a divider.
 */
class DeviceItemContent(
    private val items: List<PhotoDevice>,
    private val expandedItemId: MutableState<String?>,
    private val selectedItem: MutableState<PhotoDevice?>,
    private val isCreate: MutableState<Boolean>,
    private val isEdit: MutableState<Boolean>,
    private val showDeleteAlert: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index comes from LazyColumn and must be within items; the list must not shrink between
        // sizing and this call.
        val item = items[index]
        ListItem(
            // The content classes are called inside lambdas: handed on as they are, Compose can't
            // invoke them as content.
            headlineContent = { DeviceNameText(item)() },
            overlineContent = { DeviceIdText(item)() },
            supportingContent = { DeviceOrientationText(item)() },
            leadingContent = { DeviceIconContent(item)() },
            // The row's menu: edit opens the dialog for this device, remove asks before deleting.
            trailingContent = { DeviceActionsMenu(item, expandedItemId, selectedItem, isCreate, isEdit, showDeleteAlert)() },
            colors = ListItemDefaults.colors(
                containerColor = Color.White,
            ),
            modifier = Modifier.fillMaxWidth().padding(0.dp),
        )
        // The 40dp start inset offsets the divider from the row's leading edge.
        HorizontalDivider(modifier = Modifier.padding(start = 40.dp))
    }
}
