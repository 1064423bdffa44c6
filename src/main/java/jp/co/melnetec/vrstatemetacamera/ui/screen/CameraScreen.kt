/*
 * Shows the camera screen: a header with flash, self-timer and a button that opens the customer
 * route, a preview area drawn by CameraScreenBoxContent, and a bottom bar for picking gallery
 * images, shooting and switching lens. A shot goes through PhotoUtils.takePhoto, is cropped to the
 * preview's aspect ratio and is stored in SharedViewModel before navigating to the image preview.
 * Picked images go through gotoNext to the device selection route. Flash mode, timer and countdown
 * live in the view model, while lens, preview size, tip text and picked Uris are local state
 * objects shared with the preview content and the dialogs. The flash, timer, shutter and lens
 * buttons first check the camera permission and otherwise show a dialog that opens the app's
 * settings page.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.OrientationEventListener
import android.view.Surface
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import jp.co.melnetec.vrstatemetacamera.data.model.getLabel
import jp.co.melnetec.vrstatemetacamera.navigation.LocalNavController
import jp.co.melnetec.vrstatemetacamera.navigation.NavRoutes
import jp.co.melnetec.vrstatemetacamera.ui.theme.AppConstants
import jp.co.melnetec.vrstatemetacamera.util.PhotoUtils
import jp.co.melnetec.vrstatemetacamera.viewmodel.SharedViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun CameraScreen(
    lifecycleOwner: LifecycleOwner,
    viewModel: SharedViewModel,
    modifier: Modifier = Modifier,
    onPreviewReady: () -> Unit
) {
    // Chooses the gallery launcher: API 33 and up use the system photo picker, older versions use
    // a content chooser filtered by MIME type.
    val isApi33 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    // Both inset values are read here and applied as top and bottom padding on the outer Column,
    // so the header and bottom bar stay clear of the system bars.
    val statusPadding = WindowInsets.statusBars.asPaddingValues()
    val navigationPadding = WindowInsets.navigationBars.asPaddingValues()

    val navController = LocalNavController.current
    val context = LocalContext.current

    // 状态管理
    val selectedFlashMode by viewModel.flashMode.collectAsState()
    val selectedPhotoTime by viewModel.photoTime.collectAsState()

    // Built once per composition lifetime with the flash mode the view model holds at that moment;
    // takePhoto writes the current mode again before each shot, so later toggles still reach the
    // capture.
    val imageCapture = remember {
        ImageCapture.Builder()
            .setFlashMode(viewModel.getImageCaptureFlashMode())
            .build()
    }
    // The orientation listener is created once inside DisposableEffect(Unit), so it reads the
    // capture through this updated state rather than capturing a value in its closure.
    val imageCaptureUpdated by rememberUpdatedState(imageCapture)
    // Kept as a MutableState object, not only a delegated var, because gotoNext receives the
    // object itself and reads the latest list when a dialog button is pressed.
    val imageUriState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var imageUri by imageUriState
    var showTooManyDialog by remember { mutableStateOf(false) }
    var showMultipleDialog by remember { mutableStateOf(false) }

    // 提示相关状态
    val tipMessageState = remember { mutableStateOf("") }
    var tipMessage by tipMessageState
    val tipColorState = remember { mutableStateOf(Color.White) }
    var tipColor by tipColorState
    // Holds the pending clear-out of the current tip, so a newer tip can cancel the older timer.
    var tipJob by remember { mutableStateOf<Job?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // The lens in use, switched by the bottom bar's right-hand button
    val lensFacingState = remember { mutableIntStateOf(CameraSelector.LENS_FACING_BACK) }
    var lensFacing by lensFacingState
    // 预览区域实际尺寸
    val previewSizeState = remember { mutableStateOf(DpSize.Zero) }
    var previewSize by previewSizeState
    // isLatest only sets the tint of the right-hand button. Navigation to "customer" happens
    // whether it is true or false.
    val isLatest by viewModel.isLatest.collectAsState()

    // 权限管理
    var showPermissionDialog by rememberSaveable { mutableStateOf(false) }
    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)

    // 监听闪光灯模式变化并更新ImageCapture
    LaunchedEffect(selectedFlashMode) {
        // Keyed on the collected flash mode, so it runs once on entry and again each time the view
        // model emits a different mode.
        viewModel.syncFlashMode()
    }

    LaunchedEffect(Unit) {
        // 使用AccompanistPermission检查权限
        if (cameraPermissionState.status.isGranted) {
            // Only runs when the permission is already granted on first composition;
            // onPreviewReady is then called after one second. The key is Unit, so a grant given
            // later does not rerun it.
            delay(1000)
            onPreviewReady()
        }
    }

    // 设备方向感应器，方向变化时更新ImageCapture的targetRotation
    DisposableEffect(Unit) {
        // Device orientation in degrees is turned into a Surface rotation for the capture, so
        // saved images follow how the phone is held while the UI itself does not rotate.
        val orientationEventListener = object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat; returning keeps the
                // last rotation instead of resetting it.
                if (orientation == ORIENTATION_UNKNOWN) return
                // Each band is centered on a right angle: 90 (e.g. 100) gives ROTATION_270, 180
                // gives ROTATION_180, 270 gives ROTATION_90, and 315 to 359 or 0 to 44 give
                // ROTATION_0. Device degrees and display rotation run in opposite directions,
                // hence 90 maps to 270.
                val rotation = when (orientation) {
                    in 45..134 -> Surface.ROTATION_270
                    in 135..224 -> Surface.ROTATION_180
                    in 225..314 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                imageCaptureUpdated.targetRotation = rotation
            }
        }
        orientationEventListener.enable()
        // Disabling stops sensor callbacks once the screen leaves composition, and cancelling the
        // countdown keeps a running timer from firing takePhoto after the screen is gone.
        onDispose {
            // 停止监听
            orientationEventListener.disable()
            viewModel.cancelCountdown()
        }
    }

    // 进入页面时重置倒计时状态
    LaunchedEffect(Unit) {
        // Clears any countdown left from before, so the shutter starts idle and its tint starts
        // black.
        viewModel.cancelCountdown()
    }

    // 图库一次最多可选的图片数
    val maxImages = 5

    // Local shorthand that binds this screen's view model, limit, navigation, context and Uri
    // state for the launchers and dialogs.
    fun gotoNext() = gotoNext(viewModel, maxImages, navController, context, imageUriState)

    // Sets text and color, then restarts the 2000 ms timer. Example: a tip at 0 s and another at
    // 1.5 s cancel the first job, so the second stays until 3.5 s. Only the text is cleared; the
    // color stays as last set.
    fun showTipMessage(message: String, color: Color) {
        tipMessage = message
        tipColor = color
        tipJob?.cancel()
        tipJob = coroutineScope.launch {
            delay(2000)
            tipMessage = ""
        }
    }

    // Fed either directly by the shutter or by the countdown callback, so the flash mode is
    // written at the moment of capture, not when the timer started.
    fun takePhoto() {
        // 拍摄前确保 ImageCapture 的 flashMode 与 UI 状态一致
        imageCapture.flashMode = viewModel.getImageCaptureFlashMode()
        // 调用封装后的takePhoto方法
        PhotoUtils.takePhoto(imageCapture, context) { bitmap ->
            var w: Float
            var h: Float
            // In portrait rotations the preview's width and height are used as they are; in 90 or
            // 270 the image is sideways, so the two are swapped. The rotation read is the one held
            // when the callback runs.
            if(imageCapture.targetRotation == Surface.ROTATION_0 || imageCapture.targetRotation == Surface.ROTATION_180) {
                w = previewSize.width.value
                h = previewSize.height.value
            }else {
                w = previewSize.height.value
                h = previewSize.width.value
            }
            // Example: a preview of 360 by 480 dp gives 0.75 in ROTATION_0, and 480 over 360,
            // about 1.33, in ROTATION_90.
            val aspectRatio = w / h // 预览比例的宽高比
            // 裁剪bitmap为预览比例
            val croppedBitmap = PhotoUtils.cropBitmapByFillCenter(bitmap, aspectRatio)
            // 更新bitmap供后续页面使用
            viewModel.updateBitmap(croppedBitmap)
            // Navigates only after the cropped bitmap is stored, so the preview route finds it in
            // the view model.
            navController.navigate(NavRoutes.IMAGEPREVIEW)
        }
    }

    // 多图（多选）——超过上限弹窗提示
    val pickImagesLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxImages)
    ) { uris ->
        if(uris.size > maxImages) {
            // 选中超过上限
            imageUri = uris.take(maxImages)
            // The over-limit branch keeps the first maxImages Uris, e.g. 7 picked becomes 5, and
            // waits for the dialog before moving on.
            showTooManyDialog = true
        } else {
            // An empty result, as when the picker is closed without choosing, changes nothing and
            // leaves the previous list in place.
            if (uris.isNotEmpty()) {
                imageUri = uris
                // 多选则弹窗提示
                if (imageUri.size > 1) {
                    showMultipleDialog = true
                } else { //单张直接跳转
                    // A single image skips the dialog and is decoded and forwarded at once.
                    gotoNext()
                }
            }
        }
    }
    // Same handling as the photo picker; this chooser takes no count, so the over-limit branch is
    // where more than maxImages is caught.
    val getContentsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if(uris.size > maxImages) {
            // 选中超过上限
            imageUri = uris.take(maxImages)
            showTooManyDialog = true
        } else {
            if (uris.isNotEmpty()) {
                imageUri = uris
                // 多选则弹窗提示
                if (imageUri.size > 1) {
                    showMultipleDialog = true
                } else { //单张直接跳转
                    gotoNext()
                }
            }
        }
    }

    // The bottom Row takes weight 1f, so it gets whatever height is left after the fixed header
    // and the preview box.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            // 为状态栏和导航栏留出空间
            .padding(top = statusPadding.calculateTopPadding(), bottom = navigationPadding.calculateBottomPadding())
    ) {
        // 顶部工具栏
        Column(modifier = Modifier.fillMaxWidth().height(AppConstants.headerHeight)) {
            // 顶部控制栏 - 两端对齐布局
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // 左侧：闪光灯切换
                IconButton(
                    onClick = {
                        if (cameraPermissionState.status.isGranted) {
                            // The view model picks the next mode and returns it, so the tip shows
                            // the new mode's label and tint rather than the collected one, which
                            // may not have updated yet.
                            val newFlashMode = viewModel.toggleFlashMode()
                            // 显示提示
                            val msg = newFlashMode.getLabel(context)
                            // Without permission nothing toggles; the settings dialog is shown
                            // instead.
                            showTipMessage(msg, newFlashMode.tint)
                        } else {
                            showPermissionDialog = true
                        }
                    }
                ) {
                    Icon(
                        imageVector = Icons.Filled.FlashOn,
                        contentDescription = "照片",
                        tint = selectedFlashMode.tint,
                        modifier = Modifier.size(30.dp)
                    )
                }

                // 中间：延时拍摄切换
                Button(
                    onClick = {
                        if (cameraPermissionState.status.isGranted) {
                            // Works like the flash button: the returned time supplies the tip,
                            // while the button content below shows the collected value.
                            val newPhotoTime = viewModel.togglePhotoTime()
                            // 显示提示
                            val msg = newPhotoTime.getLabel(context)
                            showTipMessage(msg, newPhotoTime.tint)
                        } else {
                            showPermissionDialog = true
                        }
                    },
                    modifier = Modifier.padding(start = 60.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Black,
                        contentColor = Color.White
                    )
                ) {
                    Icon(
                        imageVector = Icons.Filled.Timer,
                        contentDescription = "timer",
                        tint = selectedPhotoTime.tint,
                        modifier = Modifier.size(30.dp))
                    // Shows the delay in seconds; 0s means the shutter captures at once.
                    Text("${selectedPhotoTime.seconds}s", color = Color.White, modifier = Modifier.padding(start = 6.dp))
                }

                // 右侧：AV键
                IconButton(
                    onClick = {
                        navController.navigate(NavRoutes.CUSTOMER)
                    }
                ) {
                    // This button checks no permission and navigates whatever isLatest holds.
                    Icon(
                        imageVector = Icons.Filled.Person,
                        contentDescription = "AV键",
                        tint = if (isLatest) Color.White else Color.Gray,
                        modifier = Modifier.size(30.dp)
                    )
                }
            }
        }

        // 取景区域：相机预览与提示消息显示
        BoxWithConstraints {
            // CameraScreenBoxContent returns a function that is called here with the
            // BoxWithConstraints scope, so the content can read the box's constraints; it gets the
            // size, lens and tip states to read or write.
            CameraScreenBoxContent(cameraPermissionState, lifecycleOwner, viewModel, imageCapture, onPreviewReady, previewSizeState, lensFacingState, context, tipMessageState, tipColorState)(this)
        }
        // Bottom bar: Gallery, Shutter, lens switch
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The gallery button needs no camera permission, so it is usable even when the camera
            // is denied.
            Button(
                onClick = {
                    if (isApi33) {
                        // ImageOnly limits the picker to images; the launcher was built with
                        // maxImages as its limit.
                        pickImagesLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    } else {
                        getContentsLauncher.launch("image/*")
                    }
                },
                modifier = Modifier
                    .padding(10.dp)
                    .size(50.dp),
                shape = CircleShape,
                contentPadding = PaddingValues(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color.Black
                )
            ) {
                Icon(
                    Icons.Filled.Photo,
                    contentDescription = "图片选择按钮",
                    tint = Color.Black,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // 拍照
            Button(
                onClick = {
                    if (cameraPermissionState.status.isGranted) {
                        // A tap toggles: with no countdown it starts a shot, with one running it
                        // cancels it, so a second tap during the timer aborts the photo.
                        if (viewModel.getCountdown() == null) {
                            // A positive delay hands takePhoto to the view model to run when the
                            // countdown ends; zero captures straight away.
                            if (selectedPhotoTime.seconds > 0) {
                                // 开始倒计时
                                viewModel.startCountdown(selectedPhotoTime.seconds) {
                                    takePhoto()
                                }
                            } else {
                                takePhoto()
                            }
                        } else {
                            // Cancels the running countdown, so its takePhoto callback does not
                            // run.
                            viewModel.cancelCountdown()
                        }
                    } else {
                        // Denied permission shows the same settings dialog as the header buttons.
                        showPermissionDialog = true
                    }
                },
                modifier = Modifier.size(70.dp),
                shape = CircleShape,
                contentPadding = PaddingValues(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color.Black
                )
            ) {
                // The tint is read from getCountdown() during composition: black while idle and
                // red while a countdown is held.
                Icon(
                    imageVector = Icons.Filled.Camera,
                    contentDescription = "拍摄按钮",
                    tint = if (viewModel.getCountdown() == null) Color.Black else Color.Red,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Flips the lens state that CameraScreenBoxContent reads; each tap alternates back and
            // front.
            Button(
                onClick = {
                    if (cameraPermissionState.status.isGranted) {
                        // Switches between the back and the front lens; CameraScreenBoxContent
                        // hands the lens on to the preview, which binds it.
                        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
                    } else {
                        showPermissionDialog = true
                    }
                },
                modifier = Modifier
                    .padding(10.dp)
                    .size(50.dp),
                shape = CircleShape,
                contentPadding = PaddingValues(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color.Black
                )
            ) {
                Icon(
                    imageVector = Icons.Filled.Timer,
                    contentDescription = "Timer",
                    tint = Color.Black,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }

    // 多选上限弹窗
    if (showTooManyDialog) {
        // onDismissRequest does nothing, so an outside tap or back press does not close it.
        // Continue forwards the list already cut to maxImages; cancel only hides it and the list
        // stays held.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = {
                    showTooManyDialog = false
                    gotoNext()
                }) {
                    Text("继续")
                }
            },
            dismissButton = {
                TextButton(onClick = { showTooManyDialog = false }) {
                    Text("取消")
                }
            },
            title = { Text("图片数量超过上限") },
            text = { Text("最多只能选择${maxImages}张图片。") }
        )
    }

    // 多选多张弹窗
    if (showMultipleDialog) {
        // Also only closes through its buttons. The text shows the current list size, and continue
        // sends the whole list on through gotoNext.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = {
                    showMultipleDialog = false
                    gotoNext()
                }) {
                    Text("继续")
                }
            },
            dismissButton = {
                TextButton(onClick = { showMultipleDialog = false }) {
                    Text("取消")
                }
            },
            title = { Text("已选择多张图片") },
            text = { Text("已选择${imageUri.size}张图片。") }
        )
    }


    // 权限对话框
    if (showPermissionDialog) {
        // Only closes through its buttons. Settings opens this app's details page, built from the
        // package name; NEW_TASK is added because the start goes through a plain Context.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = {
                    showPermissionDialog = false
                    // 打开应用设置页面
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }) {
                    Text("设置")
                }
            },
            dismissButton = {
                TextButton(onClick = { showPermissionDialog = false }) {
                    Text("取消")
                }
            },
            title = {
                Text("要求对于相机权限")
            },
            text = {
                Text("该应用程序需要相机权限。\n请在设置中授予相机权限。")
            }
        )
    }
}

/**
 * Hands the picked images on to the device list: several (at most maxSelectable) as a list, one
 * decoded into the held photo.
 */
fun gotoNext(
    viewModel: SharedViewModel,
    maxSelectable: Int,
    navController: NavHostController,
    context: Context,
    selectedUris: MutableState<List<Uri>>
) {
    // Reads the list at call time, so a dialog confirmed later sees whatever the launcher last
    // stored.
    val imageUri = selectedUris.value
    // More than one Uri goes to the view model as a list capped at maxSelectable. A single Uri is
    // decoded here and only navigates if decoding succeeds, so a null bitmap leaves the user
    // on this screen. An empty list does nothing.
    if(imageUri.size > 1) {
        // Example: 7 Uris with maxSelectable 5 store the first 5 and navigate; 2 Uris are stored
        // as they are.
        viewModel.setImages(imageUri.take(maxSelectable))
        // 多图跳转“设备选择”
        navController.navigate(NavRoutes.DEVICESELECT)
    }else if(imageUri.size == 1){
        // The bitmap is returned directly, so decoding is done before this call returns; from the
        // launcher callbacks and dialog buttons that is the main thread.
        PhotoUtils.loadBitmapsFromUri(context, imageUri[0])?.let {
            viewModel.updateBitmap(it)
            // 单图跳转“设备选择”
            navController.navigate(NavRoutes.DEVICESELECT)
        }
    }
}
