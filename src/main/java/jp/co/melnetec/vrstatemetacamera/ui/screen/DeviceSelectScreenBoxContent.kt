/*
 * Builds the device-selection screen body: a scrolling device list above a fixed 100dp "scan to
 * add" button, with an upload progress overlay drawn on top while an upload runs. The class is
 * built once with caller-owned states and controllers, then invoked like a composable with the
 * BoxWithConstraints scope. The list reads devicesState when its items are built. The button
 * either opens QR scanning or raises the camera-permission alert flag. The same progress state is
 * handed to every list item and read by the overlay.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.navigation.NavRoutes
import jp.co.melnetec.vrstatemetacamera.ui.extensions.asSp
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel

/**
 * Holds no state of its own; every changing value lives in the caller's State objects, so their
 * updates recompose invoke.
 */
@OptIn(ExperimentalPermissionsApi::class)
internal class DeviceSelectScreenBoxContent(
    private val devicesState: State<List<PhotoDevice>>,
    private val viewModel: SharedViewModel,
    private val navController: NavHostController,
    private val context: Context,
    private val cameraPermissionState: PermissionState,
    private val showCameraPermissionAlertState: MutableState<Boolean>,
    private val currentProgressState: MutableState<Float>,
    private val isUploadingState: State<Boolean>
) {
    /**
     * Declared as an operator so a holder instance can be called directly with the constraints
     * scope, like a composable lambda.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The list is capped at this height minus 100dp, so the button stays on screen; with a
        // 700dp maximum the list gets at most 600dp.
        val maxHeight = scope.maxHeight

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The remembered lambda reads devicesState.value when it runs rather than capturing a
            // list, so a changed device list still appears without the lambda being rebuilt.
            val lazyContent = remember(devicesState, viewModel, navController, context) {
                { lazyListScope: LazyListScope ->
                    val list = devicesState.value
                    // Emits one item per device; each DeviceSelectItemContent is built with the
                    // whole list and then called with the item scope and its index.
                    lazyListScope.items(list.size) { index ->
                        DeviceSelectItemContent(
                            items = list,
                            viewModel = viewModel,
                            navController = navController,
                            context = context,
                            currentProgress = currentProgressState
                        )(this, index)
                    }
                }
            }

            // Leave room below the list for the 100dp scan button
            LazyColumn(
                modifier = Modifier.heightIn(max = maxHeight - 100.dp),
                content = lazyContent
            )

            // Remembered so clickable receives the same handler across recompositions unless one
            // of the keyed objects changes.
            val onClick: () -> Unit = remember(cameraPermissionState, viewModel, navController, showCameraPermissionAlertState) {
                {
                    // Permission is checked at click time, not at composition. When it is granted,
                    // the target device is cleared before the QR scan route is pushed. Otherwise
                    // only the alert flag is set and no navigation happens.
                    if (cameraPermissionState.status.isGranted) {
                        viewModel.clearTargetDevice()
                        navController.navigate(NavRoutes.QRSCAN)
                    } else {
                        showCameraPermissionAlertState.value = true
                    }
                }
            }
            // Modifier order matters here: the white background fills the full 100dp, while the
            // 16dp padding comes before the border and clickable, so the outline and tap area are
            // the inner 68dp-high region.
            Box(
                modifier = Modifier
                    .background(Color.White)
                    .fillMaxWidth()
                    .height(100.dp)
                    .padding(16.dp)
                    .border(
                        width = 0.5.dp,
                        color = MaterialTheme.colorScheme.primary,
                        shape = RoundedCornerShape(8.dp)
                    )
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.QrCodeScanner,
                        contentDescription = "scan add",
                        modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    Text(
                        stringResource(id = R.string.scan_add),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 20.dp.asSp()
                    )
                }
            }

        }

        // Placed after the Column in the same box, so it draws over both the list and the button
        // for as long as an upload is flagged, showing the current progress value.
        if(isUploadingState.value) {
            UploadingView(
                currentProgressState.value
            )
        }
    }
}
