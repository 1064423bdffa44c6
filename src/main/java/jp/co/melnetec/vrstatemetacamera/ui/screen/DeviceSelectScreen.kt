/*
 * Shows the screen for picking a photo device, with a header action that goes to device
 * management. Device list, upload flag, barcode string and toast messages come from a shared view
 * model. A barcode, whether present on entry or arriving later, opens a create dialog with the
 * barcode as the device id and a generated unique name. The body is delegated to
 * DeviceSelectScreenBoxContent, which receives the state holders. That includes the camera
 * permission alert flag, so the child and this screen's settings dialog share one visibility
 * state.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberPermissionState
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.navigation.LocalNavController
import jp.co.melnetec.vrstatemetacamera.navigation.NavRoutes
import jp.co.melnetec.vrstatemetacamera.ui.component.AppScaffold
import jp.co.melnetec.vrstatemetacamera.ui.component.DeviceInputDialog
import jp.co.melnetec.vrstatemetacamera.viewmodel.rememberSharedViewModel
import kotlinx.coroutines.flow.filter

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun DeviceSelectScreen() {
    val context = LocalContext.current
    val navController   = LocalNavController.current
    val viewModel       = rememberSharedViewModel()
    val devicesState    = viewModel.photoDevices.collectAsState()
    // Starts at 0f; nothing in this function writes it, it is only handed to the box content.
    val progressState   = remember { mutableStateOf(0f) }
    val isUploadingState = viewModel.isUploading.collectAsState()
    // Holds the id used by the create dialog; it is reset to an empty string when the dialog is
    // dismissed or a save succeeds.
    var barcode         by remember { mutableStateOf("") }
    var isCreate        by remember { mutableStateOf(false) }
    // rememberSaveable keeps the flag across configuration changes. The state object itself is
    // passed down so the child can set it, while the delegated var below lets this function read
    // and clear it.
    val showCameraPermissionAlertState = rememberSaveable  { mutableStateOf(false) }
    var showCameraPermissionAlert by showCameraPermissionAlertState

    // カメラ権限処理
    val cameraPermissionState = rememberPermissionState(
        Manifest.permission.CAMERA
    )

    // Handles a barcode that is already held when the screen first composes, such as one scanned
    // before navigating here.
    LaunchedEffect(Unit) {
        if (viewModel.barcodeString.value.isNotEmpty()) {
            barcode = viewModel.barcodeString.value
            // Clearing the shared value consumes it, so the same barcode is handled once.
            viewModel.clearBarcode()
            isCreate = true
        }
    }

    // Barcodes arriving while the screen is shown open the create dialog directly; each new value
    // replaces any address already in the dialog. The empty value held when nothing was scanned
    // opens nothing.
    LaunchedEffect(Unit) {
        viewModel.barcodeString.filter { it.isNotEmpty() }.collect {
            // バーコードのstringをdeviceAddressとして保存する
            barcode = it
            isCreate = true
            viewModel.clearBarcode()
        }
    }

    LaunchedEffect(Unit) {
        // Each emitted message is shown as a short toast for as long as this effect stays in
        // composition.
        viewModel.toastMessage.collect {
            Toast.makeText(context, it, Toast.LENGTH_SHORT)
                 .show()
        }
    }

    AppScaffold(
        title = stringResource(R.string.select_frame),
        actions = {
            Text(
                stringResource(R.string.manage),
                modifier = Modifier
                    .padding(end = 10.dp)
                    .clickable { navController.navigate(NavRoutes.DEVICEMANAGE) },
                color = MaterialTheme.colorScheme.primary,
            )
        }
    ) { innerPadding ->
        BoxWithConstraints(modifier = Modifier.padding(innerPadding)) {
            // The call returns a function of the box scope, which is invoked at once with this so
            // the content can use the box constraints.
            DeviceSelectScreenBoxContent(
                devicesState        = devicesState,
                viewModel           = viewModel,
                navController       = navController,
                context             = context,
                cameraPermissionState = cameraPermissionState,
                showCameraPermissionAlertState = showCameraPermissionAlertState,
                currentProgressState = progressState,
                isUploadingState    = isUploadingState
            )(this)
        }
    }

    // The dialog exists only while isCreate is true. Its name is recomputed on each composition
    // from the my_frame base string.
    if (isCreate) {
        DeviceInputDialog(
            viewModel = viewModel,
            photoDevice = PhotoDevice(
                id = barcode,
                name = viewModel.generateUniqueDeviceName(
                    base = stringResource(R.string.my_frame),
                )
            ),
            isCreate = isCreate,
            onDismiss = {
                isCreate = false
                barcode = ""
            },
            onSave = {
                if (!viewModel.hasPhotoDevice(it.id)) {
                    // Only a new id is added. If a device with the same id already exists, nothing
                    // happens, so the dialog stays open and the barcode is kept.
                    viewModel.addPhotoDevice(it)
                    barcode = ""
                    isCreate = false
                }
            }
        )
    }

    if (showCameraPermissionAlert){
        // onDismissRequest does nothing, so back or an outside tap cannot close the alert; only
        // its two buttons clear the flag. The confirm button opens this app's details page in
        // system settings, built from the package scheme and the package name.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        showCameraPermissionAlert = false
                        // アプリ設定画面を開く
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null)
                            )
                        )
                    }
                ) {
                    Text(stringResource(R.string.open_settings))
                }
            },
            dismissButton = {
                TextButton(onClick = { showCameraPermissionAlert = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.camera_permission_title)) },
            text = { Text(stringResource(R.string.camera_permission_message)) }
        )
    }
}
