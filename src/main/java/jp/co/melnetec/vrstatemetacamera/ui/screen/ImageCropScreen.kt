/*
 * Shows the held photo scaled for display, lets the user place a frame on it, and sends that part
 * of the full photo to the target device. ImageCropBoxContent draws the image and the frame inside
 * the box. Two effects scale the photo once and place the first frame once the shown size is
 * known. The send button maps the frame from display pixels back to the original photo before
 * calling sendToDevice, and an overlay shows progress while the model reports an upload.
 */
package jp.co.melnetec.vrstatemetacamera.ui.screen

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import jp.co.melnetec.vrstatemetacamera.R
import jp.co.melnetec.vrstatemetacamera.navigation.LocalNavController
import jp.co.melnetec.vrstatemetacamera.navigation.NavRoutes
import jp.co.melnetec.vrstatemetacamera.ui.component.AppScaffold
import jp.co.melnetec.vrstatemetacamera.ui.theme.AppConstants
import jp.co.melnetec.vrstatemetacamera.util.PhotoUtils
import jp.co.melnetec.vrstatemetacamera.viewmodel.rememberSharedViewModel
import kotlin.math.roundToInt

// Width / height of a landscape frame; a portrait frame is the inverse.
private const val FRAME_RATIO = 1.6f
/**
 * In dp: the height of the ratio switch row, also handed to ImageCropBoxContent.
 */
private const val CROP_TOOLBAR_HEIGHT = 56f
/**
 * In dp: the gap around the shown image; cropRect's coordinates include it.
 */
private const val IMAGE_GAP = 12f

/**
 * Crops the held photo to the target device's frame and sends it there: the frame starts as the
 * largest one of the device's orientation, centred, and can be moved and resized, with or without
 * its ratio fixed.
 */
@Composable
fun ImageCropScreen() {
    val navController = LocalNavController.current
    val viewModel = rememberSharedViewModel()
    val bitmap by viewModel.bitmapFlow.collectAsState()
    val device by viewModel.targetDevice.collectAsState()
    val isUploading by viewModel.isUploading.collectAsState()
    // Share sent, from 0 to 1, fed by sendToDevice's onProgress for the overlay.
    val progress = remember { mutableStateOf(0f) }
    val scaledBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val imageOffset = remember { mutableStateOf(Offset.Zero) }
    // Size of the shown image in pixels, handed to the box content; it drives the first frame and
    // the scale back to the photo.
    val imageSize = remember { mutableStateOf(IntSize.Zero) }
    // Rect.Zero means no frame has been placed yet.
    val cropRect = remember { mutableStateOf(Rect.Zero) }
    val isFixRate = remember { mutableStateOf(true) }
    // A null device counts as portrait: 1 / 1.6 = 0.625 width to height, while a landscape device
    // gives 1.6.
    val aspectRatio = if (device?.isPortrait == false) FRAME_RATIO else 1f / FRAME_RATIO
    // CropView keeps its rect in canvas coordinates, shifted by the image gap.
    val margin = with(LocalDensity.current) { IMAGE_GAP.dp.toPx() }
    // The column pads itself with these, since the scaffold's own padding is ignored below.
    val statusBarPadding = WindowInsets.statusBars.asPaddingValues()
    val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues()

    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once with the photo held at first composition; a 4000 × 3000
        // photo becomes 2048 × 1536.
        bitmap?.let { scaledBitmap.value = PhotoUtils.scaleBitmapToFit(it, 2048) }
    }
    // Reruns whenever the shown size changes, but places the frame only while cropRect is still
    // Zero, so a frame the user has moved is kept.
    LaunchedEffect(imageSize.value) {
        val size = imageSize.value
        if (size.width > 0 && size.height > 0 && cropRect.value == Rect.Zero) {
            var width = size.width.toFloat()
            var height = size.height.toFloat()
            // Largest frame of the ratio inside the image: for 1000 × 800 px at 0.625, 1000 / 800
            // = 1.25 > 0.625, so width = 800 × 0.625 = 500 and height stays 800.
            if (width / height > aspectRatio) width = height * aspectRatio else height = width / aspectRatio
            // Centred, then shifted by the gap: in that example left = margin + 250 and top =
            // margin + 0.
            val left = margin + (size.width - width) / 2
            val top = margin + (size.height - height) / 2
            cropRect.value = Rect(left, top, left + width, top + height)
        }
    }

    AppScaffold { _ ->
        Column(
            modifier = Modifier
                .background(Color.White)
                .fillMaxSize()
                .padding(
                    top = statusBarPadding.calculateTopPadding() + AppConstants.headerHeight,
                    bottom = navigationBarPadding.calculateBottomPadding()
                ),
            verticalArrangement = Arrangement.Top,
        ) {
            BoxWithConstraints {
                // Builds the content object and calls it with this BoxWithConstraintsScope; its
                // arguments are positional, so their order must match its constructor.
                ImageCropBoxContent(
                    CROP_TOOLBAR_HEIGHT, imageOffset, imageSize, aspectRatio, cropRect, isFixRate, IMAGE_GAP, scaledBitmap
                )(this)
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(CROP_TOOLBAR_HEIGHT.dp).padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.crop_fix_ratio), modifier = Modifier.padding(end = 10.dp))
                // Flips the same isFixRate state that is passed to the box content.
                Switch(checked = isFixRate.value, onCheckedChange = { isFixRate.value = it })
            }
            // weight(1f) gives the button row all the height left under the switch row.
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = {
                        val photo = bitmap
                        val target = device
                        val size = imageSize.value
                        if (photo != null && target != null && size.width > 0 && size.height > 0) {
                            // The frame, from the shown image's pixels back to the photo's.
                            val scaleX = photo.width / size.width.toFloat()
                            // The scale uses the original bitmap, not the scaled copy, so the sent
                            // crop keeps full resolution: a 4000 px wide photo shown 1000 px wide
                            // gives scaleX = 4.
                            val scaleY = photo.height / size.height.toFloat()
                            // Removes the gap so the frame is measured from the image's top left
                            // corner.
                            val frame = cropRect.value.translate(-margin, -margin)
                            // The clamps keep the start on a pixel of the photo and the size
                            // between 1 and what is left, so createBitmap never reads past an
                            // edge: left 3900 on a 4000 px photo caps the width at 100.
                            val left = (frame.left * scaleX).roundToInt().coerceIn(0, photo.width - 1)
                            val top = (frame.top * scaleY).roundToInt().coerceIn(0, photo.height - 1)
                            val width = (frame.width * scaleX).roundToInt().coerceIn(1, photo.width - left)
                            val height = (frame.height * scaleY).roundToInt().coerceIn(1, photo.height - top)
                            // onSent pops back to HOME, keeping HOME itself on the stack.
                            viewModel.sendToDevice(
                                device = target,
                                bitmaps = listOf(Bitmap.createBitmap(photo, left, top, width, height)),
                                onProgress = { progress.value = it },
                                onSent = { navController.popBackStack(NavRoutes.HOME, false) }
                            )
                        }
                    },
                    modifier = Modifier.padding(horizontal = 10.dp).height(60.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Blue, contentColor = Color.White)
                ) {
                    Text(text = stringResource(R.string.crop_send), fontWeight = FontWeight.Bold)
                }
            }
        }
        // Drawn after the column in the same content, so the overlay lies on top of it.
        if (isUploading) {
            Box { UploadingView(progress.value) }
        }
    }
}
