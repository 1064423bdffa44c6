/*
 * Shows the registered photo devices and lets the user add, edit and delete them, or scan a QR
 * code to start adding or editing one. Flags held in remembered state (isEdit, isCreate,
 * selectedItem, showDeleteAlert) decide which dialog is visible, and the add button, the list
 * rows, the delete buttons and scanned results all change the same states. Scanned codes arrive
 * through the shared view model's barcodeString: the screen copies a code into barcode and clears
 * it in the view model. It then opens the input dialog in edit mode for a known id, or in create
 * mode otherwise. Both create and edit save through addPhotoDevice.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionStatus
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.data.model.PhotoDevice
import jp.co.melnetec.vrstatemetacamera.navigation.LocalNavController
import jp.co.melnetec.vrstatemetacamera.navigation.NavRoutes
import jp.co.melnetec.vrstatemetacamera.ui.component.AppScaffold
import jp.co.melnetec.vrstatemetacamera.ui.component.DeviceInputDialog
import jp.co.melnetec.vrstatemetacamera.viewmodel.rememberSharedViewModel

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun DeviceManageScreen() {
    val context = LocalContext.current;
    val navController =  LocalNavController.current;
    val sharedViewModel = rememberSharedViewModel()
    val scope = rememberCoroutineScope()
    val devices by sharedViewModel.photoDevices.collectAsState()
    // isEdit shows the input dialog and isCreate chooses create or edit mode; they are kept as
    // State objects so the row content can set them.
    val isEditState = remember { mutableStateOf(false) }
    var isEdit by isEditState
    val isCreateState = remember { mutableStateOf(false) }
    var isCreate by isCreateState
    val selectedItemState = remember { mutableStateOf<PhotoDevice?>(null) }
    var selectedItem by selectedItemState
    val showDeleteAlertState = remember { mutableStateOf(false) }
    var showDeleteAlert by showDeleteAlertState
    // The state is kept as an object because it is handed to every row's content rather than read
    // here.
    val expandedItemIdState = remember { mutableStateOf<String?>(null) }
    // barcode becomes the id of a device built for the create dialog; dismiss and save both reset
    // it to "".
    var barcode by remember { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }
    // Unlike the other flags, this one uses rememberSaveable, so the settings dialog survives a
    // configuration change.
    var showCameraPermissionAlert by rememberSaveable { mutableStateOf(false) }

    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)

    // Handle barcode scanning result
    LaunchedEffect(Unit) {
        // Handle barcode result from other screens (e.g., QRCodeScreen)
        if (sharedViewModel.barcodeString.value.length > 0) {
            // A pending code is copied and cleared at first composition, and the create dialog
            // opens without checking whether that id is already registered.
            barcode = sharedViewModel.barcodeString.value
            sharedViewModel.clearBarcode()
            isCreate = true
            isEdit = true
        }
    }
    // Handle barcode results in real-time
    LaunchedEffect(Unit) {
        sharedViewModel.barcodeString.collect { scannedBarcode ->
            // The empty value held when nothing was scanned opens no dialog.
            if (scannedBarcode.isEmpty()) return@collect
            // A known id opens that device for editing; an unknown one opens the create dialog,
            // which builds a new device from barcode.
            val existingDevice = sharedViewModel.getPhotoDeviceById(scannedBarcode)
            barcode = scannedBarcode
            // barcode is set before the view model value is cleared, because the create dialog
            // reads barcode and not the view model.
            sharedViewModel.clearBarcode()

            if (existingDevice != null) {
                // Open edit dialog for existing device
                selectedItem = existingDevice
                isCreate = false
                isEdit = true
            } else {
                // Open create dialog for new device
                isCreate = true
                isEdit = true
            }
        }
    }
    AppScaffold(
        title = stringResource(id = R.string.my_frame),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        actions = {
            // Scan a QR code, asking for the camera permission first
            IconButton(onClick = {
                when {
                    // Granted opens the scanner; denied with a rationale shows the settings
                    // dialog; otherwise the system request runs, and nothing here navigates after
                    // it returns.
                    cameraPermissionState.status == PermissionStatus.Granted -> {
                        // Permission already granted, open camera
                        sharedViewModel.triggerQRCodeScan()
                        // triggerQRCodeScan is called before navigating, so the view model is told
                        // of the scan before the scanner screen opens.
                        navController.navigate(NavRoutes.QRSCAN)
                    }

                    cameraPermissionState.status.shouldShowRationale -> {
                        showCameraPermissionAlert = true
                    }

                    else -> {
                        cameraPermissionState.launchPermissionRequest()
                    }
                }
            }) {
                Icon(
                    imageVector = Icons.Default.QrCodeScanner,
                    contentDescription = "QRCode"
                )
            }
            IconButton(onClick = {
                selectedItem = null
                isCreate = true
                isEdit = true
            }) {
                Icon(Icons.Default.Add, contentDescription = "Add")
            }
        },
    ) { innerPadding ->
        Box(modifier = Modifier
            .background(Color.White)
            .fillMaxSize()) {
            LazyColumn(
                modifier = Modifier
                    .padding(innerPadding)
            ) {
                items(
                    count = devices.size,
                    key = DeviceItemKey({ it.guid }, devices),
                    contentType = DeviceItemContentType(NullContentType, devices)
                ) { index ->
                    // The row's menu edits (selectedItem, isCreate, isEdit) and deletes
                    // (selectedItem, showDeleteAlert) through these states.
                    DeviceItemContent(
                        devices,
                        expandedItemIdState,
                        selectedItemState,
                        isCreateState,
                        isEditState,
                        showDeleteAlertState
                    )(this, index)
                }
            }
        }
        // While isEdit is true and nothing is selected, a new device is built and stored in
        // selectedItem. Example: scanning an unregistered "ABC" gives PhotoDevice(id = "ABC", name
        // from generateUniqueDeviceName). The state write causes one more composition, in which
        // selectedItem is set.
        if (isEdit) {
            if (selectedItem == null) {
                selectedItem = PhotoDevice(
                    id = barcode,
                    name = sharedViewModel.generateUniqueDeviceName(stringResource(R.string.my_frame))
                )
            }
            // The let skips the dialog in the unlikely case that selectedItem is still null.
            selectedItem?.let { item ->
                DeviceInputDialog(
                    photoDevice = item,
                    isCreate = isCreate,
                    onDismiss = {
                        selectedItem = null
                        isEdit = false
                        barcode = ""
                    },
                    onSave = { device ->
                        if (isCreate) {
                            // Add the new device unless its id is already registered
                            if (sharedViewModel.hasPhotoDevice(device.id)) {
                                // A duplicate id on create returns early, so the dialog stays open
                                // and no state is reset.
                                return@DeviceInputDialog
                            }
                            sharedViewModel.addPhotoDevice(device)
                        } else {
                            // Update the edited device's name and orientation
                            sharedViewModel.addPhotoDevice(item.copy(
                                name = device.name,
                                isPortrait = device.isPortrait
                            ))
                        }
                        barcode = ""
                        selectedItem = null
                        isEdit = false
                    },
                    viewModel = sharedViewModel
                )
            }
        }

        // 削除確認アラート
        if (showDeleteAlert) {
            // The confirm and dismiss buttons both get selectedItemState and showDeleteAlertState
            // and close the alert through them.
            AlertDialog(
                onDismissRequest = { showDeleteAlert = false },
                // The confirm button takes the device before it clears selectedItem.
                confirmButton = { RemoveDeviceButton(scope, sharedViewModel, selectedItemState, showDeleteAlertState)() },
                dismissButton = { DeleteAlertDismissButton(selectedItemState, showDeleteAlertState)() },
                title =  { Text(stringResource(id = R.string.delete)) }
            )
        }
        // Camera Permission Handling
        if (showCameraPermissionAlert) {
            // This dialog opens only on the rationale branch, and tapping outside does not close
            // it.
            AlertDialog(
                onDismissRequest = { /* Don't dismiss on outside click */ },
                confirmButton = {
                    TextButton(onClick = {
                        showCameraPermissionAlert = false
                        // Open app settings
                        val intent =
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                // The "package" URI with this app's package name makes the
                                // settings screen open on this app's details.
                                data =
                                    Uri.fromParts("package", context.packageName, null)
                            }
                        context.startActivity(intent)
                    }) {
                        Text(stringResource(id = R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showCameraPermissionAlert = false
                    }) {
                        Text(stringResource(id = R.string.btn_cancel))
                    }
                },
                title = { Text(text = stringResource(id = R.string.permission_required)) },
                text = { Text(text = stringResource(id = R.string.camera_permission_required_qr)) }
            )
        }
    }
}
