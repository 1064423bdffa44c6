/*
 * Renders one row of a lazy device list: a full-width white list item showing a device's name, ID,
 * orientation and icon, followed by an inset divider. The class is itself a composable function
 * type taking the lazy item scope and an index, so an instance can be handed to the list as item
 * content. The index picks the device from the list given at construction. Tapping the row calls a
 * DeviceSelectClick built from the view model, that device, the navigation controller, the
 * progress state and the context.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel

/**
 * items must hold at least as many entries as the lazy list has rows; currentProgress is only
 * passed on to the click handler.
 */
class DeviceSelectItemContent(
    private val items: List<PhotoDevice>,
    private val viewModel: SharedViewModel,
    private val navController: NavHostController,
    private val context: Context,
    private val currentProgress: MutableState<Float>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The content classes are called inside lambdas: handed on as they are, Compose can't
        // invoke them as content.
        // index comes from the lazy list and must lie within items; an out-of-range index throws.
        val device = items[index]
        // The click handler is remembered, keyed on view model, device, navigation controller and
        // context, so it is rebuilt only when one of them changes; currentProgress is not a key.
        ListItem(modifier = Modifier.fillMaxWidth().padding(0.dp)
        .then(other = Modifier.clickable(onClick = remember(viewModel, device, navController, context) { DeviceSelectClick(viewModel, device, navController, currentProgress, context) })),
            headlineContent = { DeviceNameText(device)() },
            overlineContent = { DeviceIdText(device)() },
            supportingContent = { DeviceOrientationText(device)() },
            leadingContent = { DeviceIconContent(device)() },
            trailingContent = null,
            colors = ListItemDefaults.colors(containerColor = Color.White))

        // A divider follows every row, including the last, and starts 40 dp in from the start
        // edge.
        HorizontalDivider(modifier = Modifier.padding(start = 40.dp))
    }

}
