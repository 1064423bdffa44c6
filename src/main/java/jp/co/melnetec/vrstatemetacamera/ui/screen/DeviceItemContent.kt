package jp.co.melnetec.vrstatemetacamera.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import jp.co.melnetec.vrstatemetacamera.data.model.DeviceData
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice

/**
 * Row content for one device in the LazyColumn: a list item followed by a divider.
 */
class DeviceItemContent(
    private val items: List<PhotoDevice>,
    private val expandedItemId: MutableState<String?>,
    private val selectedItem: MutableState<PhotoDevice?>,
    private val isCreate: MutableState<Boolean>,
    private val editDevice: MutableState<DeviceData?>,
    private val showDeleteAlert: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index comes from LazyColumn and must be within items; the list must not shrink between
        // sizing and this call.
        val item = items[index]
        ListItem(
            headlineContent = {
                Text(
                    text = item.deviceData.modelName,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            },
            overlineContent = {
                Text(item.ipAddress, fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
            },
            supportingContent = {
                Text(
                    item.supportedActionsForDisplay,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            leadingContent = {
                if (item.icon != null) {
                    // Coil loads item.icon asynchronously; the clip comes before size so the
                    // rounded corners apply to the final 32dp box.
                    Image(
                        painter = rememberAsyncImagePainter(model = item.icon),
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).size(32.dp),
                        contentDescription = item.deviceData.modelName,
                    )
                } else {
                    // Fallback icon when there is no icon, kept at the same 32dp so rows line up.
                    Image(
                        imageVector = Icons.Default.PhotoCamera,
                        contentDescription = item.deviceData.modelName,
                        modifier = Modifier.size(32.dp),
                    )
                }
            },
            trailingContent = {
                Row {
                    // Edit button for manual devices
                    if (item.deviceData.isManual) {
                        // Editing is offered only for manually added devices; clearing isCreate
                        // marks the dialog as an edit of editDevice, not a new entry.
                        IconButton(
                            onClick = {
                                editDevice.value = item.deviceData
                                isCreate.value = false
                            },
                            modifier = Modifier.size(40.dp),
                        ) {
                            Icon(
                                Icons.Default.Edit,
                                contentDescription = "Edit",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(12.dp),
                            )
                        }
                    }
                    // Expand/collapse indicator if device has a command
                    if (item.deviceData.command != null) {
                        // The arrow points up only when expandedItemId equals this device's uid;
                        // any other value, including null, shows it collapsed.
                        Icon(
                            imageVector = if (expandedItemId.value == item.deviceData.uid) {
                                Icons.Default.ArrowDropUp
                            } else {
                                Icons.Default.ArrowDropDown
                            },
                            contentDescription = "expanded information",
                            modifier = Modifier.size(40.dp),
                        )
                    }
                }
            },
            colors = ListItemDefaults.colors(
                containerColor = Color.White,
            ),
            modifier = Modifier.fillMaxWidth().padding(0.dp),
        )
        // The 40dp start inset offsets the divider from the row's leading edge.
        HorizontalDivider(modifier = Modifier.padding(start = 40.dp))
    }
}
